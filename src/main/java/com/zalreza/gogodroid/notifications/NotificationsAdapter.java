package com.zalreza.gogodroid.notifications;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.ui.RoundedImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Renders each notification JSON object as a row with text, thumbnail, relative time and an unread
 * marker.
 */
public class NotificationsAdapter extends ArrayAdapter<JSONObject> {

    private static final String TEXT = "text";
    private static final String IMAGE = "image_medium";
    private static final String UNREAD = "unread";
    private static final String TIMESTAMP = "timestamp";
    private static final String NAME_REGEX = "@\\{(.*)\\}";
    private static final int NAME_START = 0;
    private static final int REPLACE_SUB = 2;

    class ViewHolder {
        TextView tvDescription;
        TextView tvTimestamp;
        RoundedImageView rivThumbnail;
        View vUnread;
    }
    private Context mContext = null;
    private AQuery mAq = null;

    public NotificationsAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.notification_row, values);
        mContext = context;
        mAq = new AQuery(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.notification_row, parent, false);
            holder = new ViewHolder();
            holder.tvDescription = (TextView) rowView.findViewById(R.id.notification_row_text);
            holder.tvTimestamp = (TextView) rowView.findViewById(R.id.notification_row_timestamp);
            holder.rivThumbnail = (RoundedImageView) rowView.findViewById(R.id.notification_row_image);
            holder.vUnread = rowView.findViewById(R.id.notification_row_unread_indicator);

            rowView.setTag(holder);
        } else {
            // A recycled row already carries its holder from the inflate branch, so no lookups are
            // repeated.
            holder = (ViewHolder) rowView.getTag();
        }

        JSONObject notification = getItem(position);

        String description = JsonUtils.getJSONString(notification, TEXT);

        // The name is wrapped as @{name}; strip the markers and bold the name
        int nameEnd = NAME_START;
        if (description != null) {
            nameEnd = description.indexOf("}");
            // The (.*) group is greedy, so with several @{...} groups the match runs to the last
            // "}", while nameEnd uses the first.
            description = description.replaceFirst(NAME_REGEX, "$1");
        }

        // indexOf returns -1 when there is no "}", so the text is shown without bolding. The span
        // assumes the name starts the text.
        if (nameEnd > 0) {
            SpannableString nameText = new SpannableString(description);
            // Worked example: "@{Ann} liked this" has its first "}" at 5. After stripping, the
            // text reads "Ann liked this", and the span 0..5-2=3 bolds "Ann". REPLACE_SUB covers
            // the two removed characters "@{" that precede the "}".
            nameText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), NAME_START, nameEnd - REPLACE_SUB, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            holder.tvDescription.setText(nameText);
        } else {
            holder.tvDescription.setText(description);
        }

        String strThumbnailUrl = JsonUtils.getJSONString(notification, IMAGE);
        // Memory cache off, file cache on; default_avatar shows when the URL is missing or fails.
        mAq.id(holder.rivThumbnail).image(strThumbnailUrl, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

        holder.tvTimestamp.setText(GogoDateUtils.returnFuzzyTimeStamp(getContext(), JsonUtils.getJSONString(notification, TIMESTAMP)));

        // Both branches set visibility because rows are recycled, and a reused row would otherwise
        // keep the previous item's state.
        if (JsonUtils.getJSONBool(notification, UNREAD)){
            holder.vUnread.setVisibility(View.VISIBLE);
        }else{
            holder.vUnread.setVisibility(View.GONE);
        }

        return rowView;
    }
}
