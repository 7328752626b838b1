/*
 * Derives MSIX identity strings from a signing subject and an identity name: the publisher in
 * Windows X.500 form, the package family name with its hash suffix, and a shell start URL. Both
 * instance properties are lazy, so the subject supplier runs only when one of them is first read.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.cryptography.HashShortcuts
import jakarta.inject.Inject
import java.math.BigInteger
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle

@WindowsOsScope
class MSIXPackageIdentity(val x500Principal: () -> X500Principal, val identityName: String, private val dummy: Int) {
    /**
     * The subject comes in as a function reference on WindowsKeys, so it is not fetched at
     * construction.
     */
    @Inject constructor(keys: WindowsKeys, windowsConfig: WindowsConfig): this(keys::x500Subject, windowsConfig.manifests.msix.identityName, -1)

    /** The publisher name in the form Windows uses. */
    val publisher: String by lazy { formatX500NameForWindows(x500Principal()) }

    /**
     * For identity "MyApp" this gives shell:appsFolder\MyApp_<hash>!MyApp.
     */
    val startURL: String by lazy { "shell:appsFolder\\" + computeMSIXFamilyName(publisher, identityName) + "!" + identityName }

    companion object {
        fun formatX500NameForWindows(publisherX500Name: X500Principal): String {
            // Lists the RDNs in reverse order and quotes values that contain special characters.
            val style = object : BCStyle() {
                // Values containing any of x500EscapeChars are quoted with inner quotes doubled,
                // so Acme, Inc. becomes "Acme, Inc.". Multi-valued RDNs are joined with '+', and
                // types without a display name fall back to their dotted OID.
                override fun toString(name: X500Name): String = name.rdNs.reversed().joinToString(", ") { rdn ->
                    rdn.typesAndValues.joinToString("+") { atv ->
                        val value = (atv.value as? ASN1String)?.string ?: atv.value.toString()
                        val quoted = if (value.any { it in x500EscapeChars }) "\"" + value.replace("\"", "\"\"") + "\"" else value
                        "${oidToDisplayName(atv.type) ?: atv.type.id}=$quoted"
                    }
                }
            }
            return X500Name.getInstance(style, ASN1InputStream(publisherX500Name.encoded).readObject()).toString()
        }

        private val x500EscapeChars = ",+=\"/<>#;"

        fun computeMSIXFamilyName(x500: String, identityName: String): String {
            // The first eight bytes of SHA-256 over the UTF-16LE publisher form the 64-bit input.
            val hashed = HashShortcuts.sha256(x500.toByteArray(Charsets.UTF_16LE)).sliceArray(0..7)
            var bits = BigInteger(1, hashed).shiftLeft(1)  // positive sign
            val mask = BigInteger.valueOf(31)
            val base32Table = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
            // 64 bits shifted left by one give 13 groups of 5 bits.
            val encoded = buildString {
                // Thirteen passes each take the lowest five bits, least significant group first,
                // which is why the result is reversed later.
                for (i in 1 until 14) {
                    val group = bits.and(mask).byteValueExact()
                    bits = bits.shiftRight(5)
                    append(base32Table[group.toInt()])
                }
            }
            // After 13 shifts of five bits, all 65 bits are consumed, so nothing may remain.
            check(bits == BigInteger.ZERO)
            val devPackageHash = encoded.lowercase().reversed()
            return "${identityName}_$devPackageHash"
        }
    }
}
