/*
 * Reads a leaderboard JSON object into a snapshot of weekly, monthly, overall and winner entry
 * lists, and ranks entries by points. A separate helper finds an instant's calendar month in
 * Berlin time.
 */
package de.lanveria.untamednaturechallengeapp

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Berlin is ahead of UTC, so 23:30 UTC on a month's last day already falls in the next month.
 */
fun berlinMonthAt(instant: Instant): YearMonth =
    YearMonth.from(instant.atZone(ZoneId.of("Europe/Berlin")))

// Competition ranking: equal points share a rank, the next distinct score skips ahead (1, 1, 3, ...).
fun competitionRanks(entries: List<LeaderboardEntry>): List<RankedLeaderboardEntry> {
    var previousPoints: Int? = null
    var rank = 0
    // The sort is stable, so tied entries keep input order; points 10, 20, 20, 20 become ranks 1,
    // 1, 1, 4.
    return entries.sortedByDescending { it.points }.mapIndexed { index, entry ->
        if (previousPoints == null || entry.points != previousPoints) rank = index + 1
        previousPoints = entry.points
        RankedLeaderboardEntry(rank, entry)
    }
}

/**
 * Every key except viewerId is required; a missing key or wrong type makes the get calls throw
 * JSONException.
 */
fun JSONObject.toLeaderboardSnapshot(): LeaderboardSnapshot {
    fun entries(key: String): List<LeaderboardEntry> =
        getJSONObject(key).getJSONArray("entries").toLeaderboardEntries()

    return LeaderboardSnapshot(
        weekStart = getJSONObject("weekly").getString("start"),
        monthStart = getJSONObject("monthly").getString("start"),
        weeklyEntries = entries("weekly"),
        monthlyEntries = entries("monthly"),
        overallEntries = entries("overall"),
        weeklyWinners = getJSONObject("weeklyWinners").getJSONArray("entries").toLeaderboardEntries(),
        monthlyWinners = getJSONObject("monthlyWinners").getJSONArray("entries").toLeaderboardEntries(),
        // A JSON null comes back from optString as the text "null"
        viewerId = optString("viewerId").takeIf { it.isNotBlank() && it != "null" }
    )
}

/**
 * Each element must be an object with string userId and username and an integer points.
 */
private fun JSONArray.toLeaderboardEntries(): List<LeaderboardEntry> =
    (0 until length()).map { index ->
        val item = getJSONObject(index)
        LeaderboardEntry(item.getString("userId"), item.getString("username"), item.getInt("points"))
    }
