/*
 * Builds a demo subtitle track by laying demo sentences end to end along the video timeline.
 * generate moves a cursor forward and takes lines from DemoContent in rotation. For each line,
 * buildWords splits it into back-to-back word timings starting at the cursor, the sentence closes
 * after its last word, and the cursor skips a short gap. detectLanguage maps a title to a language
 * code of the kind generate accepts.
 */
package com.seltaren.android.domain.pipeline

import com.seltaren.android.domain.model.SubtitleItem
import com.seltaren.android.domain.model.SubtitleTrack
import com.seltaren.android.domain.model.WordTiming

/**
 * 模拟字幕引擎：按视频时长生成演示用的双语字幕轨。
 *
 * 生成逻辑：
 *  - 在视频时间轴上循环排列字幕句子；
 *  - 每个句子由课文词拆分为逐词 [WordTiming]，按词均分时间；
 *  - 句间插入短间隔。
 */
class DemoSubtitleEngine {

    /**
     * 为 [durationMs] 毫秒的视频生成一份字幕轨。
     *
     * @param videoId  字幕轨对应的视频 id。
     * @param language 课文语言代码（默认 "ja"）。
     */
    fun generate(videoId: String, durationMs: Long, language: String = "ja"): SubtitleTrack {
        val lines = DemoContent.forLanguage(language)
        // Flooring at 1000ms means a zero or negative duration still yields one sentence.
        val total = durationMs.coerceAtLeast(1000L)
        val items = mutableListOf<SubtitleItem>()

        var cursor = 0L
        var index = 0
        // 循环课文，直到铺满视频时长。
        while (cursor < total) {
            // The modulo cycles through the lines, so short demo content repeats until the
            // timeline is full.
            val line = lines[index % lines.size]
            val words = buildWords(line, cursor)
            // Example: a 3-word line gets 1400ms per word, so its words end at cursor+4200. The
            // sentence ends at cursor+4400, under the 4600 cap, and the next one starts at
            // cursor+4750.
            val start = cursor
            // 句子在末词结束后再延 200ms，且整句跨度不超过 SENTENCE_MS。
            val sentenceEnd = ((words.lastOrNull()?.endMs ?: (cursor + 1000L)) + 200L)
                .coerceAtMost(cursor + SENTENCE_MS)

            items += SubtitleItem(
                startMs = start,
                endMs = sentenceEnd,
                text = line.text,
                reading = words.joinToString("") { it.reading },
                translations = mapOf("en" to line.en, "zh-CN" to line.zh),
                words = words,
            )

            // The loop checks only where a sentence starts, so the last sentence can run past
            // total.
            cursor = sentenceEnd + GAP_MS
            index++
        }

        return SubtitleTrack(
            videoId = videoId,
            sourceLanguage = language,
            engine = "demo",
            generatedAt = System.currentTimeMillis(),
            items = items,
        )
    }

    /**
     * 将课文句子按词均分时间，从 [startMs] 起生成连续的逐词序列。
     */
    private fun buildWords(line: DemoLine, startMs: Long): List<WordTiming> {
        // 每词分配的时长：4200ms 按词数均分，最少 220ms。
        val baseMs = (4_200L / line.words.size.coerceAtLeast(1)).coerceAtLeast(220L)
        val words = mutableListOf<WordTiming>()
        var cursor = startMs
        // Each word starts where the previous one ended, so n words span n times baseMs.
        for (demoWord in line.words) {
            val wordEnd = cursor + baseMs
            words += WordTiming(
                text = demoWord.text,
                startMs = cursor,
                endMs = wordEnd,
                reading = demoWord.reading,
                pronunciation = demoWord.pronunciation,
                translations = mapOf("en" to demoWord.en, "zh-CN" to demoWord.zh),
            )
            cursor = wordEnd
        }
        return words
    }

    companion object {
        /** 每句在时间轴上的最长跨度（毫秒）。 */
        private const val SENTENCE_MS = 4_600L

        /** 句间停顿（毫秒）。 */
        private const val GAP_MS = 350L

        /**
         * 根据视频标题简单推断课文语言。
         * 标题含 "english" / "_en" / " en " 取英语；含 "chinese" / "mandarin" / "_zh" / "中文" 取中文；
         * 其余默认日语。
         */
        fun detectLanguage(title: String): String {
            val lower = title.lowercase()
            // English keys are tested first, so a title that matches both English and Chinese keys
            // gives en.
            return when {
                lower.contains("english") || lower.contains("_en") || lower.contains(" en ") -> "en"
                lower.contains("chinese") || lower.contains("mandarin") || lower.contains("_zh") ||
                    title.contains("中文") -> "zh-CN"
                else -> "ja"
            }
        }
    }
}
