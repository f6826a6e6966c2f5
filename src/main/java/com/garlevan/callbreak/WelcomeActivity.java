/*
 * Runs the main menu. It adds press effects to the menu buttons, paints the stored background, and
 * sends each button to play, multiplayer, stats, settings, rules, sharing, store pages or mail,
 * logging most taps through the tracker when one exists. Creation also loads the banner and can
 * prepare an interstitial whose listener calls loadAd and then launchGame. It shows a one-time
 * multiplayer notice, sets up the promo button from stored values, and starts a remote config
 * fetch at most once a day. onResume applies the background again if the preference changed
 * meanwhile.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garlevan.callbreak.analytics.AnalyticsApplication;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.RemoteConfigTask;
import com.garlevan.callbreak.gameplay.GameView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.g;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

/**
 * The Class WelcomeActivity is the activity that represents the starting menu for the game
 */
public class WelcomeActivity extends Activity {
	private AdView adView;
	private i tracker;
	private String shareUrl;
	private String shareMessage;
	private boolean interstitialLoaded = false;
	private g interstitialAd;
	private boolean showInterstitial = false;
	private RelativeLayout welcomeLayout = null;
	/**
	 * Kept so onResume can tell whether the background preference changed while another screen was
	 * open.
	 */
	private String backgroundName = null; // store in case background is changed

	// For multiplayer
	private String multiplayerShownKey = "multiplayer_shown";

	// For promo
	private String promoUrl = "https://play.google.com/store/apps/details?id=com.samplestudio.looptheloop";

	/** The instance. */
	public static WelcomeActivity instance;

	/**
	 * Shared by onPlayClick and the interstitial listener; graphics are reloaded before
	 * GameActivity starts.
	 */
	private void launchGame() {
		if(tracker != null){
			tracker.a(new f.a().a("Action").b("Game Started").a());
		}
		GameView.reloadGraphics();
		Intent intent = new Intent(this, GameActivity.class);
		startActivity(intent);
	}

	private void loadAd() {
		interstitialAd.a(AppUtils.buildAdRequest());
	}

	/**
	 * Button effect.
	 *
	 *
	 * 
	 * @param button the button
	 */
	public static void buttonEffect(View button) {
		// Puts a colour filter on the view's background while a finger is down and clears it on
		// release. Returning false leaves the event unconsumed, so the view's own click handling
		// still runs.
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0xa0d3d3d3, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}

				case MotionEvent.ACTION_UP: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				return false;
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The static instance is set here, when leaving is requested, just before ExitActivity
		// opens, rather than in onCreate.
		instance = this;
		Intent intent = new Intent(this, ExitActivity.class);
		startActivity(intent);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);

		// Add the click effect to the buttons
		buttonEffect(findViewById(R.id.play_button));
		buttonEffect(findViewById(R.id.multiplayer_button));
		buttonEffect(findViewById(R.id.share_button));
		buttonEffect(findViewById(R.id.statsButton));
		buttonEffect(findViewById(R.id.settinsButton));
		buttonEffect(findViewById(R.id.rulesButton));
		buttonEffect(findViewById(R.id.promo_button));

		welcomeLayout = (RelativeLayout) findViewById(R.id.welcomeLayout);
		
		backgroundName = Prefs.getString(this, "background", "blue");
		int gameBackgroundId = getResources().getIdentifier(backgroundName, "drawable", getPackageName());

		// Set the background
		welcomeLayout.setBackgroundResource(gameBackgroundId);

		
		// The package name goes into the store link, so shared links follow the installed
		// application id.
		shareUrl = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dself";
		shareMessage = getString(R.string.shareString);
		shareMessage += "\n " + shareUrl + "\n";

		AppRater.setConfig(new AppRater.DialogConfig(7, 10));

		tracker = ((AnalyticsApplication)(getApplication())).getTracker();

		adView = (AdView) findViewById(R.id.adViewWelcome);
    	
        adView.a(AppUtils.buildAdRequest());

		// showInterstitial starts false, so interstitialAd stays null unless this block runs.
		// onPlayClick and onResume both check for null.
		if (showInterstitial) {
			interstitialAd = new g(this);
			interstitialAd.a(getString(R.string.interstitial_game_ad_unit_id));
			
			interstitialAd.a(new com.google.android.gms.ads.a() {
				@Override
				public void a() {
					loadAd();
					
					launchGame();
				}
			});
			
			loadAd();
		}
		
		
		AppUtils.checkBanner(adView);
		
		// Counts games already recorded under the stats key; this decides whether the notice below
		// is shown.
		int gamesPlayed = Prefs.getInteger(this, GameStatsActivity.totalKey,0);

		// Check if multiplayer is shown
		final int multiplayerShown = Prefs.getInteger(this, multiplayerShownKey, 0);
		// The notice is shown once, and only to players who already have games. A player with none
		// gets the flag set silently: a first launch with 0 games stores 1 and never shows the
		// dialog.
		if (gamesPlayed > 0 && multiplayerShown == 0) {
			Prefs.putInteger(this, multiplayerShownKey, 1);

			// The OK listener is empty, so the button only closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.whats_new))
					.setMessage(getString(R.string.multiplayer_available))
					.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
		} else if (multiplayerShown == 0) {
			Prefs.putInteger(this, multiplayerShownKey, 1);
		}

		AppUtils.initAds(this);

		// An empty value keeps the default promo, and the literal "empty" hides the promo. Any
		// other value is used only if its icon bitmap loads.
		String url = Prefs.getString(this, "urlKey", "");
		if (!url.equals("")) {
			if (url.equals("empty")) {
				findViewById(R.id.promo_button).setVisibility(View.INVISIBLE);
				findViewById(R.id.playText).setVisibility(View.INVISIBLE);
			} else {// Load the image and update the URL; first check if it is loaded
				Bitmap bm = RemoteConfigTask.loadIcon(this);
			    if (bm != null) {
                    findViewById(R.id.promo_button).setBackground(new BitmapDrawable(getResources(), bm));
                    promoUrl = url;
                }
			}
		}

		// Checked after the URL handling, so with no network the promo stays hidden whatever the
		// stored URL is.
		if (!AppUtils.isNetworkAvailable()) {
			findViewById(R.id.promo_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.playText).setVisibility(View.INVISIBLE);
		}

		// Only check at day
		long lastLoadTime = Prefs.getLong(this, "LAST_GROUP_LOADED_TIME", 0L);
		long currentTime = System.currentTimeMillis() / 1000L;
		// Times are in seconds, so 24 * 3600 is one day and a zero timestamp means never fetched.
		// For example, a last fetch at 1000 and now 87400 differ by exactly 86400 and trigger a
		// fetch. The new time is stored as soon as the task starts, not when it finishes, so a
		// failed fetch waits another day.
		if (lastLoadTime == 0 || (currentTime - lastLoadTime) >= 24 * 3600) {
			RemoteConfigTask task = new RemoteConfigTask(this);
			task.execute();

			// Update the last task time
			Prefs.putLong(this, "LAST_GROUP_LOADED_TIME", System.currentTimeMillis() / 1000L);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.c();
		}
		super.onDestroy();
	}


	/**
	 * Logs the tap when a tracker exists, then opens a fixed listing; it ignores any change made
	 * to promoUrl.
	 */
	public void onLoopTheLoopButtonClicked(View view) {
		if(tracker != null){
			tracker.a(new f.a().a("Action").b("Loop The Loop").a());
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samplestudio.looptheloop")));
	}

	/**
	 * Called when the user clicks the More Apps button
	 */
	public void onMoreAppsClick(View view) {
		if (tracker != null) {
			tracker.a(new f.a().a("Action").b("More Apps").a());
		}
		// The store app's search URI is tried first; if no app handles it, the same listing opens
		// as a web page.
		try{
			//Going to dev page
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:samplestudio")));
		}catch(ActivityNotFoundException ex){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=samplestudio")));
		}
	}
	
	public void onMultiPlayer(View view) {
		startActivity(new Intent(this, NetworkActivity.class));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.b();
		}
		super.onPause();
	}

	/**
	 * Called when the user clicks the Play button
	 */
	public void onPlayClick(View view) {
		// Without an interstitial, or when the check on it fails, the game starts directly.
		if (interstitialAd != null && interstitialAd.b()) {
			interstitialAd.c();
		} else {
			launchGame();
		}
	}

	/**
	 * promoUrl is the default listing unless onCreate replaced it with a stored URL whose icon
	 * loaded.
	 */
	public void onPromoButtonClicked(View v) {
		if (tracker != null) {
			tracker.a(new f.a().a("Action").b("promotion_clicked").a());
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promoUrl)));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		String savedBackground = Prefs.getString(this, "background", "blue");
		// Reloads the drawable only when the stored name differs from the one last applied, for
		// example after a change in settings.
		if (!savedBackground.equals(backgroundName)) {
			backgroundName = savedBackground;
			int gameBackgroundId = getResources().getIdentifier(backgroundName, "drawable", getPackageName());
			welcomeLayout.setBackgroundResource(gameBackgroundId);
		}

		if (adView != null) {
			adView.a();
		}

		if (interstitialAd != null && !interstitialAd.b()) {
			loadAd();
		}

	}

	/**
	 * On rule click.
	 *
	 * 
	 * @param view the view
	 */
	public void onRuleClick(View view) {
		if (tracker != null) {
			tracker.a(new f.a().a("Action").b("Rules").a());
		}
		Intent intent = new Intent(this, RuleActivity.class);
		startActivity(intent);
	}

	/**
	 * On settings click.
	 *
	 * 
	 * @param view the view
	 */
	public void onSettingClick(View view) {
		if(tracker != null){
			tracker.a(new f.a().a("Action").b("Settings").a());
		}
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Called when the share button clicked.
	 *
	 * 
	 * @param view the view
	 */
	public void onShareButtonClicked(View view) {
		if (tracker != null) {
			tracker.a(new f.a().a("Action").b("main share").a());
		}
		String message = getString(R.string.shareString);

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The shared text is built fresh from the resource string and shareUrl, and the chooser
		// lets the user pick the target app.
		sendIntent.putExtra(Intent.EXTRA_TEXT, message + "\n -- \n" + shareUrl);
		startActivity(Intent.createChooser(sendIntent, "Share Using"));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	protected void onStart() {
		super.onStart();
		AppRater.loadLaunchData(this);
	}

	/**
	 * Called when the user clicks the Stats button
	 */
	public void onStatsClick(View view) {
		if(tracker != null){
			tracker.a(new f.a().a("Action").b("Stats").a());
		}
		startActivity(new Intent(this, AppStatsActivity.class));
	}


	/**
	 * Send email.
	 */
	public void sendEmail(View v) {
		String[] recipients = new String[]{"support@studio.example"};  

		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		// A specific mail-app component is tried first. ActivityNotFoundException must be caught
		// before the general Exception because it is a subclass. Its fallback is a plain-text send
		// chooser with no subject.
		emailIntent.setClassName("com.google.android.gm",
				"com.google.android.gm.ComposeActivityGmail");
		emailIntent.setType("text/plain");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		try {
			startActivity(emailIntent);

		} catch(ActivityNotFoundException e1) {
			try{
				Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent2.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				emailIntent2.setType("text/plain");
				startActivity(Intent.createChooser(emailIntent2, "Send mail..."));
			}catch(ActivityNotFoundException e2){
				Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			// Any other failure of the first attempt uses a chooser limited to message/rfc822,
			// with recipient and subject. If even that fails, a short toast is shown.
			Intent emailSelectorIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailSelectorIntent.setType("message/rfc822");
			emailSelectorIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			emailSelectorIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			try{
				startActivity(Intent.createChooser(emailSelectorIntent,  "Select mail client"));
			} catch (Exception e2) {
				Toast.makeText(this, "Not able to send email right now", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
