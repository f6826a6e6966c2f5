/*
 * Game screen for a nearby multiplayer match: it swaps in the network layout, keeps the screen on
 * and asks before leaving. Confirming exit logs the event, stops the game thread and leaves the
 * game, which first resets and shuts down NearbyManager.
 */
package com.garlevan.callbreak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.gms.analytics.f;

public class NetworkGameActivity extends GameActivity {

  @Override
  public void leaveGame() {
    NearbyManager.getInstance().reset();
    NearbyManager.getInstance().shutdown();
    super.leaveGame();
  }

  @Override
  public void onBackPressed() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getString(R.string.exitString))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any exception during exit is caught and dropped, so the dialog simply
                    // closes.
                    try  {
                    	if (tracker != null) {
                    		tracker.a(new f.a()
                            .a("Action").b("Multi Game Exited").a());
                    	}
                        stopGameThread();
                        leaveGame();
                    } catch (Exception e) {
                    }
                }
            }).setNegativeButton(getString(R.string.neutral), null).setOnCancelListener(null);
            builder.show();
      }

  @Override
  protected void onCreate(Bundle b) {
    // skipSetup is set before super.onCreate so it is already true during that call; this class
    // then sets its own layout and calls setupViews.
    skipSetup = true;
    
    super.onCreate(b);
    setContentView(R.layout.network_game_activity);
    super.setupViews();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

}
