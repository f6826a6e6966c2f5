/*
 * Lets the player pick animation speed, sound, rounds per game, card back, table background and
 * name, reading the current choices from preferences on creation. Speed and sound buttons store
 * their own label, or a "true"/"false" string, under the public keys and then re-highlight their
 * group. The rounds slider maps its positions onto 6 to 9 rounds and saves when a drag ends. The
 * two image grids pass the chosen name to the shared game state, and the background grid also
 * repaints this screen at once.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.gameplay.GameView;

/**
 * The Activity SettingsActivity, as can be guessed, Sets the settings.
 * The values are stored in the shared preference with keys.
 */
public class SettingsActivity extends Activity {
	
	/** The preference keys. */
	public static String soundKey = "soundEnable";
	public static String animationSpeedKey = "animationspeed";
	public static String roundsKey = "rounds";

	private Button fastButton, silentButton, fullSoundButton, mediumButton, slowButton;
	private TextView roundsText;
	private SeekBar roundsSeekBar;

	private ScrollView scrollParentView = null;

	int minRounds = 6, maxRounds = 9;

	/**
	 * Resets all three buttons, then marks the one whose current localized label equals speed. A
	 * value that matches none, such as one saved under another language, leaves all three
	 * unmarked.
	 */
	private void highlightSpeedButton(String speed) {
		slowButton.setBackgroundResource(R.drawable.settings);
		mediumButton.setBackgroundResource(R.drawable.settings);
		fastButton.setBackgroundResource(R.drawable.settings);

		if (speed.equals(getString(R.string.slow))) {
			slowButton.setBackgroundResource(R.drawable.settings_selected);
		} else if (speed.equals(getString(R.string.medium))) {
			mediumButton.setBackgroundResource(R.drawable.settings_selected);
		} else if (speed.equals(getString(R.string.fast))) {
			fastButton.setBackgroundResource(R.drawable.settings_selected);
		}
	}

	private void highlightSoundButton(String val) {
		silentButton.setBackgroundResource(R.drawable.settings);
		fullSoundButton.setBackgroundResource(R.drawable.settings);

		// Any value other than "true", including a malformed one, highlights Silent.
		if (val.equals("true")) {
			fullSoundButton.setBackgroundResource(R.drawable.settings_selected);
		} else {
			silentButton.setBackgroundResource(R.drawable.settings_selected);
		}
	}

	public void nameInputClicked(View v) {
		TextView tv = (TextView)findViewById(R.id.name);
		AppUtils.showNameDialog(this, tv, tv.getText().toString());
	}

	public void onAnimationSpeedClicked(View v) {
		Button clickedButton = (Button)v;

		// The button's visible label is what gets stored, so saved speeds are localized strings
		// and are later compared against getString labels.
		String speed = clickedButton.getText().toString();

		highlightSpeedButton(speed);

		Prefs.putString(this, animationSpeedKey, speed);
		// The same label is also passed straight to the game holder's layout.
		GameView.getGameHolder().layout.setAnimationSpeed(speed);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

			
		String backgroundName = Prefs.getString(this, "background", "blue");
		scrollParentView = (ScrollView) findViewById(R.id.scrollParentView);
		
		int backgroundId = getResources().getIdentifier(backgroundName, "drawable", getPackageName());
		scrollParentView.setBackgroundResource(backgroundId);

		roundsText = (TextView)findViewById(R.id.roundsTextView);
		roundsSeekBar = (SeekBar)findViewById(R.id.seekBar);

		silentButton = (Button)findViewById(R.id.silentButton);
		fullSoundButton =(Button)findViewById(R.id.fullSoundButton);
		slowButton = (Button)findViewById(R.id.slowButton);
		mediumButton = (Button)findViewById(R.id.mediumButton);
		fastButton = (Button)findViewById(R.id.fastButton);

		// Highlight the settings
		String savedSpeed = Prefs.getString(this, animationSpeedKey, getString(R.string.medium));
		highlightSpeedButton(savedSpeed);

		String sound = Prefs.getString(this, soundKey, "true");
		highlightSoundButton(sound);

		// Defaults to 9 rounds when nothing is saved. It is final because the slider listener
		// below captures it.
		final int savedRounds = Prefs.getInteger(this, roundsKey, maxRounds);

		// Set the round
		roundsSeekBar.setMax(maxRounds - minRounds);
		roundsSeekBar.setProgress(savedRounds - minRounds);
		roundsText.setText(getString(R.string.rounds) + ":" + savedRounds);

		roundsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Seeded with the saved position, so releasing the thumb without moving it writes back
			// the same value.
			int progressValue = savedRounds - minRounds;
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
				// Runs on every change, whether from the user or not, so the label and
				// progressValue always follow the slider.
				roundsText.setText(getString(R.string.rounds)+":" + (minRounds + i));
				progressValue = i;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Written only when the drag ends, as minRounds plus the last progress this
				// listener saw, which starts as the saved one.
				Prefs.putInteger(SettingsActivity.this, roundsKey, minRounds + progressValue);
			}
		});

		GridView gridViewCard = (GridView)findViewById(R.id.cardback_gridview);

		String cardBackName = Prefs.getString(this, "card_back", "card_back"); 

		// The adapter highlights the stored card back, whose preference defaults to the name
		// card_back.
		gridViewCard.setAdapter(new ImageGridAdapter(this, GameView.getGameHolder().getCardBackNames(), cardBackName));
		gridViewCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				GameView.getGameHolder().setCardBack(GameView.getGameHolder().getCardBackNames().get(position));

				// Set the background color to show selection
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (parent.getChildAt(i) == v) {
						((ImageView) parent.getChildAt(i)).setBackgroundColor(Color.WHITE);
					} else {
						((ImageView) parent.getChildAt(i)).setBackgroundColor(0);
					}
				}
			}
		});




		// Background grid	

		GridView gridViewBackground = (GridView)findViewById(R.id.background_gridview);
		gridViewBackground.setAdapter(new ImageGridAdapter(this, GameView.getGameHolder().getBackgroundNames(), backgroundName));
		gridViewBackground.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				GameView.getGameHolder().setBackground(GameView.getGameHolder().getBackgroundNames().get(position));


				// The same name is turned into a drawable here, so this screen shows the new
				// background immediately.
				int newBackgroundId = getResources().getIdentifier(GameView.getGameHolder().getBackgroundNames().get(position), "drawable", getPackageName());
				scrollParentView.setBackgroundResource(newBackgroundId);

				for (int i = 0; i < parent.getChildCount(); i++) {
					if (parent.getChildAt(i) == v) {
						((ImageView) parent.getChildAt(i)).setBackgroundColor(Color.WHITE);
					} else {
						((ImageView) parent.getChildAt(i)).setBackgroundColor(0);
					}
				}
			}
		});
		
		// Set name if already saved
		TextView tv = (TextView)findViewById(R.id.name);
		String name = Prefs.getString(this, "name", "");
		
		// An empty stored name leaves the layout's default text in place.
		if (!name.equals("")) {
			tv.setText(name);
		}
	}

	public void onSoundButtonClicked(View v) {
		Button clickedButton = (Button)v;
		String text = clickedButton.getText().toString();
		String boolVal = "true";

		// Silent
		if (text.equals(getString(R.string.Silent))) {
			boolVal = "false";
		}

		highlightSoundButton(boolVal);

		Prefs.putString(this, soundKey, boolVal);
	}
}
