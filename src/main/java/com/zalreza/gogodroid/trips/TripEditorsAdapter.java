/*
 * Supplies the autocomplete rows for the editor search, showing each user's thumbnail and display
 * name from the list it was built with. getView reuses a recycled row when one is offered and
 * inflates the row layout otherwise.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.utilities.ui.RoundedImageView;

import java.util.ArrayList;

public class TripEditorsAdapter extends ArrayAdapter<UserModel> {
    private final Context context;
    private AQuery aq = null;
    /**
     * The list passed in by the activity. getView reads it by position directly, not through
     * getItem.
     */
    private final ArrayList<UserModel> values;

    public TripEditorsAdapter(Context context, AQuery aq, ArrayList<UserModel> values) {
        super(context, R.layout.trip_editors_autocomplete, values);

        this.context = context;
        this.values = values;
        this.aq = aq;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;
        // Reusing the recycled view avoids inflating a new row on every scroll. Its text and image
        // are overwritten below.
        if (convertView != null) {
            rowView = convertView;

        } else {
            rowView = inflater.inflate(R.layout.trip_editors_autocomplete, parent, false);
        }

        TextView username = (TextView)rowView.findViewById(R.id.trip_create_autocomplete_username);
        RoundedImageView userImage = (RoundedImageView) rowView.findViewById(R.id.trip_create_autocomplete_image);

        final UserModel item = values.get(position);

        // Loads the thumbnail through AQuery, with the default avatar as the fallback image.
        aq.id(userImage).image(item.thumbPicture, false, true, 50,
                R.drawable.default_avatar, null, -2);

        username.setText(item.displayName);

        return rowView;
    }
}
