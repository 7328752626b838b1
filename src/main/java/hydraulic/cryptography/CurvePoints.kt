package hydraulic.cryptography

import java.security.interfaces.EdECPublicKey

object CurvePoints {
    /** The 32-byte form of RFC 8032: y little-endian, with x's parity in the top bit of the last byte. */
    fun encodeRaw(key: EdECPublicKey): ByteArray {
        val bigEndian = key.point.y.toByteArray().takeLast(32)
        val raw = ByteArray(32)
        bigEndian.reversed().forEachIndexed { i, b -> raw[i] = b }
        if (key.point.isXOdd) raw[31] = (raw[31].toInt() or 0x80).toByte()
        return raw
    }
}
