/*
 * Holds text normalization for typing: halfWidth copies the string one character at a time and
 * leaves characters outside the mapped ranges unchanged.
 */
package com.example.myvoicekeyboard

object TypingText {
    // Maps full-width ASCII forms and the ideographic space to their half-width equivalents.
    fun halfWidth(text: String): String = buildString(text.length) {
        // Example: '！' (U+FF01) minus 0xFEE0 gives '!' (U+0021).
        text.forEach { c ->
            append(
                when (c) {
                    in '！'..'～' -> (c.code - 0xFEE0).toChar()
                    '　' -> ' '
                    else -> c
                }
            )
        }
    }
}
