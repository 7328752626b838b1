/*
 * Joins lines with newline characters and splits text lazily into lines.
 */
package hydraulic.kotlin.utils.text

fun Iterable<String>.joinToLines(): String = joinToString("\n")

fun Sequence<String>.joinToLines(): String = joinToString("\n")

fun String.splitToLineSequence(): Sequence<String> = lineSequence()
