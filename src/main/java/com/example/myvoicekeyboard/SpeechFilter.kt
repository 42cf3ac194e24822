/*
 * Filters transcribed speech text by compiling word lists into case-insensitive regexes that let
 * whitespace or punctuation sit between the letters of each word. clean removes profanity first,
 * then filler words, and tidies the leftover spacing. isChatter strips fillers and checks whether
 * the rest is a listed phrase or starts with a calling word. Extra caller-supplied words are
 * appended to the built-in profanity pattern, and the latest combined regex is cached under a
 * lock.
 */
package com.example.myvoicekeyboard

object SpeechFilter {

    /**
     * These match even inside longer words, because they are not wrapped by alone.
     */
    val PROFANITY_ANYWHERE: List<String> = listOf(
        "씨발", "씨빨", "씨팔", "씨바", "씨불",
        "씨부랄", "씨부럴", "쌍욕", "씹할", "씹새",
        "좆", "존나", "개새끼", "개세끼", "개쌔끼", "개자식",
        "병신", "븅신", "등신", "지랄", "염병", "썅",
        "쌍놈", "쌍년", "미친놈", "미친년",
        "또라이", "꼴통", "빌어먹을", "개같은",
        "ㅅㅂ", "ㅆㅂ", "ㅂㅅ", "ㅈㄴ", "ㅈㄹ", "ㄲㅈ",
    )

    /**
     * These match only when no letter, jamo or digit sits directly before or after them.
     */
    val PROFANITY_WORDS: List<String> = listOf(
        "아이씨", "아이시", "에이씨", "에이시", "아이쉬", "시발", "시팔", "시바",
        "쉬발", "쉬밤",
        "니미", "니미럴",
        "니애미", "니애비", "애미", "애비",
        "개놈", "개년", "개새", "새끼", "씹",
        "닥쳐", "꺼져", "죽어라",
        "fuck", "fucking", "shit", "bitch", "bastard", "asshole", "damn",
    )

    val FILLER_WORDS: List<String> = listOf(
        "음", "으음", "음음", "흠", "흐음", "어", "어어", "아", "아아", "으", "응",
        "에", "에이", "에잇", "어휴", "에휴", "아휴", "휴",
        "아이고", "아이구", "어이구", "어이쿠", "아이참", "거참", "쩝",
        "헐", "윽", "엇", "그니까", "뭐지", "뭐더라", "암튼",
    )

    val CHATTER_PHRASES: List<String> = listOf(
        "여보세요", "여보세요네", "네여보세요",
        "잠깐만", "잠깐만요", "잠시만", "잠시만요", "잠깐",
        "뭐라고", "뭐라고요", "뭐라구", "뭐라구요", "네뭐라고요", "누구세요", "들어오세요",
        "어디야", "어디세요",
        "뭐해", "왜", "왜요", "왜불러",
        "나중에전화할게", "이따전화할게", "지금통화중이야", "지금바빠",
        "밥먹었어", "밥먹었어요",
        "왔어", "왔어요", "왔니", "왔구나", "오셨어요", "오셨네요", "어서와", "어서오세요",
        "다녀왔어", "다녀오셨어요",
    )

    val CALLING_WORDS: List<String> = listOf(
        "자기야", "여보", "여보야", "엄마", "아빠", "얘야", "애들아", "얘들아",
        "누나", "언니", "오빠", "형", "형님", "할머니", "할아버지",
        "사장님", "실장님", "과장님",
    )

    /**
     * Characters allowed between the letters of a word, so "f.u c k" still matches loose("fuck").
     */
    private const val GAP = "[\\s.,·…~\\-'\"!?]*"

    /**
     * Trailing suffixes, repeated any number of times, are part of the match and are removed with
     * the word.
     */
    private const val SUFFIX = "(?:놈|년|련|넘|새끼|쎄끼|자식|것|거|들|아|야)*"

    private const val EDGE = "가-힣ㄱ-ㅎㅏ-ㅣA-Za-z0-9"

    private val builtinParts: List<String> =
        PROFANITY_ANYWHERE.map { loose(it) + SUFFIX } +
            PROFANITY_WORDS.map { alone(loose(it) + SUFFIX) }
    private val builtinProfanity = compile(builtinParts)

    private val fillers: Regex = compile(FILLER_WORDS.map { alone(loose(it)) })

    /**
     * Read and written only inside synchronized(this) in profanityFor.
     */
    private var cachedKey: List<String> = emptyList()
    private var cachedProfanity: Regex = builtinProfanity

    private val chatterSet: Set<String> = CHATTER_PHRASES.toSet()

    /**
     * The negative lookahead rejects a calling word that runs straight into another letter or
     * digit.
     */
    private val callingStart: Regex = Regex(
        "^[\\s.,!?~…]*(?:" +
            CALLING_WORDS.sortedByDescending { it.length }.joinToString("|") { loose(it) } +
            ")(?![$EDGE])",
    )

    // Escapes each character and allows spacing/punctuation between them.
    private fun loose(word: String): String =
        word.filter { !it.isWhitespace() }
            .map { Regex.escape(it.toString()) }
            .joinToString(GAP)

    /**
     * The lookbehind and lookahead require that no letter or digit touches either end of the core.
     */
    private fun alone(core: String): String = "(?<![$EDGE])$core(?![$EDGE])"

    private fun compile(parts: List<String>): Regex =
        Regex(parts.joinToString("|"), RegexOption.IGNORE_CASE)

    /**
     * Equal sets of extras given in any order produce an equal list, which lets the cache hit.
     */
    private fun normalize(extra: List<String>): List<String> =
        extra.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()

    private fun profanityFor(extra: List<String>): Regex {
        val more = normalize(extra)
        // Without extras, the shared built-in regex is returned without taking the lock.
        if (more.isEmpty()) return builtinProfanity
        synchronized(this) {
            // Only one combined regex is cached, so alternating between two extra lists recompiles
            // on each switch.
            if (more != cachedKey) {
                cachedProfanity = compile(builtinParts + more.map { alone(loose(it) + SUFFIX) })
                cachedKey = more
            }
            return cachedProfanity
        }
    }

    fun hasProfanity(text: String, extra: List<String> = emptyList()): Boolean =
        profanityFor(extra).containsMatchIn(text)

    fun isChatter(text: String): Boolean {
        // Example: "여보세요, 네" has no fillers, and its letters-only spine is "여보세요네", which is in
        // chatterSet.
        val stripped = tidy(fillers.replace(text, " "))
        val spine = stripped.filter { it.isLetterOrDigit() }
        // Text made only of fillers or punctuation is not treated as chatter.
        if (spine.isEmpty()) return false
        if (spine in chatterSet) return true
        if (callingStart.containsMatchIn(stripped)) return true
        return false
    }

    fun clean(text: String, extra: List<String> = emptyList()): String {
        val profanity = profanityFor(extra)
        var changed = false

        var result = text
        if (profanity.containsMatchIn(result)) {
            // A space replacement keeps the neighbouring words apart, and tidy collapses the runs
            // later.
            result = result.replace(profanity, " ")
            changed = true
        }
        // Fillers are checked on the text left after profanity removal.
        if (fillers.containsMatchIn(result)) {
            result = result.replace(fillers, " ")
            changed = true
        }
        // The original text is returned unchanged, so tidy only reformats text that had something
        // removed.
        if (!changed) return text
        return tidy(result)
    }

    fun matchedExtras(text: String, extra: List<String>): List<String> {
        if (text.isEmpty()) return emptyList()
        // Each extra word is tested with its own regex, compiled on every call, using the same
        // rules as profanityFor.
        return normalize(extra).filter { word ->
            compile(listOf(alone(loose(word) + SUFFIX))).containsMatchIn(text)
        }
    }

    /**
     * Example: " , hello !" collapses to " , hello !", becomes ", hello!" once spaces before
     * punctuation are dropped, and then "hello!" after the leading punctuation is stripped.
     */
    private fun tidy(text: String): String =
        text
            .replace(Regex("[^\\S\n]{2,}"), " ")
            .replace(Regex("[^\\S\n]+([,.!?)\\]}])"), "$1")
            .replace(Regex("(?m)^[^\\S\n]*[,.!?·…]+[^\\S\n]*"), "")
            .replace(Regex("(?m)[^\\S\n]+$"), "")
            .trim()
}
