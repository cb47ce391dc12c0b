/*
 * Shows two switches that control whether an original photo and a finished postcard are saved.
 * Each switch starts from the value PostcardUtils reports. When the user flips one, the switch
 * sends a "Mobile settings" analytics event that names the setting and whether it was turned on or
 * off, then stores the new value back through PostcardUtils. newIntent builds the intent that
 * hosts this fragment in SimpleFragmentActivity under the postcard preferences title.
 */
package com.zalreza.gogodroid.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.postcards.PostcardUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import org.json.JSONObject;

public class AccountPostcardPrefsFragment extends GogoFragment {

    Switch swSaveOriginal;
    Switch swSavePostcard;

    /**
     * Callers start this screen with the returned intent rather than adding the fragment
     * themselves.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, AccountPostcardPrefsFragment.class)
                .setTitle(R.string.postcard_preferences)
                .create();
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes such as rotation, so the
        // activity is not handed a fresh one.
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.account_postcard, container, false);

        swSaveOriginal = (Switch) rootView.findViewById(R.id.account_postcard_save_original);
        swSavePostcard = (Switch) rootView.findViewById(R.id.account_postcard_save_postcard);
        // The stored values are applied before the listeners are attached, because setChecked
        // fires an attached listener. Setting them now means the initial load sends no analytics
        // event and writes nothing back.
        swSaveOriginal.setChecked(PostcardUtils.getSaveOriginalPhoto());
        swSavePostcard.setChecked(PostcardUtils.getSavePostcard());

        swSaveOriginal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                JSONObject jsonProperties = new JSONObject();
                JsonUtils.putJSONString(jsonProperties, "Action", getMixpanelAction(b));
                JsonUtils.putJSONString(jsonProperties, "Setting name", "save original");
                MixPanelHelper.sendMixpanelEvent("Mobile settings", jsonProperties);
                // The event is sent before the value is saved. Both happen on every user toggle,
                // even when the switch ends on the value it started with.
                PostcardUtils.setSaveOriginalPhoto(b);
            }
        });

        swSavePostcard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                JSONObject jsonProperties = new JSONObject();
                JsonUtils.putJSONString(jsonProperties, "Action", getMixpanelAction(b));
                JsonUtils.putJSONString(jsonProperties, "Setting name", "save postcard");
                MixPanelHelper.sendMixpanelEvent("Mobile settings", jsonProperties);
                PostcardUtils.setSavePostcard(b);
            }
        });
        return rootView;
    }

    /**
     * Turns the new checked state into the event's "Action" text: true gives "toggle on" and false
     * gives "toggle off".
     */
    String getMixpanelAction(boolean bChecked) {
        return bChecked ? "toggle on" : "toggle off";
    }
}
