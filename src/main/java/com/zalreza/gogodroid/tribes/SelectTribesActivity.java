package com.zalreza.gogodroid.tribes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zalreza.utilities.app.GogoActivity;

/**
 * Hosts SelectTribesGridviewFragment, which reads its mode ("Mode") and tagged tribes
 * ("tagged_tribe_list") from this activity's intent. On leaving (back or up), once the tribes
 * have loaded, the selection is saved (profile mode only) and returned with RESULT_OK as a JSON
 * array under "tagged_tribe_list".
 */
public class SelectTribesActivity extends GogoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SelectTribesGridviewFragment(),
                            SelectTribesGridviewFragment.FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishWithResult() {
        SelectTribesGridviewFragment fragment = (SelectTribesGridviewFragment)
                getSupportFragmentManager().findFragmentByTag(
                        SelectTribesGridviewFragment.FRAGMENT_TAG);
        // Before the tribes have loaded there is no selection to save or return.
        if (fragment != null && fragment.mDataLoaded) {
            fragment.saveResults();
            Intent data = new Intent();
            data.putExtra(SelectTribesGridviewFragment.TAGGED_TRIBES, fragment.getResult());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
