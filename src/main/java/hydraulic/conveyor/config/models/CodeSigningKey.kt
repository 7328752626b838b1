/*
 * Loads or derives the keys that sign app packages. With "derived", loadFrom computes an RSA key
 * from the root key and the key type and pairs it with a self-signed or file-supplied certificate.
 * Otherwise it opens a PKCS#11 token (a .cfg path) or a PKCS#12 file with the passphrase, and
 * takes the first private key entry and its chain. Both paths return an X509SigningKey, whose
 * fingerprint covers the whole chain.
 */
package hydraulic.conveyor.config.models

import hydraulic.conveyor.config.views.SigningConfig
import hydraulic.cryptography.HashShortcuts
import hydraulic.utils.error.UserError
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.FileNotFoundException
import java.io.IOException
import java.math.BigInteger
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.RSAPrivateCrtKeySpec
import java.security.spec.RSAPublicKeySpec
import java.time.Instant
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.login.LoginException
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.inputStream

abstract class CodeSigningKey {
    abstract val keyPair: KeyPair

    /**
     * The type's name goes into the derivation label, so the APPLE and WINDOWS keys from one root
     * key differ.
     */
    enum class Type { APPLE, WINDOWS }

    companion object {
        /**
         * The key that [config] names: derived from [rootKey] and [type] when its signing-key is "derived" (with a
         * self-signed certificate, or the one in its certificate file), else a PKCS#12 keystore or PKCS#11 config file
         * opened with [passphrase].
         */
        fun loadFrom(config: SigningConfig, rootKey: String?, type: Type, passphrase: String?): CodeSigningKey {
            if (config.signingKey == "derived") {
                val root = rootKey ?: throw UserError("Set app.signing-key to a root key from which to derive your signing keys.")
                val keyPair = deriveKeyPair(root, type)
                // A self-signed certificate always carries the derived key; a certificate file is
                // read leaf first, so its first entry is the one checked below.
                val certificates = if (config.isSelfSigned) listOf(selfSignedCertificate(keyPair, config.subjectName))
                else readCertificates(config.certificateAsPath)
                UserError.verify(certificates.first().publicKey == keyPair.public, "The certificate in ${config.certificateAsPath} is not for the key derived from app.signing-key.")
                return X509SigningKey(keyPair, certificates)
            }
            val path = config.signingKeyAsPath
            if (!path.exists()) throw FileNotFoundException("Signing key file $path not found, so nothing will be signed.")
            val pin = passphrase?.toCharArray()
            // A .cfg path is a PKCS#11 provider configuration; any other extension is opened as a
            // PKCS#12 file.
            val keyStore = if (path.extension == "cfg") {
                // Installed, so that signing finds the provider of the token's keys.
                val provider = Security.getProvider("SunPKCS11").configure(path.toString())
                    .also { Security.removeProvider(it.name); Security.addProvider(it) }
                KeyStore.getInstance("PKCS11", provider).apply {
                    try {
                        load(null, pin)
                    } catch (e: IOException) {
                        // The JDK wraps a failed login in other exceptions: hand it on as the IOException's cause.
                        throw IOException(e.message, generateSequence<Throwable>(e) { it.cause }.firstOrNull { it is LoginException } ?: throw e)
                    }
                }
            } else try {
                // A PKCS#12 file needs a passphrase; that UserError passes through the catch
                // below, which only turns IOExceptions, such as a wrong passphrase, into
                // UserError.
                KeyStore.getInstance("PKCS12").apply { path.inputStream().use { load(it, pin ?: throw UserError("Set app.passphrase to open $path.")) } }
            } catch (e: IOException) {
                throw UserError("Could not open $path with app.passphrase: ${e.message}", e)
            }
            val alias = keyStore.aliases().toList().firstOrNull { keyStore.isKeyEntry(it) }
                ?: throw UserError("$path holds no private key.")
            val chain = keyStore.getCertificateChain(alias).map { it as X509Certificate }
            // The public key comes from the chain's leaf certificate, and the private key is read
            // with the same PIN or passphrase.
            return X509SigningKey(KeyPair(chain.first().publicKey, keyStore.getKey(alias, pin) as PrivateKey), chain)
        }

        /** An RSA key pair generated from a random stream seeded by the root key and the type: the same inputs give the same key. */
        fun deriveKeyPair(rootKey: String, type: Type): KeyPair {
            // The root key's bytes key an HMAC-SHA256 over a label naming the type, giving a
            // 32-byte seed tied to both.
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(rootKey.toByteArray(), "HmacSHA256")) }
            val seed = mac.doFinal("$type signing key".toByteArray())
            val random = object : SecureRandom() {
                // The counter starts at zero for each derivation, so the byte stream, and with it
                // the key, repeats exactly for the same inputs.
                private var counter = 0L
                override fun nextBytes(bytes: ByteArray) {
                    var i = 0
                    while (i < bytes.size) {
                        // Each 32-byte block hashes the seed plus the counter's decimal text; a
                        // 40-byte request takes all of block 0 and the first 8 bytes of block 1,
                        // and the rest of block 1 is dropped.
                        val block = HashShortcuts.sha256(seed + (counter++).toString().toByteArray())
                        block.copyInto(bytes, i, 0, minOf(block.size, bytes.size - i))
                        i += block.size
                    }
                }
            }
            // Public exponent 65537, a 3072-bit modulus and prime certainty 100, with random
            // numbers drawn from the stream above.
            val generator = RSAKeyPairGenerator().apply { init(RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, 3072, 100)) }
            val key = generator.generateKeyPair().private as RSAPrivateCrtKeyParameters
            val factory = KeyFactory.getInstance("RSA")
            // The BouncyCastle parameters are rebuilt as JCA keys from the modulus, exponents,
            // primes and CRT values, so the pair works with the JDK signature APIs.
            return KeyPair(
                factory.generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent)),
                factory.generatePrivate(RSAPrivateCrtKeySpec(key.modulus, key.publicExponent, key.exponent, key.p, key.q, key.dp, key.dq, key.qInv))
            )
        }

        /** A self-signed certificate with a fixed serial and validity, so that its fingerprint depends on the key and name alone. */
        private fun selfSignedCertificate(keyPair: KeyPair, commonName: String): X509Certificate {
            // Characters with special meaning in a distinguished name get a backslash, e.g. "A, B"
            // becomes "A\, B".
            val name = X500Name("CN=" + commonName.replace(Regex("([,+=\"\\\\<>#;])"), "\\\\$1"))
            val builder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date.from(Instant.parse("2020-01-01T00:00:00Z")),
                Date.from(Instant.parse("2050-01-01T00:00:00Z")), name, keyPair.public)
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)))
        }

        /** The certificates of a PEM or DER file, leaf first. */
        private fun readCertificates(path: Path): List<X509Certificate> {
            if (!path.exists()) throw FileNotFoundException("Certificate file $path not found, so nothing will be signed.")
            return path.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificates(it).map { c -> c as X509Certificate } }
        }
    }
}

class X509SigningKey(override val keyPair: KeyPair, val certificates: List<X509Certificate>) : CodeSigningKey() {
    /**
     * SHA-256 as hex over the concatenated DER encodings of the whole chain, in list order.
     */
    val certificatesFingerprint: String get() = HashShortcuts.sha256Hex(certificates.flatMap { it.encoded.asIterable() }.toByteArray())

    fun summarize() = "${certificates.first().subjectX500Principal.name} (SHA-256 $certificatesFingerprint)"
}

class EdDSASigningKey(override val keyPair: KeyPair) : CodeSigningKey()
