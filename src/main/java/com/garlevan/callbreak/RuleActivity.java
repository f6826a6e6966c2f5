/*
 * Lists the five rule strings with black 15sp text and paints the background chosen in
 * preferences. It also prints the app version and opens the privacy page in a browser when that
 * label is tapped.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The Class RuleActivity is the class that displays the rules of the game.
 */
public class RuleActivity extends Activity 
{

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rule_activity);
		final ListView listView = (ListView) findViewById(R.id.listView);

		// Define the rules
		String[] rules = { getString(R.string.rule1), getString(R.string.rule2),  getString(R.string.rule3),  getString(R.string.rule4),  getString(R.string.rule5)};


		// Set the background
		final RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
		String backgroundName = Prefs.getString(this, "background", "blue"); 

		// getIdentifier returns 0 when no drawable has the stored name, and a 0 resource id leaves
		// the layout with no background image.
		int gameBackgroundId = getResources().getIdentifier(backgroundName, "drawable", getPackageName());
		parentLayout.setBackgroundResource(gameBackgroundId);

		// The adapter for showing the rules in the list view
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1, rules)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass inflates or reuses the row and fills text1. Colour and size are
				// set again on every bind, so reused rows look the same as new ones.
				View view =super.getView(position, convertView, parent);

				TextView textView=(TextView) view.findViewById(android.R.id.text1);
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(15);
				return view;
			}

		};

		listView.setItemsCanFocus(false);
		listView.setAdapter(adapter);

		TextView  tv = (TextView)findViewById(R.id.textViewVersion);
		PackageManager manager = getPackageManager();
		// If the package lookup fails, the version label keeps its layout text and only a stack
		// trace is printed.
		String version = null;
		try {
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			version = info.versionName;
			tv.setText(getString(R.string.version) + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		TextView privacy = (TextView) findViewById(R.id.privacy);
		// Tapping the label fires the click listener below, which opens the page through an
		// ACTION_VIEW intent in whatever app handles web addresses.
		privacy.setMovementMethod(LinkMovementMethod.getInstance());
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/privacy/callbreak.html"));
				startActivity(myIntent);
			}
		});
	}
}
