package hydraulic.utils.grabbag

fun unreachable(message: String): Nothing = throw IllegalStateException(message)
