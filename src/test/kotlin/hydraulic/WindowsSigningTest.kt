/*
 * Tests that the windows-app build signs an .exe, a .dll and a .dll nested inside a jar, each with
 * a timestamp from a local timestamping server that the companion starts once. Each test writes a
 * project with windowsProject, builds it through buildApp, then reads back the three signer
 * subjects through signers and signer. The tests cover several key sources: a key derived from the
 * signing passphrase, a certificate file paired with that key, a PKCS#12 file and a PKCS#11 token
 * set up with softhsm2-util. They also check rebuild caching and the errors for bad or absent
 * settings.
 */
package hydraulic

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.CodeSigningKey.Type
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.utils.error.UserError
import net.jsign.Signable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.startTimestampServer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.AuthProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class WindowsSigningTest {
    companion object {
        /**
         * Port 0 lets the operating system choose a free port. Every build then reads the real
         * port from tsa.address.port, so all tests share this one server.
         */
        private val tsa = startTimestampServer(0)
        /**
         * The !! makes a missing resource fail at once with a NullPointerException instead of
         * yielding empty bytes.
         */
        private fun resource(name: String) = WindowsSigningTest::class.java.getResource("/win/$name")!!.readBytes()
        val exe = resource("my-app.exe")
        val dll = resource("lib.dll")

        /**
         * The zip stream is closed by use before toByteArray runs, so the buffer already holds the
         * finished archive with its central directory. Entries are written in the order given.
         */
        fun jar(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> for ((name, bytes) in entries) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
        }.toByteArray()

        /** A Windows app with an .exe, a .dll and a jar holding a .dll, signed through the stand-in timestamping server. */
        fun windowsProject(extra: String, vararg files: Pair<String, Any>): Path = project(
            """app { inputs = [ "my-app-1.0.jar" ], windows.inputs = [ "win/*" ], machines = [ windows.amd64 ], site.base-url = "https://x.example.com/"
               signing-key = "correct horse battery staple", windows.timestamping-server = "http://127.0.0.1:${tsa.address.port}/" }
               $extra""",
            "my-app-1.0.jar" to jar("a.txt" to byteArrayOf(1)), "win/my-app.exe" to exe, "win/lib.dll" to dll, "win/lib.jar" to jar("native/inner.dll" to dll), *files
        )

        /**
         * Self-signed: the subject and the issuer are the same name, and the certificate is signed
         * with the pair's own private key. The serial is 10 and the certificate is valid from
         * epoch 0.
         */
        fun certificate(keyPair: KeyPair, name: String): X509Certificate {
            val x500 = X500Name("CN=$name")
            val builder = JcaX509v3CertificateBuilder(x500, BigInteger.TEN, Date(0), Date(4102444800000), x500, keyPair.public)
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)))
        }

        /** A PKCS#12 keystore, opened with "pw", holding a new key with a certificate for [name]. */
        fun p12(name: String): ByteArray {
            // Each call makes a fresh random RSA key, so two calls never give the same key.
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
            // load(null, null) creates an empty store, which setKeyEntry requires first. The key
            // password equals the store password "pw", so one passphrase opens both.
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("k", keyPair.private, "pw".toCharArray(), arrayOf(certificate(keyPair, name))) }
            return ByteArrayOutputStream().also { store.store(it, "pw".toCharArray()) }.toByteArray()
        }

        /**
         * The MIME encoder breaks the base64 text into lines of 76 characters, which gives the
         * usual PEM layout.
         */
        fun pem(certificate: X509Certificate) = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n"

        /** The subject of the certificate that signed [file] with a timestamp, or null when it is unsigned. */
        fun signer(file: Path): String? = Signable.of(file.toFile()).use { signable ->
            val signed = signable.signatures.singleOrNull() ?: return null
            // single() throws if there is not exactly one signer, so an unusual signature fails
            // the test instead of yielding a name.
            val info = signed.signerInfos.signers.single()
            checkNotNull(info.unsignedAttributes.get(ASN1ObjectIdentifier("1.2.840.113549.1.9.6"))) { "no timestamp" }
            // getMatches(null) returns every certificate carried in the signature. The one
            // matching the signer's identifier supplies the subject, for example "CN=My App".
            signed.certificates.getMatches(null).first { info.sid.match(it) }.subject.toString()
        }
    }

    /**
     * single() fails unless the config lists exactly one machine. That machine's task object holds
     * the result of the make call.
     */
    private fun buildApp(dir: Path): WindowsAppTask.Result {
        val build = ConveyorBuild.load(dir.resolve("app.conf"))
        build.make("windows-app")
        return build.objectForMachine<WindowsAppTask>(build.appConfig.machines.single()).result
    }

    /** The signers of the .exe, the .dll and the .dll inside the jar. */
    private fun signers(result: WindowsAppTask.Result): List<String?> {
        val root = result.appPathInCache
        val inner = Files.createTempFile("inner", ".dll")
        // Signable needs a real file, so the nested DLL is copied out of the jar opened as a zip
        // file system. REPLACE_EXISTING is needed because createTempFile has already created the
        // target.
        FileSystems.newFileSystem(root.resolve("lib.jar")).use { Files.copy(it.getPath("native/inner.dll"), inner, StandardCopyOption.REPLACE_EXISTING) }
        // The order is always exe, dll, then inner dll, matching the three-element lists that the
        // tests expect.
        return listOf(signer(root.resolve("my-app.exe")), signer(root.resolve("lib.dll")), signer(inner))
    }

    @Test
    fun `derived self-signed key signs every executable with a timestamp, and is stable`() {
        val dir = windowsProject("")
        val result = buildApp(dir)
        assertEquals(List(3) { "CN=My App" }, signers(result))
        assertEquals(listOf("my-app.exe" to true), result.entryPoints.map { it.path to it.primaryGUIEntryPoint })
        // This records the signed-cache listing before the rebuild so it can be compared
        // afterwards.
        val signed = Files.list(dir.resolve(".cache/signed")).use { it.toList() }
        val exeBytes = Files.readAllBytes(result.appPathInCache.resolve("my-app.exe"))
        // A changed input rebuilds the tree; the signed files come from the cache.
        dir.resolve("win/readme.txt").writeText("x")
        val again = buildApp(dir)
        assertNotEquals(result.appPathInCache, again.appPathInCache)
        assertEquals(signed, Files.list(dir.resolve(".cache/signed")).use { it.toList() })
        // Identical bytes, timestamp included, show the exe was reused from the cache rather than
        // signed again.
        assertEquals(exeBytes.toList(), Files.readAllBytes(again.appPathInCache.resolve("my-app.exe")).toList())
        // Derivation is deterministic for the same passphrase and type. It differs when either the
        // passphrase or the type changes.
        assertEquals(CodeSigningKey.deriveKeyPair("correct horse battery staple", Type.WINDOWS).public, CodeSigningKey.deriveKeyPair("correct horse battery staple", Type.WINDOWS).public)
        assertNotEquals(CodeSigningKey.deriveKeyPair("other", Type.WINDOWS).public, CodeSigningKey.deriveKeyPair("correct horse battery staple", Type.WINDOWS).public)
        assertNotEquals(CodeSigningKey.deriveKeyPair("other", Type.APPLE).public, CodeSigningKey.deriveKeyPair("other", Type.WINDOWS).public)
    }

    @Test
    fun `certificate file beside a derived key, missing certificate file, signing off and no inputs`() {
        val keyPair = CodeSigningKey.deriveKeyPair("correct horse battery staple", Type.WINDOWS)
        // The certificate is made for the derived public key, so the build pairs the "Bought"
        // certificate with the derived key, and every file reports "CN=Bought".
        assertEquals(List(3) { "CN=Bought" }, signers(buildApp(windowsProject("app.windows.certificate = cert.pem", "cert.pem" to pem(certificate(keyPair, "Bought"))))))
        // A certificate path that does not exist leaves all three files unsigned instead of
        // failing the build.
        assertEquals(List(3) { null }, signers(buildApp(windowsProject("app.windows.certificate = missing.pem"))))
        assertEquals(List(3) { null }, signers(buildApp(windowsProject("app.windows.sign = false"))))
        val noRoot = windowsProject("app.signing-key = null")
        assertEquals("app.signing-key" in assertThrows<UserError> { buildApp(noRoot) }.message!!, true)
        // With no inputs, the build must fail with an error mentioning "for WindowsAppTask.".
        assertContains(assertThrows<UserError> { buildApp(windowsProject("app { fsname = a, version = 1, inputs = [], windows.inputs = [] }")) }.message!!, "for WindowsAppTask.")
    }

    @Test
    fun `PKCS#12 key file, with a wrong or missing passphrase`() {
        val p12 = p12("From P12")
        assertEquals(List(3) { "CN=From P12" }, signers(buildApp(windowsProject("app.windows.signing-key = key.p12, app.passphrase = pw", "key.p12" to p12))))
        // A wrong passphrase and an absent passphrase must both give an error naming
        // app.passphrase.
        for (passphrase in listOf("app.passphrase = no", ""))
            assertContains(assertThrows<UserError> { buildApp(windowsProject("app.windows.signing-key = key.p12, $passphrase", "key.p12" to p12)) }.message!!, "app.passphrase")
    }

    @Test
    fun `PKCS#11 token`() {
        // The nanoTime suffix keeps this token apart from tokens left by earlier runs. With --free
        // the tool picks an unused slot, and that slot number is parsed from its output.
        val label = "t${System.nanoTime()}"
        val init = ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", "1234", "--so-pin", "5678").redirectErrorStream(true).start()
        val slot = Regex("slot (\\d+)").find(init.inputStream.bufferedReader().readText())!!.groupValues[1]
        val cfg = "name = t$slot\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslot = $slot\n"
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // The leading "--" makes SunPKCS11 read the argument as inline config text instead of a
        // file name.
        val provider = Security.getProvider("SunPKCS11").configure("--$cfg")
        // Loading with PIN 1234 logs in, which is needed before the key and its "From HSM"
        // certificate can be stored on the token.
        KeyStore.getInstance("PKCS11", provider).apply { load(null, "1234".toCharArray()); setKeyEntry("k", keyPair.private, null, arrayOf(certificate(keyPair, "From HSM"))) }
        (provider as AuthProvider).logout()
        val wrong = assertThrows<UserError> { buildApp(windowsProject("app.windows.signing-key = hsm.cfg, app.passphrase = \"0000\"", "hsm.cfg" to cfg)) }
        // PIN 0000 must be rejected with exactly this message before the correct PIN is tried.
        assertEquals("Could not log in to HSM", wrong.message)
        assertEquals(List(3) { "CN=From HSM" }, signers(buildApp(windowsProject("app.windows.signing-key = hsm.cfg, app.passphrase = \"1234\"", "hsm.cfg" to cfg))))
    }
}
