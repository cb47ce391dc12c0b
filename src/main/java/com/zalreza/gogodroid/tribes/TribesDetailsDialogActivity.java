/*
 * Shows up to four tribes in a dialog-styled screen, each as an icon loaded from a URL with a name
 * beneath it. The header says either that the user belongs to these tribes or that they are
 * recommended. The launching intent supplies parallel lists of icon URLs and names under ICONS and
 * NAMES and a flag under IS_USER_TRIBE; if either list is missing, the screen closes at once.
 * Tapping the background overlay closes it, and fade animations are applied on resume and on
 * pause.
 */
package com.zalreza.gogodroid.tribes;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;

public class TribesDetailsDialogActivity extends GogoActivity {
    /**
     * Intent extra keys. ICONS and NAMES must be parallel string lists, so index i of one
     * describes the same tribe as index i of the other.
     */
    public static final String ICONS = "icons";
    public static final String NAMES = "names";
    public static final String IS_USER_TRIBE = "is_user_tribe";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tribes_details_dialog);

        RelativeLayout tribeWrapper1 = (RelativeLayout)findViewById(R.id.tribes_details_dialog_tribe_wrapper_1);
        RelativeLayout tribeWrapper2 = (RelativeLayout)findViewById(R.id.tribes_details_dialog_tribe_wrapper_2);
        RelativeLayout tribeWrapper3 = (RelativeLayout)findViewById(R.id.tribes_details_dialog_tribe_wrapper_3);
        RelativeLayout tribeWrapper4 = (RelativeLayout)findViewById(R.id.tribes_details_dialog_tribe_wrapper_4);

        ImageView tribeImage1 = (ImageView)findViewById(R.id.tribes_details_dialog_image_1);
        ImageView tribeImage2 = (ImageView)findViewById(R.id.tribes_details_dialog_image_2);
        ImageView tribeImage3 = (ImageView)findViewById(R.id.tribes_details_dialog_image_3);
        ImageView tribeImage4 = (ImageView)findViewById(R.id.tribes_details_dialog_image_4);

        TextViewPlus tribeText1 = (TextViewPlus)findViewById(R.id.tribes_details_dialog_text_1);
        TextViewPlus tribeText2 = (TextViewPlus)findViewById(R.id.tribes_details_dialog_text_2);
        TextViewPlus tribeText3 = (TextViewPlus)findViewById(R.id.tribes_details_dialog_text_3);
        TextViewPlus tribeText4 = (TextViewPlus)findViewById(R.id.tribes_details_dialog_text_4);
        TextViewPlus tribeHeaderText = (TextViewPlus)findViewById(R.id.tribe_header_text);
        // The action bar is hidden so that only the dialog layout is visible.
        getSupportActionBar().hide();

        AQuery aq = new AQuery(this);

        // Get extras
        ArrayList<String> icons = getIntent().getStringArrayListExtra(ICONS);
        ArrayList<String> names = getIntent().getStringArrayListExtra(NAMES);
        boolean isUserTribe = getIntent().getBooleanExtra(IS_USER_TRIBE, false);

        // Both lists are required; when either is missing the activity finishes without showing
        // anything.
        if ((icons != null) && (names != null)) {
            tribeHeaderText.setText(getResources().getString(isUserTribe ? R.string.member_of : R.string.recommended_for));

            // All four slots start hidden and only the slots that have an icon are shown, so with
            // three icons the fourth wrapper stays gone; icons past the fourth are ignored.
            tribeWrapper1.setVisibility(View.GONE);
            tribeWrapper2.setVisibility(View.GONE);
            tribeWrapper3.setVisibility(View.GONE);
            tribeWrapper4.setVisibility(View.GONE);

            // Set tribe image 1
            if (icons.size() >= 1) {
                tribeWrapper1.setVisibility(View.VISIBLE);
                // AQuery acts on the view last selected with id(), so each image has to be
                // selected before its image() call.
                aq.id(tribeImage1);
                // Loads the URL with no memory cache, file cache on and no target width. It falls
                // back to the no_postcard drawable and fades in only when the image comes from the
                // network.
                aq.image(icons.get(0), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN_NETWORK);
                // The slot count comes from icons alone, so names must hold at least as many
                // entries as icons.
                tribeText1.setText(names.get(0));
            }

            // Set tribe image 2
            if (icons.size() >= 2) {
                tribeWrapper2.setVisibility(View.VISIBLE);
                aq.id(tribeImage2);
                aq.image(icons.get(1), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN_NETWORK);
                tribeText2.setText(names.get(1));
            }

            // Set tribe image 3
            if (icons.size() >= 3) {
                tribeWrapper3.setVisibility(View.VISIBLE);
                aq.id(tribeImage3);
                aq.image(icons.get(2), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN_NETWORK);
                tribeText3.setText(names.get(2));
            }

            // Set tribe image 4
            if (icons.size() >= 4) {
                tribeWrapper4.setVisibility(View.VISIBLE);
                aq.id(tribeImage4);
                aq.image(icons.get(3), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN_NETWORK);
                tribeText4.setText(names.get(3));
            }

            // Tapping the overlay around the content dismisses the dialog.
            RelativeLayout dialogBg = (RelativeLayout)findViewById(R.id.tribes_details_dialog_overlay);
            dialogBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same fade pair is set on both resume and pause, so the dialog fades in when it
        // appears and uses the same animations when it is covered or leaves.
        overridePendingTransition(R.anim.dialog_fadein, R.anim.dialog_fadeout);
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.dialog_fadein, R.anim.dialog_fadeout);
    }
}
