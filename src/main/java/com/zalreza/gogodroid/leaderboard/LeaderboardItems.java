/*
 * Wrapper parsed from the celebration JSON; its list supplies the podium winners.
 */
package com.zalreza.gogodroid.leaderboard;

import java.util.List;

public class LeaderboardItems {
    List<LeaderboardItem> leaderboard;
}
