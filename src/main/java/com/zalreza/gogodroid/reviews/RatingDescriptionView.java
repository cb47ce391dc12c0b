/*
 * Binds one review's rating bar, description text and empty-state view, all looked up once from a
 * review layout passed to the constructor. Callers set the rating, drawable, click listeners and
 * line limit directly. setDescription is the only method that decides what text is shown and
 * whether the empty view is visible.
 */
package com.zalreza.gogodroid.reviews;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.StringUtils;

public class RatingDescriptionView {

    private final View emptyView;
    private final RatingBar ratingBar;
    private final TextView tvDescription;
    // Leading spaces put in front of the description text to indent it
    public static final String REVIEW_DESCRIPTION_SPACES = "                           ";

    /**
     * The three views are found under reviewMainView, so that layout must contain these ids or
     * later calls will fail on a null view.
     */
    public RatingDescriptionView(View reviewMainView) {
        ratingBar = (RatingBar) reviewMainView
                .findViewById(R.id.review_rating_bar);
        tvDescription = (TextView) reviewMainView.findViewById(R.id.review_text);
        emptyView = reviewMainView.findViewById(R.id.review_text_empty);

    }

    public void setEmptyClickListener(View.OnClickListener l) {
        emptyView.setOnClickListener(l);
    }

    public void setDescriptionClickListener(View.OnClickListener l) {
        tvDescription.setOnClickListener(l);
    }

    public void setRatingBarDrawable(Drawable drawable) {
        ratingBar.setProgressDrawable(drawable);
    }


    public void setRating(float fRating) {
        ratingBar.setRating(fRating);
    }

    /**
     * When the description is null or empty, a generated line built from the possessive of
     * firstName is shown instead. The empty view appears only when the review belongs to the
     * current user (isMine); in every other case it is hidden.
     */
    public void setDescription(String description, String firstName, boolean isMine) {

        boolean emptyDescription = (description == null || description.length() == 0);

        Resources res = tvDescription.getResources();
        String jf = REVIEW_DESCRIPTION_SPACES;

        // Both the real description and the generated one get the same leading spaces, so their
        // indent matches.
        description = jf + (emptyDescription ? res.getString(R.string.persons_rating, StringUtils.getPossessiveName(res, firstName)) : description);

        tvDescription.setText(description);
        // Visibility is set on every call, not just when showing, so a recycled view never keeps a
        // stale state.
        if (emptyDescription) {
            if (isMine) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    public void setDescriptionMaxLines(int max) {
        tvDescription.setMaxLines(max);
    }



}
