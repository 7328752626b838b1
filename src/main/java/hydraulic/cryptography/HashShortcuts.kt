/*
 * SHA-256 helpers; the hex form gives two lowercase hex characters per byte, 64 in all.
 */
package hydraulic.cryptography

import java.security.MessageDigest

object HashShortcuts {
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun sha256Hex(bytes: ByteArray): String = sha256(bytes).joinToString("") { "%02x".format(it) }
}
