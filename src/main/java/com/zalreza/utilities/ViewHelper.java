/*
 * Layout inflation helpers that request garbage collection and retry when inflation fails, plus
 * teardown that detaches background drawables and empties view trees, and a null-safe read of a
 * TextView's text.
 */
package com.zalreza.utilities;

import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

public final class ViewHelper {
    private ViewHelper() {}

    public static View inflateView(Context context, int iViewId, ViewGroup parent){
        View view;
        try {
            // Inflated against parent for layout params but not attached; on OutOfMemoryError or
            // InflateException a GC is requested and inflation retried once, and a second failure
            // propagates.
            view = LayoutInflater.from(context).inflate(iViewId, parent, false);
        } catch (OutOfMemoryError | InflateException e) {
            System.gc();
            Runtime.getRuntime().gc();

            view = LayoutInflater.from(context).inflate(iViewId, parent, false);
        }
        return view;
    }

    public static ViewGroup inflateView(LayoutInflater inflater, int layout, int iTry) {
        ViewGroup viewGroup;
        try {
            // No root is passed, so the layout's root params are not resolved; starting from iTry
            // 0, a failure is retried for up to seven attempts in all (iTry 0 to 6) before null is
            // returned.
            viewGroup = (ViewGroup) inflater.inflate(layout, null, false);
        } catch (Exception e) {
            e.printStackTrace();

            if (iTry > 5) {
                viewGroup = null;
            } else {
                System.gc();
                Runtime.getRuntime().gc();

                viewGroup = inflateView(inflater, layout, iTry + 1); // Try again!
            }

        }
        return viewGroup;
    }

    /**
     * Recursively unbind drawables from the view
     */
    public static void unbindDrawables(View topView) {
        if (topView != null) {
            if (topView.getBackground() != null) {
                // Clearing the callback drops the drawable's link back to its view.
                topView.getBackground().setCallback(null);
            }

            if (topView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) topView).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) topView).getChildAt(i));
                }

                // AdapterView does not support removeAllViews, so its children are unbound but
                // left in place; in every group children are visited before any removal.
                if (!(topView instanceof AdapterView)) {
                    ((ViewGroup) topView).removeAllViews();
                }
            }
        }
    }

    public static String getTextFromWidget(TextView v) {
        // Gives "" instead of null when the widget has no text.
        return (v.getText() == null ? "" : v.getText().toString());
    }
}
