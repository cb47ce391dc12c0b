/*
 * Builds a GuidesAdapter for one user's guides and passes it to the endless adapter base as the
 * adapter it wraps.
 */
package com.zalreza.gogodroid.guides;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

class GuidesEndlessAdapter extends GogoBaseEndlessAdapter {
    GuidesEndlessAdapter(Context context, AQuery aq, String userId) {
        super(new GuidesAdapter(context, aq, userId));
    }
}
