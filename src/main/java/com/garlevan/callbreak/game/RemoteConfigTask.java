package com.garlevan.callbreak.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the promo config, {"url": link, "icon": image}, from the URL in the "config_url"
 * preference. It saves the link as "urlKey" ("empty" hides the promo) and the icon, resolved
 * against the config URL, in the app's files. A config that can't be read changes nothing.
 */
public class RemoteConfigTask extends AsyncTask<Void, Void, Void> {

    private static final String ICON_FILE = "promo_icon.png";

    private final Context context;

    public RemoteConfigTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            URL configUrl = new URL(Prefs.getString(context, "config_url", context.getString(R.string.config_url)));
            JSONObject config = new JSONObject(new String(read(configUrl), "UTF-8"));
            String url = config.getString("url");
            String icon = config.optString("icon", "");
            if (!icon.equals("")) {
                byte[] image = read(new URL(configUrl, icon));
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), ICON_FILE));
                try {
                    out.write(image);
                } finally {
                    out.close();
                }
            }
            Prefs.putString(context, "urlKey", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] read(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The saved promo icon, or null when there is none. */
    public static Bitmap loadIcon(Context context) {
        File file = new File(context.getFilesDir(), ICON_FILE);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
