/*
 * One leaderboard entry; the celebration screen shows its name, score and picture.
 */
package com.zalreza.gogodroid.leaderboard;

public class LeaderboardItem {
    int id;
    String displayName;
    int leaderboardRank;
    String relevanceScore;
    boolean isPro;
    String pictureLarge;
}
