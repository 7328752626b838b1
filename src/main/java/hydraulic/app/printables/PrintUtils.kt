/*
 * Writes warnings to standard error with a "Warning: " prefix; warnOnce records each message in a
 * shared set under the object's lock, so repeats print nothing.
 */
package hydraulic.app.printables

import dev.hydraulic.types.mimetyped.MimeTypedString

object PrintUtils {
    private val warned = HashSet<String>()

    fun printWarning(message: String) = System.err.println("Warning: $message")

    /** Prints each distinct warning once per run. */
    @Synchronized
    fun warnOnce(message: String) {
        if (warned.add(message)) printWarning(message)
    }

    fun warnOnce(message: MimeTypedString) = warnOnce(message.text)
}
