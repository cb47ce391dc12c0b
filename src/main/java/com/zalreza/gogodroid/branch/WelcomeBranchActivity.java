package com.zalreza.gogodroid.branch;

import android.os.Bundle;

import com.zalreza.utilities.app.GogoActivity;

/**
 * Welcome screen for users who installed through an invitation link; it only hosts
 * WelcomeBranchFragment.
 */
public class WelcomeBranchActivity extends GogoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WelcomeBranchFragment())
                    .commit();
        }
    }
}
