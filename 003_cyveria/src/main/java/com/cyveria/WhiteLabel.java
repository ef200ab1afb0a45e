/*
 * Shows a badge image when the stored is_white_label flag is true. When tapped, it opens a fixed
 * web page whose utm_source query value is the app's package name. init runs from every
 * constructor, caches the context and UserPrefs, and sets the app's "whitelabel" drawable with
 * wrap-content size only when the flag is set.
 */
package com.cyveria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class WhiteLabel extends ImageView {

    public UserPrefs prefs;
    public Context context;

    public WhiteLabel(Context context) {
        super(context);
        init(context);
    }

    public WhiteLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WhiteLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // The flag is read on each tap, so a change in preferences applies without rebuilding
            // the view; only ACTION_UP opens the page.
            if (event.getAction() == MotionEvent.ACTION_UP && prefs.preferences.getBoolean("is_white_label", false)) {
                String actionUrl = "https://www.referral-sdk.example/?utm_source=" + context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True is returned for every event, even when the flag is false, so this view consumes all
        // touches on it.
        return true;
    }

    public final void init(Context context) {
        this.context = context;
        prefs = UserPrefs.getInstance(context);
        try {
            if (prefs.preferences.getBoolean("is_white_label", false)) {
                // getIdentifier returns 0 when no drawable has that name, and a resource id of 0
                // leaves the view with no background.
                setBackgroundResource(context.getResources().getIdentifier("whitelabel", "drawable", context.getPackageName()));
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
