/*
 * Shows a placeholder screen with a title and a "see all" button, launched in a
 * SimpleFragmentActivity through the intent that newIntent builds. The title is added to the
 * intent under ARG_TITLE, and onCreate reads it from the fragment arguments under that same key.
 * Tapping the button ends the host activity with RESULT_OK, so a caller that started it for a
 * result can go on to the full list.
 */
package com.zalreza.gogodroid.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

public class TopicListEmptyFragment extends GogoFragment {
	public static final String ARG_TITLE = "title";	
	private String mTitle = null;
	
	private TextView tvTitle = null;
	private Button btnSeeAll = null;
	

	public static Intent newIntent(Context context, String strTitle) {
		SimpleFragmentActivity.IntentBuilder builder = new SimpleFragmentActivity.IntentBuilder(context, TopicListEmptyFragment.class).setTheme(R.style.GogoDroid_TranslucentActionBar);
		Intent intent = builder.create();
		intent.putExtra(ARG_TITLE, strTitle);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The fragment instance is kept across configuration changes, so mTitle survives without
		// being read again.
		setRetainInstance(true);
		
		DisplayHelper.forcePortraitForPhone(getActivity());
		
		Bundle args = getArguments();
		// With no arguments mTitle stays null and the title view shows empty text.
		if (args != null) {
			mTitle = args.getString(ARG_TITLE);
		}			
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.topic_list_empty, container, false);
    	
    	tvTitle = (TextView) rootView.findViewById(R.id.topic_empty_title);
    	btnSeeAll = (Button) rootView.findViewById(R.id.topic_empty_see_all);
    	 
    	tvTitle.setText(mTitle);
    	btnSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Activity activity = getActivity();
            	// The result carries no data intent; the caller gets only the RESULT_OK code.
            	activity.setResult(Activity.RESULT_OK);
        		activity.finish();
            }
        });
    	
        return rootView;
    }

}
