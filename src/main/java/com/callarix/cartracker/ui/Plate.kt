/*
 * Normalises plate input character by character: letters are uppercased, any whitespace becomes a
 * space, everything else outside A–Z and 0–9 is dropped, separators never lead or repeat, and
 * output stops at MAX characters.
 */
package com.callarix.cartracker.ui

/** Filters a typed plate to plausible plate characters: uppercase letters, digits, single spaces and hyphens. */
object Plate {
    fun typed(input: String): String {
        val out = StringBuilder()
        for (raw in input.uppercase()) {
            val c = when {
                raw == '-' -> '-'
                raw.isWhitespace() -> ' '
                else -> raw
            }
            val sep = c == ' ' || c == '-'
            if (!(sep || (c in 'A'..'Z') || (c in '0'..'9'))) continue
            // A separator is skipped at the start or right after another one, so " a--b" yields
            // "A-B".
            if (sep && (out.isEmpty() || out.last() == ' ' || out.last() == '-')) continue
            if (out.length == MAX) break
            out.append(c)
        }
        return out.toString()
    }

    /**
     * typed keeps a trailing separator; clean strips it, so "AB-" becomes "AB".
     */
    fun clean(input: String): String = typed(input).trimEnd(' ', '-')

    const val MAX = 12
}
