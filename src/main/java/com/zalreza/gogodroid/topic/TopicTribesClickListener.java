/*
 * Opens the tribe details screen for a fixed list of tribes when a view is clicked. It passes each
 * tribe's icon and full name as two parallel string lists, plus a flag telling whether these are
 * the user's own tribes.
 */
package com.zalreza.gogodroid.topic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.gogodroid.tribes.TribesDetailsDialogActivity;

import java.util.ArrayList;
import java.util.List;

class TopicTribesClickListener implements View.OnClickListener {
    private List<Tribe> mTribes;
    private boolean isUserTribe;
    private Activity mActivity;

    TopicTribesClickListener(List<Tribe> tribes, boolean isUserTribe, Activity activity) {
        mTribes = tribes;
        this.isUserTribe = isUserTribe;
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> icons = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Both lists are filled in the same order, so index i of icons and of names describe the
        // same tribe; an empty tribe list sends two empty lists.
        for (Tribe tribe : mTribes) {
            icons.add(tribe.getIcon());
            names.add(tribe.getFullName());
        }

        Intent i = new Intent(mActivity, TribesDetailsDialogActivity.class);
        i.putStringArrayListExtra("icons", icons);
        i.putStringArrayListExtra("names", names);
        i.putExtra("is_user_tribe", isUserTribe);
        mActivity.startActivity(i);
    }

}
