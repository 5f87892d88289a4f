/*
 * Tests the pure domain rules with worked values: QuotaGate decisions, LanguageCatalog fallbacks
 * and translation lookup, DemoSubtitleEngine's timed lines and language detection, and
 * SubtitleTrack's lookup by time.
 */
package com.seltaren.android.domain

import com.seltaren.android.domain.model.LanguageCatalog
import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.SubtitleItem
import com.seltaren.android.domain.model.SubtitleTrack
import com.seltaren.android.domain.model.UserProfile
import com.seltaren.android.domain.model.indexOf
import com.seltaren.android.domain.pipeline.DemoSubtitleEngine
import com.seltaren.android.domain.pipeline.QuotaBlockReason
import com.seltaren.android.domain.pipeline.QuotaDecision
import com.seltaren.android.domain.pipeline.QuotaGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DomainRulesTest {
    private val signedIn = Session("token", "a@b.co")

    @Test fun quotaGateBlocksAllowsAndTruncates() {
        val gate = QuotaGate()
        val plenty = UserProfile(monthlyMinutes = 30, pointMinutes = 15)
        assertEquals(
            QuotaDecision.Blocked(QuotaBlockReason.NOT_LOGGED_IN),
            gate.evaluate(Session(), plenty, isSubscribed = true, videoDurationMs = 1_000),
        )
        assertEquals(
            QuotaDecision.Blocked(QuotaBlockReason.EXHAUSTED),
            gate.evaluate(signedIn, UserProfile(pointMinutes = 4), isSubscribed = false, videoDurationMs = 1_000),
        )
        // A subscriber is allowed an hour-long video even with no profile loaded.
        assertEquals(QuotaDecision.Allowed, gate.evaluate(signedIn, null, isSubscribed = true, videoDurationMs = 3_600_000))
        assertEquals(QuotaDecision.Allowed, gate.evaluate(signedIn, plenty, isSubscribed = false, videoDurationMs = 300_000))
        // With 30 monthly and 15 point minutes, a non-subscriber gets exactly 300,000 ms. One more
        // millisecond is cut down to 300,000.
        assertEquals(QuotaDecision.Truncated(300_000), gate.evaluate(signedIn, plenty, isSubscribed = false, videoDurationMs = 300_001))
    }

    @Test fun languageCatalogFallsBack() {
        assertEquals("zh-CN", LanguageCatalog.fallbackKey("zh-Hans"))
        // Any key other than zh-Hans falls back to en here, including ja.
        assertEquals("en", LanguageCatalog.fallbackKey("ja"))
        assertEquals("简体中文", LanguageCatalog.displayName("zh-Hans"))
        // An unknown key is shown as it stands.
        assertEquals("xx", LanguageCatalog.displayName("xx"))
        val item = SubtitleItem(0, 1, "猫", translations = mapOf("zh-CN" to "猫", "en" to "cat"))
        // zh-Hant has no entry of its own and gets the zh-CN text.
        assertEquals("猫", item.translationFor("zh-Hant"))
        // An unknown language gets the en text.
        assertEquals("cat", item.translationFor("de"))
        // With no translations at all, the result is null rather than the source text.
        assertNull(SubtitleItem(0, 1, "猫").translationFor("en"))
    }

    @Test fun demoEngineSplitsLinesIntoTimedWords() {
        val track = DemoSubtitleEngine().generate("v", durationMs = 10_000, language = "ja")
        assertEquals("ja", track.sourceLanguage)
        val first = track.items[0]
        // Six words share 4200 ms; the line ends 200 ms after its last word, the next starts 350 ms later.
        assertEquals(listOf(0L, 700L, 1400L, 2100L, 2800L, 3500L), first.words.map { it.startMs })
        assertEquals(4_200L, first.words.last().endMs)
        assertEquals(4_400L, first.endMs)
        assertEquals(4_750L, track.items[1].startMs)
        // A line's reading is its words' readings joined with no separator.
        assertEquals(first.words.joinToString("") { it.reading }, first.reading)
        // Lines never start at or past the duration.
        assertEquals(true, track.items.last().startMs < 10_000)
        // A zero duration still yields one line.
        assertEquals(1, DemoSubtitleEngine().generate("v", durationMs = 0).items.size)
        assertEquals("en", DemoSubtitleEngine.detectLanguage("My English class"))
        assertEquals("zh-CN", DemoSubtitleEngine.detectLanguage("中文课"))
        // A short title like "clip" comes out as ja.
        assertEquals("ja", DemoSubtitleEngine.detectLanguage("clip"))
    }

    @Test fun trackLookupIsStartInclusiveEndExclusive() {
        val track = SubtitleTrack(
            videoId = "v",
            sourceLanguage = "ja",
            items = listOf(SubtitleItem(0, 1_000, "a"), SubtitleItem(1_500, 2_000, "b")),
        )
        assertEquals("a", track.itemAt(0)?.text)
        // End is exclusive: 1,000 ms is past a and before b starts.
        assertNull(track.itemAt(1_000))
        // A time in the 1,000–1,500 ms gap maps to no line.
        assertEquals(-1, track.indexOf(1_200))
        assertEquals(1, track.indexOf(1_500))
        assertEquals(1, track.indexOf(1_999))
        // b's end, 2,000 ms, is already outside b.
        assertEquals(-1, track.indexOf(2_000))
    }
}
