/*
 * Remembers in memory, per id, when a poke was last sent and of which type, allowing one poke per
 * id every 24 hours. canPoke drops entries older than that, so getLastPokeType reports NONE once
 * the window has passed.
 */
package com.zalreza.gogodroid.leaderboard;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Calendar;

public class PokeTracker {

    public static final int NONE = 0;
    public static final int POKE_POSITIVE = 1;
    public static final int POKE_NEGATIVE = 2;
    public static final int POKE_NEUTRAL = 3;
    public static final int POKE_CONGRATS = 4;

    /**
     * Hours added to the current time to get the cut-off 24 hours back.
     */
    private static final int DAY_BEFORE = -24;

    private SparseArray<Calendar> mLastPokeById = new SparseArray<>();
    private SparseIntArray mLastPokeType = new SparseIntArray();

    public PokeTracker() {
    }

    public void setPoked(int id, int pokeType) {
        mLastPokeById.put(id, Calendar.getInstance());
        mLastPokeType.put(id, pokeType);
    }

    public int getLastPokeType(int id) {
        return canPoke(id) ? NONE : mLastPokeType.get(id);
    }

    public boolean canPoke(int id) {
        Calendar lastDate = mLastPokeById.get(id);
        if (lastDate != null) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.HOUR, DAY_BEFORE);
            // Example: poked at 10:00, so at 09:59 the next day the cut-off is 09:59 the previous
            // day, 10:00 is after it, and poking is refused. From 10:00 on, poking is allowed and
            // the entry is cleared.
            if (lastDate.after(yesterday)) {
                return false;
            }

            // Only reach here if the date was greater than a day
            mLastPokeById.remove(id);
            mLastPokeType.delete(id);
        }
        return true;
    }
}
