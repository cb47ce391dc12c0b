/*
 * Supplies the rows of a friend autocomplete dropdown. The full list lives in mOriginalList and
 * the shown subset lives in mFilteredList. Count, item and view lookups all read mFilteredList.
 * FriendsFilter builds a new subset from mOriginalList in performFiltering, which Filter runs on a
 * worker thread, and swaps it in during publishResults on the UI thread. Every read and
 * replacement of either list therefore happens under mLock. setItems replaces both lists, and the
 * visible subset then starts as the full list again.
 */
package com.zalreza.gogodroid.findfriends;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.utilities.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindFriendsDropdownAdapter extends ArrayAdapter<UserModel> implements Filterable {

    List<UserModel> mOriginalList;
    List<UserModel> mFilteredList;
    private Context mContext;
    private AQuery mAQ = null;
    private Filter mFilter = null;
    /**
     * Guards both list references, since filtering and drawing run on different threads.
     */
    final Object mLock = new Object();

    public FindFriendsDropdownAdapter(Context context, AQuery aq, ArrayList<UserModel> friendsList) {
        super(context, R.layout.find_friends_autocomplete, friendsList);
        mContext = context;
        mOriginalList = friendsList;
        // mOriginalList is the caller's own list; only the shown subset is a separate copy that
        // filtering can replace.
        mFilteredList = new ArrayList<>(friendsList);
        mAQ = aq;
        mFilter = new FriendsFilter();
    }

    public void setItems(ArrayList<UserModel> friendsList) {
        synchronized (mLock) {
            mOriginalList = friendsList;
            mFilteredList = new ArrayList<>(friendsList);
            // Also starts AQuery's background cache cleanup each time the items change.
            AQUtility.cleanCacheAsync(mContext);
        }
    }

    @Override
    public int getCount() {
        synchronized (mLock) {
            return mFilteredList.size();
        }
    }

    @Override
    public UserModel getItem(int position) {
        UserModel user = null;

        synchronized (mLock) {
            // Returns null for positions at or past the end of the current subset instead of
            // throwing.
            if (position < mFilteredList.size()) {
                user = mFilteredList.get(position);
            }
        }

        return user;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView;

        if (convertView != null) {
            rowView = convertView;
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.find_friends_autocomplete, parent, false);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.find_friends_autocomplete_username);
        RoundedImageView imageView = (RoundedImageView) rowView.findViewById(R.id.find_friends_autocomplete_image);
        UserModel item;

        synchronized (mLock) {
            // Unlike getItem, there is no bounds check here, so position must fall within the
            // current filtered list.
            item = mFilteredList.get(position);
        }

        mAQ.id(imageView).image(item.thumbPicture, true, false, 50, R.drawable.default_avatar, null, -2);
        textView.setText(item.displayName);
        return rowView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class FriendsFilter extends Filter {
        FriendsFilter() {
        }

        // Tries to give constraint word c its own name word, moving earlier words to other name
        // words when needed. owner[n] holds the constraint word using name word n, or -1.
        private boolean assignWord(String[] constraintWords, int c, String[] nameWords, int[] owner, boolean[] seen) {
            // Each unused name word that contains the constraint word is tried in turn. If another
            // constraint word already owns it, that owner is recursively moved to some other word.
            // seen marks words already tried in this search so the recursion ends. Example with
            // constraint "a ab" and name "ab a": "a" first takes "ab". Then "ab" needs "ab", so
            // "a" is moved to "a", giving both words a place.
            for (int n = 0; n < nameWords.length; n++) {
                if (!seen[n] && nameWords[n].contains(constraintWords[c])) {
                    seen[n] = true;
                    if (owner[n] < 0 || assignWord(constraintWords, owner[n], nameWords, owner, seen)) {
                        owner[n] = c;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint leaves results.values null, so publishResults keeps the
            // list that is already shown.
            if (constraint != null && constraint.length() > 0) {
                synchronized (mLock) {

                    String strConstraint = constraint.toString().toLowerCase();
                    // Leading or doubled spaces produce empty words. An empty word is contained in
                    // every name word, but it still needs a name word of its own.
                    String[] constraintWords = strConstraint.split(" ");
                    int numConstraintWords = constraintWords.length;
                    List<UserModel> newFilteredList = new ArrayList<>();
                    int iOriginalListSize = mOriginalList.size();

                    for (int i = 0; i < iOriginalListSize; i++) {
                        UserModel user = mOriginalList.get(i);
                        String strDisplayName = mOriginalList.get(i).displayName.toLowerCase();
                        String[] nameWords = strDisplayName.split(" ");
                        int numNameWords = nameWords.length;

                        // A name matches if it contains the whole constraint, or, when both have
                        // several words, if each constraint word is a substring of a different
                        // name word. Example: "jo sm" matches "John Smith" via "john" and "smith",
                        // but "jo jo" does not, since only one name word contains "jo".
                        if (strDisplayName.contains(strConstraint)) {
                            newFilteredList.add(user);
                        } else if (numConstraintWords > 1 && numNameWords > 1) {
                            boolean bMatch = true;
                            int[] owner = new int[numNameWords];
                            Arrays.fill(owner, -1);

                            // Stops at the first constraint word that cannot be placed. Each word
                            // starts with a fresh seen array, while owner carries over the
                            // placements already made.
                            for (int c = 0; c < numConstraintWords && bMatch == true; c++) {
                                // Each name word is used by at most one constraint word.
                                boolean bFound = assignWord(constraintWords, c, nameWords, owner, new boolean[numNameWords]);

                                if (bFound == false) {
                                    bMatch = false;
                                }
                            }

                            if (bMatch) {
                                newFilteredList.add(user);
                            }
                        }
                    }

                    results.values = newFilteredList;
                    results.count = newFilteredList.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null result means the constraint was empty, and the current subset stays as it is.
            if (results.values != null) {
                synchronized (mLock) {
                    mFilteredList = (ArrayList<UserModel>) results.values;
                }

                notifyDataSetChanged();
            }
        }
    }
}
