/*
 * Decides when to ask the player to rate or share the app, and shows those dialogs. loadLaunchData
 * stores a first-launch time and a launch counter in shared preferences, then copies the install
 * date, launch count and opt-out flag into static fields. maybePromptRate reads only those static
 * fields, so loadLaunchData should run first in each process. Choosing the rate dialog's OK stores
 * an opt-out, while dismissing it clears the stored launch data so the one-day wait starts over.
 */
package com.garlevan.callbreak;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.garlevan.callbreak.game.AppUtils;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

import java.util.Date;

/**
 * App rating dialog, all the popups ask the user to rate the app are implemented here.
 *
 */
public class AppRater {
    /**
     * Until loadLaunchData runs, this is the class-load time, so maybePromptRate's one-day
     * cooldown blocks every prompt.
     */
    private static Date installDate = new Date();
    private static int launchTimes = 0;
    /**
     * Mirrors the stored opt_out only as of the last loadLaunchData; setOptOut writes the
     * preference but does not change this field.
     */
    private static boolean optOut = false;
    /**
     * Supplies optional title and message resource ids for the rate dialog; an id of 0 means the
     * built-in string is used.
     */
    private static DialogConfig config = new AppRater.DialogConfig();

    /**
     * Load the start up data.
     *
     * @param mContext a context object
     */
    public static void loadLaunchData(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(Prefs.PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        long launch_date;
        // A stored 0 means no date yet, so the first launch records the current time and later
        // launches keep it.
        if ((launch_date = prefs.getLong("install_date", 0L)) == 0L) {
            launch_date = (new Date()).getTime();
            editor.putLong("install_date", launch_date);
        }

        // The count is written and committed before it is read back, so launchTimes includes this
        // launch: a stored 3 becomes 4.
        editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1);
        editor.commit();
        installDate = new Date(launch_date);
        launchTimes = prefs.getInt("launch_times", 0);
        optOut = prefs.getBoolean("opt_out", false);
    }

    /**
     * Show the rate dialog, basically it promotes the user to rate the app
     * and leads the user to the Google Play store if the user click around
     * the "Ok" button.
     *
     * @param mContext a context object
     */
    public static void showRateDialog(final Context mContext, final i tracker, final String label) {
        if (tracker != null) {
            tracker.a((new f.a()).a("Action").b(label + " shown").a());
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        // A zero id in the config falls back to the bundled title or message string.
        int title = AppRater.config.titleResId != 0?AppRater.config.titleResId:R.string.rta_dialog_title;
        int message = AppRater.config.messageResId != 0?AppRater.config.messageResId:R.string.rta_dialog_message;
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String packageName = mContext.getPackageName();
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                mContext.startActivity(intent);
                // Storing the opt-out makes maybePromptRate return false once a later
                // loadLaunchData has read it back.
                AppRater.setOptOut(mContext, true);
                if (tracker != null) {
                    tracker.a((new f.a()).a("Action").b(label + " clicked").a());
                }

            }
        });
        builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The neutral button and a cancel by back or outside tap both clear install_date
                // and launch_times. The next loadLaunchData then stores a fresh date, which
                // restarts the one-day wait.
                AppRater.resetLaunchData(mContext);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                AppRater.resetLaunchData(mContext);
            }
        });
        android.app.AlertDialog d = builder.create();
        d.show();
    }

    public static void setConfig(DialogConfig config) {
        AppRater.config = config;
    }

    /**
     * Allow us determine whether to prompt the user to rate this app.
     *
     * @param context                a context object
     * @return true if we need to ask for app rating, false otherwise
     */
    public static boolean maybePromptRate(final int score, final int rounds, final int totalScore, final int consecutiveWins, final int negativeRounds, final int bonusSum, final int highestOpponentScore, final Context context, final i ga) {
        if (optOut) {
            return false;
        }

        Date now = new Date();
        // 86400000 ms is 24 hours after the stored install time.
        if (now.getTime() - installDate.getTime() < 86400000L) {
            // if haven't been a day, cool down
            return false;
        }

        int popupId = -1;
        // The first matching rule wins. The ratio is computed in doubles: a totalScore of 12 over 2
        // rounds is 6 > 5. With rounds 0, a positive totalScore gives infinity, which passes, and
        // 0 gives NaN, which fails.
        if (((double)totalScore / (double)rounds) > 5D && bonusSum <= rounds) {
            popupId = 0;
        } else if (score >= 3 * highestOpponentScore) {
            popupId = 1;
        } else if (consecutiveWins >= 6) {
            popupId = 2;
        } else if (negativeRounds == 0 && ((double) totalScore / (double) rounds) > 5D) {
            popupId = 3;
        }

        if (popupId == -1) {
            return false;
        }

        // The label carries the number of the matching rule; for example, six consecutive wins
        // with no earlier match gives "happy2".
        showRateDialog(context, ga, "happy" + popupId);
        return true;
    }

    public static boolean maybeShowShareDialog(final Context context, final i ga) {
        final SharedPreferences prefs = context.getSharedPreferences(Prefs.PREFS_NAME, 0);
        prefs.edit();
        final int score = prefs.getInt(GameStatsActivity.winResult, 0);
        // The step is 10 once SHARED_APP is stored as 1, otherwise 5.
        final int breakPoint = prefs.getInt("SHARED_APP", 0) == 1 ? 10 : 5;
        // The dialog appears at stored win counts of 5, 10, 15 and so on, or 10, 20 and so on. A
        // count of 0 is excluded by the score > 1 check.
        if (score > 1 && score % breakPoint == 0) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    context);
            builder.setTitle(R.string.shareDialogTitle);
            builder.setMessage(R.string.shareDialogMessage);
            builder.setPositiveButton(R.string.share,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.shareApp(context, ga);
                        }
                    });
            builder.setNegativeButton(R.string.rta_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            android.app.AlertDialog d = builder.create();
            d.show();
            return true;
        }
        return false;
    }

    /**
     * Commits synchronously, so the flag survives an immediate process exit.
     */
    private static void setOptOut(Context mContext, boolean optOut) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(Prefs.PREFS_NAME, 0).edit();
        editor.putBoolean("opt_out", optOut);
        editor.commit();
    }

    private static void resetLaunchData(Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(Prefs.PREFS_NAME, 0).edit();
        editor.remove("install_date");
        editor.remove("launch_times");
        editor.commit();
    }

    /**
     * The no-argument constructor delegates with 7 and 10; showRateDialog reads only the two
     * resource ids, which stay 0 here.
     */
    public static class DialogConfig {
        private int minLaunches;
        private int maxLaunches;
        private int titleResId = 0;
        private int messageResId = 0;

        public DialogConfig() {
            this(7, 10);
        }

        public DialogConfig(int minLaunches, int maxLaunches) {
            this.minLaunches = minLaunches;
            this.maxLaunches = maxLaunches;
        }
    }
}
