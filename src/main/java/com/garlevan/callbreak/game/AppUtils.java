package com.garlevan.callbreak.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.analytics.AnalyticsApplication;
import com.garlevan.callbreak.gameplay.GameView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.g;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

/**
 * App-wide helpers: the application context and tracker, bitmaps, paints, labels, dialogs,
 * sharing and ads.
 */
public class AppUtils {

    public static i tracker;

    private static Context context;
    private static Resources resources;
    private static NativeContentAdView nativeAdView;
    private static g interstitial;

    public static void setResources(Resources res) {
        resources = res;
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        tracker = ((AnalyticsApplication) context).getTracker();
    }

    public static Context getContext() {
        return context;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The game thread is ended by a wait being interrupted, not by a sleep.
        }
    }

    /**
     * Stops the app unless it runs under its own package name.
     */
    public static void verifyPackage() {
        if (!context.getPackageName().equals(R.class.getPackage().getName())) {
            throw new SecurityException("Unknown package " + context.getPackageName());
        }
    }

    /**
     * The drawable (or other resource type) of that name, scaled to width x height.
     */
    public static Bitmap loadBitmap(String name, String type, int width, int height) {
        int id = resources.getIdentifier(name, type, context.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A white, padded cell of the score tables. */
    public static TextView createLabel(Activity activity) {
        TextView label = new TextView(activity);
        int padding = (int) (6 * activity.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding / 2, padding, padding / 2);
        label.setTextColor(Color.WHITE);
        label.setTextSize(16);
        return label;
    }

    private static Paint createPaint(int color, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(14 * GameView.getGameHolder().layout.scale);
        if (bold) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return paint;
    }

    /** White bold text: the won/bid labels. */
    public static Paint createWhitePaint() {
        return createPaint(Color.WHITE, true);
    }

    /** Light bold text: the seat names. */
    public static Paint createBoldPaint() {
        return createPaint(Color.LTGRAY, true);
    }

    /** Dark see-through fill behind the labels. */
    public static Paint createGrayPaint() {
        return createPaint(Color.argb(160, 40, 40, 40), false);
    }

    /** Plain text: the game's prompts. */
    public static Paint createTextPaint() {
        return createPaint(Color.BLACK, false);
    }

    public static int getTextWidth(Paint paint, String text) {
        return (int) paint.measureText(text);
    }

    public static int getTextHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks for the player's name; OK saves it and shows it in view, when there is one.
     */
    public static void showNameDialog(final Activity activity, final TextView view, String current) {
        final EditText input = new EditText(activity);
        input.setText(current);
        new AlertDialog.Builder(activity)
                .setTitle("Your name")
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        Prefs.putString(activity, "name", name);
                        if (view != null) {
                            view.setText(name);
                        }
                    }
                })
                .show();
    }

    /**
     * Shares the store link; AppRater prompts less often once this has run.
     */
    public static void shareApp(Context ctx, i tracker) {
        String link = "https://play.google.com/store/apps/details?id=" + ctx.getPackageName();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.shareString) + "\n " + link);
        ctx.startActivity(Intent.createChooser(sendIntent, "Share Using"));
        if (tracker != null) {
            tracker.a(new f.a().a("Action").b("Shared App").a());
        }
        Prefs.putInteger(ctx, "SHARED_APP", 1);
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest();
    }

    /** The banner shows only with a network. */
    public static void checkBanner(AdView adView) {
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
    }

    public static void verifyBanner(AdView adView) {
        checkBanner(adView);
    }

    public static void initAds(Activity activity) {
        if (nativeAdView == null) {
            nativeAdView = new NativeContentAdView(activity.getApplicationContext());
        }
    }

    public static NativeContentAdView getNativeAdView(Activity activity) {
        initAds(activity);
        return nativeAdView;
    }

    /** Makes and loads the interstitial shown at the end of a game. */
    public static void initInterstitial(Activity activity) {
        interstitial = new g(activity);
        interstitial.a(activity.getString(R.string.interstitial_game_ad_unit_id));
        interstitial.a(buildAdRequest());
    }

    public static g getInterstitial() {
        return interstitial;
    }
}
