package hydraulic.utils.text

/** A dotted version number, compared part by part as numbers ("10.9" < "10.10"); missing parts count as 0. */
class ComparableVersion(val text: String) : Comparable<ComparableVersion> {
    private val parts = text.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    override fun compareTo(other: ComparableVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val difference = parts.getOrElse(i) { 0 } - other.parts.getOrElse(i) { 0 }
            if (difference != 0) return difference
        }
        return 0
    }

    override fun toString() = text
}
