package jp.quasatro.util

import java.util.Locale

/** The number with a comma between each three digits, e.g. "1,234,567". */
val Long.toCommaSeparatedString: String get() = String.format(Locale.US, "%,d", this)

val Int.toCommaSeparatedString: String get() = toLong().toCommaSeparatedString

/** A number's text comma-separated; another text as it is. */
fun String.toCommaSeparatedStringIfLong() = toLongOrNull()?.toCommaSeparatedString ?: this
