/*
 * Runs the lobby for a nearby multiplayer game through the NearbyManager singleton, which onCreate
 * shuts down before any new advertising or discovery. One device advertises as host and others
 * discover it; both role buttons are locked while a start is pending and unlocked again if it
 * fails. The host's playerNames starts with its saved name and three placeholders, and
 * setPlayerName overwrites a slot and reveals its row and the start button. Starting sends each
 * connected endpoint its seat number, stops advertising and opens NetworkGameActivity. Stopping
 * the screen ends advertising or discovery, and back shuts the session down.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevan.callbreak.analytics.AnalyticsApplication;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.gameplay.GameView;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

import java.util.ArrayList;
import java.util.List;

public class NetworkActivity extends Activity implements View.OnClickListener {

	private static final String TAG = NetworkActivity.class.getSimpleName();
	private Button advertiseButton, discoverButton, antennaButton, startGameButton;
	private TextView player1NameView, player2NameView, player3NameView;
	private TextView messageView;
    private LinearLayout player1Layout;
    private LinearLayout player2Layout;
    private LinearLayout player3Layout;
    /**
     * Seat names by index, slot 0 being the host's own; replaced with a fresh four-entry list each
     * time advertising is chosen.
     */
    private List<String> playerNames = new ArrayList<String>();
    protected i tracker;

	
	/**
	 * Only an advertising host can start: a device that is not advertising just stops discovery
	 * and returns. A host with no connected endpoints gets a toast and stays in the lobby.
	 */
	private void startMultiGame()
	{
		if (tracker != null) {
    		tracker.a(new f.a()
            .a("Action").b("Multi Game Started").a());
    	}
		NearbyManager nm = NearbyManager.getInstance();
		if (!nm.isAdvertising()) {
			NearbyManager.getInstance().stopDiscovery();
			return;
		}
    if (nm.isAdvertising() && nm.getConnectedEndpoints().size() == 0) {
      Toast.makeText(AppUtils.getContext(), "Not enough player joined", Toast.LENGTH_SHORT).show();
      return;
    }
		// Seats are handed out from 1, in the iteration order of getConnectedEndpoints, because
		// seat 0 is the host: three endpoints receive init;1, init;2 and init;3.
		int i = 1;
		for (String endpoint : nm.getConnectedEndpoints()){
			nm.sendMessageTo(endpoint, "init;" + String.valueOf(i));
			i++;
		}
		
		// Advertising stops only after every init message is sent; graphics are then reloaded
		// before the game screen opens and this one finishes.
		NearbyManager.getInstance().stopAdvertising();

    GameView.reloadGraphics();
    startActivity(new Intent(this, NetworkGameActivity.class));
    finish();
	}
	
	public void hideButtons(){
		advertiseButton.setVisibility(View.INVISIBLE);
		discoverButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Any call shows the start button. Index 0 updates only the list, while 1 to 3 also fill in
	 * and reveal that seat's row. The index must lie within playerNames, or set() throws.
	 */
	public void setPlayerName(int player, String name){
    startGameButton.setVisibility(View.VISIBLE);
    playerNames.set(player, name);

		if (player == 1) {
			player1NameView.setText(name);
      player1Layout.setVisibility(View.VISIBLE);
		}

		if (player == 2) {
			player2NameView.setText(name);
      player2Layout.setVisibility(View.VISIBLE);
		}

		if (player == 3){
			player3NameView.setText(name);
      player3Layout.setVisibility(View.VISIBLE);
		}
	}

  /**
   * Not cancelable; OK closes the lobby.
   */
  public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

	/**
	 * Replaces the role buttons with the message view, whose text showWaitingForHost can set.
	 */
	public void showMessage(){
		hideButtons();
		messageView.setVisibility(View.VISIBLE);

	}

	public void showAntennaButton(){
		antennaButton.setVisibility(View.VISIBLE);
		hideButtons();
	}


	public void showWaitingForHost(){
		messageView.setText(R.string.waitingForHost);
	}

	/**
	 * Returns the lobby to its first state, with both role buttons visible and tappable and the
	 * message hidden.
	 */
	public void resetButtons(){
		messageView.setVisibility(View.INVISIBLE);
		advertiseButton.setVisibility(View.VISIBLE);
		discoverButton.setVisibility(View.VISIBLE);
		advertiseButton.setClickable(true);
		discoverButton.setClickable(true);
	}

  @Override
  public void onBackPressed() {
    // Leaving the lobby ends the session: shutdown disconnects the client, and a later score
    // table names the bots again.
    NearbyManager.getInstance().shutdown();
    super.onBackPressed();
  }

	@Override
	public void onClick(View v) 
	{
    // errorMessageId is set only on the paths that break. Successful starts and other views return
    // early, so the error dialog and the button unlock at the end run only after a failed start.
    int errorMessageId;
		switch(v.getId())
		{
		case (R.id.button_advertise):
		  {
			  advertiseButton.setClickable(false);
			  discoverButton.setClickable(false);
			  // setPlayerNames receives the new list before its four entries are added, so the
			  // entries go into the same object it was given. Slot 0 is the saved name, which is
			  // empty if none is stored.
			  playerNames = new ArrayList<String>();
        NearbyManager.getInstance().setPlayerNames(this.playerNames);
			  playerNames.add(Prefs.getString(this, "name", ""));
			  playerNames.add("Player1");
			  playerNames.add("Player2");
			  playerNames.add("Player3");
		      if (!NearbyManager.getInstance().startAdvertising()) {
                errorMessageId = R.string.advertiseFail;
                break;
              }
            return;
		  }
			
		case (R.id.button_discover):
          {
            advertiseButton.setClickable(false);
            discoverButton.setClickable(false);
            if (!NearbyManager.getInstance().startDiscovery()) {
              errorMessageId = R.string.discoverFail;
              break;
            }
            return;
          }
		case (R.id.button_start_game):
      {
        startMultiGame();
        return;
      }
      default:
        return;
		}
    showErrorDialog(getString(errorMessageId));
    advertiseButton.setClickable(true);
    discoverButton.setClickable(true);
	}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // NearbyManager is shut down before anything else, dropping any state left from an earlier
    // session.
    NearbyManager.getInstance().shutdown();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_network);
    RelativeLayout relative = (RelativeLayout) findViewById(R.id.network_relative_layout);
    String back = Prefs.getString(this, "background", "blue");
    relative.setBackgroundResource(getResources().getIdentifier(back, "drawable",
        getPackageName()));

    advertiseButton = (Button) findViewById(R.id.button_advertise);
    discoverButton = (Button) findViewById(R.id.button_discover);
    antennaButton = (Button) findViewById(R.id.anteena_button);
    startGameButton  = (Button) findViewById(R.id.button_start_game);
    player1Layout = (LinearLayout) findViewById(R.id.player1Layout);
    player1NameView = (TextView) findViewById(R.id.player1name);
    player2NameView = (TextView) findViewById(R.id.player2name);
    player3NameView = (TextView) findViewById(R.id.player3name);
    player2Layout = (LinearLayout) findViewById(R.id.player2Layout);
    player3Layout = (LinearLayout) findViewById(R.id.player3Layout);

    advertiseButton.setOnClickListener(this);
    discoverButton.setOnClickListener(this);

    messageView = (TextView) findViewById(R.id.message_view);
    messageView.setVisibility(View.INVISIBLE);

    // The screen stays on for as long as this lobby window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    NearbyManager.getInstance().setActivity(this);
    if (Prefs.getString(this, "name", "").equals("")) {
      AppUtils.showNameDialog(this, null, "");
    }
    WelcomeActivity.buttonEffect(advertiseButton);
    WelcomeActivity.buttonEffect(discoverButton);
    WelcomeActivity.buttonEffect(startGameButton);
    tracker = ((AnalyticsApplication) getApplication()).getTracker();
  }

  /**
   * Shows the help layout in an untitled dialog. The OK button is looked up after show(), once the
   * content is in place, and it only dismisses the dialog.
   */
  public void onHelpPressed(View view) {
    final Dialog dialog = new Dialog(this);
    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View helpView = li.inflate(R.layout.network_help_dialog, null);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(helpView);
    dialog.show();
		
		Button button = (Button)dialog.findViewById(R.id.ok_button);
		button.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
  }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Unlike shutdown, there is no null check here, so getGoogleClient() must be non-null
        // by onStart.
        NearbyManager.getInstance().getGoogleClient().b();
    }

	@Override
	public void onStop() {
		super.onStop();
		// Stops whichever role is active: advertising when hosting, otherwise discovery.
		if (NearbyManager.getInstance().isAdvertising())
			NearbyManager.getInstance().stopAdvertising();
		else
			NearbyManager.getInstance().stopDiscovery();

        Log.d(TAG, "onStop");
	}
}
