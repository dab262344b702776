/*
 * Unit tests for the pure rules the challenge and leaderboard screens rely on: competition
 * ranking, months by Berlin time, strict JSON parsing, badge thresholds and photo optimisation.
 * Robolectric is used only to supply a context and the Android bitmap and EXIF classes. Everything
 * else is called directly, with no server or UI involved.
 */
package de.lanveria.untamednaturechallengeapp

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.time.Instant
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the challenge and leaderboard jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ChallengeRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun equalPointsShareARankAndTheNextSkipsAhead() {
        // Seven points puts b first. a and c tie at 5 and both get rank 2, and d gets 4 because
        // three entries are ahead of it. The tied entries keep their input order.
        val ranked = competitionRanks(
            listOf(LeaderboardEntry("a", "A", 5), LeaderboardEntry("b", "B", 7), LeaderboardEntry("c", "C", 5), LeaderboardEntry("d", "D", 3)),
        )
        assertEquals(listOf(1 to "b", 2 to "a", 2 to "c", 4 to "d"), ranked.map { it.rank to it.entry.userId })
    }

    @Test
    fun monthsFollowBerlinTime() {
        // 23:30 UTC on 31 January is 00:30 on 1 February in Berlin, which is at UTC+1 in winter.
        assertEquals(YearMonth.of(2026, 2), berlinMonthAt(Instant.parse("2026-01-31T23:30:00Z")))
    }

    @Test
    fun leaderboardSnapshotNeedsEverySection() {
        fun section() = JSONObject().put("start", "2026-12-14").put("entries", JSONArray(listOf(JSONObject().put("userId", "1").put("username", "Ida").put("points", 3))))
        val json = JSONObject().put("weekly", section()).put("monthly", section()).put("overall", section())
            .put("weeklyWinners", section()).put("viewerId", JSONObject.NULL)
        // monthlyWinners is still missing, so parsing throws instead of filling in a default.
        assertThrows(JSONException::class.java) { json.toLeaderboardSnapshot() }
        // put returns the same object, so this adds the missing section and parses again.
        val snapshot = json.put("monthlyWinners", section()).toLeaderboardSnapshot()
        assertEquals(listOf(LeaderboardEntry("1", "Ida", 3)), snapshot.weeklyEntries)
        assertEquals("2026-12-14", snapshot.weekStart)
        // A JSON null viewerId becomes a Kotlin null.
        assertNull(snapshot.viewerId)
    }

    @Test
    fun activeChallengesNeedEveryField() {
        val challenge = JSONObject().put("id", "c").put("cadence", "Wöchentlich").put("icon", "challenge_birds").put("title", "T")
            .put("description", "D").put("duration", "7 Tage").put("category", "Vögel")
            .put("tasks", JSONArray(listOf(JSONObject().put("id", "t1").put("description", "Aufgabe"))))
        val response = JSONObject().put("challenges", JSONArray(listOf(challenge)))
        // Without templateId the whole response fails to parse.
        assertThrows(JSONException::class.java) { parseActiveChallenges(response) }
        challenge.put("templateId", "vogel")
        assertEquals(listOf(ChallengeTask("t1", "Aufgabe")), parseActiveChallenges(response).single().tasks)
    }

    @Test
    fun badgesUnlockAtTheirThresholds() {
        // 12 reaches the thresholds 1, 5 and 10 but not 25.
        assertEquals(setOf("activity_1", "activity_5", "activity_10"), BadgeCatalog.earnedActivityIds(12))
        assertEquals(emptySet<String>(), BadgeCatalog.earnedKnowledgeIds(0))
        assertEquals(setOf("knowledge_1"), BadgeCatalog.earnedKnowledgeIds(4))
        assertEquals("activity_25", BadgeCatalog.nextActivityBadge(12)?.id)
        // At 50 there is no next activity badge left.
        assertNull(BadgeCatalog.nextActivityBadge(50))
    }

    /**
     * inJustDecodeBounds reads only the size, so no pixels are decoded.
     */
    private fun decodeSize(bytes: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.let { it.outWidth to it.outHeight }

    @Test
    fun photoOptimizerScalesTurnsAndRejects() {
        // The long side is cut down to 2560. The short side becomes 2000 × 2560 / 3000 = 1706.67,
        // which is truncated to 1706.
        assertEquals(2560 to 1706, decodeSize(ChallengePhotoOptimizer.optimize(context, testPhoto(context, 3000, 2000))))

        val turned = testPhoto(context, 400, 200, "turned.jpg")
        ExifInterface(turned.path!!).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        // The 90° EXIF orientation is applied to the pixels, so width and height come out swapped.
        assertEquals(200 to 400, decodeSize(ChallengePhotoOptimizer.optimize(context, turned)))

        val text = File(context.cacheDir, "note.txt").apply { writeText("kein Foto") }
        assertEquals(
            "Die Datei enthält kein lesbares Foto.",
            assertThrows(IllegalArgumentException::class.java) { ChallengePhotoOptimizer.optimize(context, Uri.fromFile(text)) }.message,
        )
        // An empty file is refused with its own message, separate from an unreadable one.
        val empty = File(context.cacheDir, "empty.jpg").apply { writeBytes(ByteArray(0)) }
        assertEquals(
            "Die Bilddatei ist leer.",
            assertThrows(IllegalArgumentException::class.java) { ChallengePhotoOptimizer.optimize(context, Uri.fromFile(empty)) }.message,
        )
    }
}
