package com.garlevan.callbreak;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The device's window manager, as far as Robolectric's falls short of it: a window, such as a
 * dialog, of an activity that has been destroyed is refused, as its token is no longer valid.
 */
@Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
public class DeviceWindowManager extends ShadowWindowManagerImpl {

    @Implementation
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        Activity activity = activityOf(view.getContext());
        if (activity != null && activity.isDestroyed()) {
            throw new WindowManager.BadTokenException("Unable to add window -- token is not valid; is your activity running?");
        }
        super.addView(view, params);
    }

    /** The activity a window's context belongs to, or null. */
    static Activity activityOf(Context context) {
        for (; context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }
}
