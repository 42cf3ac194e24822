/*
 * Plain JUnit checks, without Robolectric, of SpeechFilter's cleaning, chatter and word-list
 * matching and of TypingText's full-width mapping.
 */
package com.example.myvoicekeyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TextRulesTest {
    @Test
    fun cleanRemovesProfanityAndFillersButKeepsUntouchedTextAsIs() {
        // The filler 음 and the dotted profanity are removed and the space before ! closes. The
        // next lines show that text with nothing to remove keeps its spacing exactly.
        assertEquals("오늘 회의는 3시!", SpeechFilter.clean("음 오늘 회의는 씨.발 3시 !"))
        assertEquals("새끼손가락이 아파", SpeechFilter.clean("새끼손가락이 아파"))
        assertEquals("  그대로 ,  둔다 ", SpeechFilter.clean("  그대로 ,  둔다 "))
        assertEquals("어제는 좋았다", SpeechFilter.clean("어제는 좋았다"))
        assertEquals("이건 입니다", SpeechFilter.clean("이건 금지어 입니다", listOf(" 금지어 ")))
    }

    @Test
    fun chatterIsListedPhrasesAndCallingWordsOnly() {
        assertTrue(SpeechFilter.isChatter("음, 여보세요 네"))
        assertTrue(SpeechFilter.isChatter("엄마, 나 왔어"))
        assertFalse(SpeechFilter.isChatter("엄마손파이 주문"))
        assertFalse(SpeechFilter.isChatter("음 어"))
        assertFalse(SpeechFilter.isChatter("잠깐 회의 자료 보낼게"))
    }

    @Test
    fun extrasMatchOnlyWholeWords() {
        // The dot inside 바.보 still matches, and the trailing-space duplicate of 바보 yields no
        // second entry.
        assertEquals(listOf("바보"), SpeechFilter.matchedExtras("너 바.보야", listOf("바보", "멍청", "바보 ")))
        assertEquals(emptyList<String>(), SpeechFilter.matchedExtras("바보상자", listOf("바보")))
        assertTrue(SpeechFilter.hasProfanity("바보야", listOf("바보")) && !SpeechFilter.hasProfanity("바보야"))
    }

    @Test
    fun halfWidthMapsOnlyTheFullWidthAsciiRange() {
        assertEquals("!AZaz~ 1", TypingText.halfWidth("！ＡＺａｚ～　１"))
        // U+FF00 and U+FF5F lie just outside the mapped range, so they stay as they are.
        assertEquals("\uFF00\uFF5F가、。", TypingText.halfWidth("\uFF00\uFF5F가、。"))
    }
}
