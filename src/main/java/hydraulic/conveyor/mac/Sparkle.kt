/*
 * Derives the Ed25519 key that signs update feeds from the root key, and renders config values as
 * XML property lists. The key seed is an HMAC of a fixed label, so the same root key always yields
 * the same key. plistElement walks a config value recursively and emits one element for each value
 * type.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/** The Ed25519 key that signs update feeds, derived from the root key. */
fun createSparkleSigningKey(appConfig: AppConfig): EdDSASigningKey {
    val root = appConfig.signingKey ?: throw UserError("Set app.signing-key to a root key from which to derive your signing keys.")
    // HMAC-SHA256 gives 32 bytes, the seed size an Ed25519 private key takes; the label differs
    // from the "<type> signing key" labels of deriveKeyPair, so this seed differs from theirs.
    val seed = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(root.toByteArray(), "HmacSHA256")) }.doFinal("Sparkle update key".toByteArray())
    val public = Ed25519PrivateKeyParameters(seed).generatePublicKey().encoded
    val factory = KeyFactory.getInstance("Ed25519")
    // DER prefixes of an Ed25519 SubjectPublicKeyInfo and PKCS#8 private key.
    return EdDSASigningKey(KeyPair(
        factory.generatePublic(X509EncodedKeySpec(hex("302a300506032b6570032100") + public)),
        factory.generatePrivate(PKCS8EncodedKeySpec(hex("302e020100300506032b657004220420") + seed))
    ))
}

/**
 * Reads two hex digits per byte, e.g. "0a1f" gives 10 and 31.
 */
private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** A config value as an XML property list. */
fun plistXML(value: ConfigValue): String =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
            "<plist version=\"1.0\">\n${plistElement(value)}\n</plist>\n"

private fun plistElement(value: ConfigValue): String = when (value.valueType()) {
    // Keys are sorted, so the same object always renders the same dict.
    ConfigValueType.OBJECT -> (value as ConfigObject).entries.sortedBy { it.key }
        .joinToString("", "<dict>", "</dict>") { "<key>${it.key.xmlEscape()}</key>${plistElement(it.value)}" }
    ConfigValueType.LIST -> (value as ConfigList).joinToString("", "<array>", "</array>") { plistElement(it) }
    ConfigValueType.BOOLEAN -> if (value.unwrapped() as Boolean) "<true/>" else "<false/>"
    // Doubles become real and other numbers integer: 1.5 gives <real>1.5</real> and 3 gives
    // <integer>3</integer>.
    ConfigValueType.NUMBER -> if (value.unwrapped() is Double) "<real>${value.unwrapped()}</real>" else "<integer>${value.unwrapped()}</integer>"
    else -> "<string>${value.unwrapped().toString().xmlEscape()}</string>"
}
