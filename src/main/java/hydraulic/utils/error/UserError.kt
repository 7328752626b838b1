package hydraulic.utils.error

/** A mistake of the user's: reported as its message alone, without a stack trace. */
class UserError(message: String, cause: Throwable? = null, val markdown: Boolean = false) : Exception(message, cause) {
    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }

        fun <T : Any> verifyNotNull(value: T?, message: String): T = value ?: throw UserError(message)
    }
}
