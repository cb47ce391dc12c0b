/*
 * Holds the header views for a review author: photo, name, pro label and local-area text. The pro
 * label's text is filled once in the constructor with the current two-digit year; updatePro later
 * only toggles whether it is shown. updateLocalText builds the local text from an HTML-formatted
 * string resource and hides the view when the user isn't local.
 */
package com.zalreza.gogodroid.reviews;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.ui.RoundedImageView;

import java.util.Calendar;

public class ReviewUserView {

    /**
     * Left public so callers can load the author image into it directly.
     */
    public final RoundedImageView userPhoto;
    private final TextView proLabel;
    private final TextView localText;
    private final TextView tvUserName;


    public ReviewUserView(View viewreviewHeader){
        userPhoto = (RoundedImageView) viewreviewHeader.findViewById(R.id.review_user_image);

        tvUserName = (TextView) viewreviewHeader.findViewById(R.id.review_username);
        proLabel = (TextView) viewreviewHeader.findViewById(R.id.review_user_pro);
        localText = (TextView) viewreviewHeader.findViewById(R.id.review_user_local);
        // calculate the 2 digit year
        Calendar calendar = Calendar.getInstance();
        int calendarYear = calendar.get(Calendar.YEAR);
        // Drops the first two characters of the year, so a four-digit year keeps only its last two
        // digits for the short-date label.
        String year = String.valueOf(calendarYear).substring(2);
        // create the string with the year in it
        String localTime = viewreviewHeader.getResources().getString(R.string.pro_short_date, year);
        // set the text on this item
        proLabel.setText(localTime);
    }


    public void updateUserName(String name) {
        tvUserName.setText(name);
    }



    public void updatePro(boolean isPro) {
        // Only visibility changes here; the label text was fixed in the constructor.
        proLabel.setVisibility(isPro ? View.VISIBLE : View.GONE);

    }

    public void updateLocalText(boolean isLocal, String placeName) {
        if (isLocal) {
            // placeName is inserted into the resource string before Html.fromHtml, so any markup
            // in the resource is rendered as styled text.
            localText.setText(Html.fromHtml(localText.getResources().getString(R.string.local_in, placeName)));
            localText.setVisibility(View.VISIBLE);
        } else {
            localText.setVisibility(View.GONE);
        }
    }



}
