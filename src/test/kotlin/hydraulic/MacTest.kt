/*
 * Tests macOS packaging through the notarized zip and app tasks. macProject writes a project with
 * a main jar and an executable shell launcher. It also adds a native jar holding a fake Mach-O.
 * bundle() builds the zip and unpacks it with the system unzip, and verifies() checks CMS
 * signatures found in the bundle. Further tests cover self-signed, unsigned and missing-key
 * builds, per-machine apps, the raw Ed25519 key, and the quick notarization check.
 */
package hydraulic

import hydraulic.WindowsSigningTest.Companion.jar
import hydraulic.WindowsSigningTest.Companion.p12
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.mac.MacKeys
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.HashShortcuts
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.jupiter.api.Test
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.security.interfaces.EdECPublicKey
import java.util.Base64
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MacTest {
    /**
     * Bytes cf fa ed fe (0xfeedfacf read little-endian) and cputype 0x1000007, then 64 zero bytes.
     * That is enough for the signer to take it as Mach-O.
     */
    private val machO = byteArrayOf(0xcf.toByte(), 0xfa.toByte(), 0xed.toByte(), 0xfe.toByte(), 7, 0, 0, 1) + ByteArray(64)

    /**
     * Every project shares this base config; extra comes after it, so its settings override the
     * base.
     */
    private fun macProject(extra: String, vararg files: Pair<String, Any>) = project(
        """app { inputs = [ "my-app-1.0.jar" ], mac.inputs = [ "mac/*" ], machines = [ mac.amd64 ], site.base-url = "https://x.example.com/dl/", signing-key = "root words" }
           $extra""",
        "my-app-1.0.jar" to jar("a.txt" to byteArrayOf(1)), "mac/my-app" to "#!/bin/sh", "mac/native.jar" to jar("libx.dylib" to machO), *files
    ).also { it.resolve("mac/my-app").toFile().setExecutable(true) }

    /** The unpacked bundle of the notarized zip. */
    private fun bundle(dir: Path): Path {
        val zip = ConveyorBuild.load(dir.resolve("app.conf")).make("notarized-mac-zip").single()
        assertEquals("my-app-1.0-mac-amd64.zip", zip.fileName.toString())
        val out = Files.createTempDirectory("unzipped")
        // Unpacks with the external unzip so file modes such as the launcher's executable bit are
        // restored.
        val process = ProcessBuilder("unzip", "-q", zip.toString(), "-d", out.toString()).start()
        // A nonzero unzip exit fails the test through IllegalStateException.
        check(process.waitFor() == 0)
        return out.resolve("My App.app")
    }

    /**
     * Treats the signature as detached over data and requires exactly one signer. It looks up that
     * signer's certificate among those embedded in the signature by its SID. The result is the
     * boolean from verify.
     */
    private fun verifies(data: ByteArray, signature: ByteArray) = CMSSignedData(CMSProcessableByteArray(data), signature).let { signed ->
        val info = signed.signerInfos.signers.single()
        info.verify(JcaSimpleSignerInfoVerifierBuilder().build(signed.certificates.getMatches(null).first { info.sid.match(it) }))
    }

    @Test
    fun `notarized zip holds the signed bundle with its plist and stapled ticket`() {
        // A user-supplied .p12 key with a passphrase, a plist override, and an extra input whose
        // name holds '&'.
        val app = bundle(macProject("app { mac.signing-key = k.p12, passphrase = pw, mac.info-plist.LSMinimumSystemVersion = \"10.9\" }", "k.p12" to p12("Mac Dev"), "mac/R&D.txt" to "x"))
        val plist = app.resolve("Contents/Info.plist").readText()
        for (entry in listOf("<key>CFBundleIdentifier</key><string>com.example.x.my-app</string>", "<key>LSMinimumSystemVersion</key><string>10.9</string>",
                "<key>SUFeedURL</key><string>https://x.example.com/dl/appcast-amd64.rss</string>"))
            assertContains(plist, entry)
        // The Sparkle public key must decode to exactly 32 bytes, the raw Ed25519 key length.
        assertEquals(32, Base64.getDecoder().decode(Regex("<key>SUPublicEDKey</key><string>([^<]+)<").find(plist)!!.groupValues[1]).size)
        assertTrue(app.resolve("Contents/MacOS/my-app").isExecutable())
        val signature = app.resolve("Contents/_CodeSignature")
        assertTrue(verifies(signature.resolve("CodeResources").readBytes(), signature.resolve("CodeSignature").readBytes()))
        // The jar is opened as a zip file system so its per-entry .codesign file can be read.
        val jarSignature = FileSystems.newFileSystem(app.resolve("Contents/MacOS/native.jar")).use { Files.readAllBytes(it.getPath("libx.dylib.codesign")) }
        // The jar signature carries its content, so the signed resources are taken from the
        // signature itself.
        val jarResources = CMSSignedData(jarSignature).signedContent.content as ByteArray
        assertTrue(verifies(jarResources, jarSignature))
        // The signed resources must hold the Base64 SHA-256 of the fake Mach-O bytes.
        assertContains(jarResources.decodeToString(), Base64.getEncoder().encodeToString(HashShortcuts.sha256(machO)))
        assertTrue(app.resolve("Contents/CodeResources").exists())
    }

    @Test
    fun `self-signed, unsigned and missing key`() {
        // All five builds run while standard error is captured, so warnings can be counted
        // afterwards.
        val err = stderrOf {
            // Without a mac signing key the bundle is still signed but gets no
            // Contents/CodeResources.
            val selfSigned = bundle(macProject(""))
            assertTrue(selfSigned.resolve("Contents/_CodeSignature/CodeSignature").exists() && !selfSigned.resolve("Contents/CodeResources").exists())
            bundle(macProject(""))
            // With signing disabled, a missing key file, or null entitlements, the bundle has no
            // _CodeSignature folder.
            assertTrue(!bundle(macProject("app.mac.sign = false")).resolve("Contents/_CodeSignature").exists())
            assertTrue(!bundle(macProject("app.mac.signing-key = missing.p12")).resolve("Contents/_CodeSignature").exists())
            assertTrue(!bundle(macProject("app { mac { signing-key = k.p12, entitlements-plist = null }, passphrase = pw }", "k.p12" to p12("X"))).resolve("Contents/_CodeSignature").exists())
        }
        // Across all five builds, the "not notarized" warning appears exactly once.
        assertEquals(1, Regex("not notarized").findAll(err).count())
        assertContains(err, "missing.p12")
    }

    @Test
    fun `app task gives each machine's unpackaged app`() {
        val dir = macProject("app { machines = [ mac.amd64, linux.amd64, windows.amd64 ], windows.sign = false }")
        // Sorted by name, so the order is linux, mac, windows.
        val apps = ConveyorBuild.load(dir.resolve("app.conf")).make("app").sorted()
        assertEquals(listOf("app-linux.amd64", "app-mac.amd64", "app-windows.amd64"), apps.map { it.fileName.toString() })
        // Only the mac app is a .app bundle; the Linux and Windows apps hold the input jar
        // directly.
        assertTrue(apps[1].resolve("My App.app/Contents/Info.plist").exists() && apps[0].resolve("my-app-1.0.jar").exists() && apps[2].resolve("my-app-1.0.jar").exists())
    }

    @Test
    fun `raw Ed25519 key and the quick notarization check`() {
        val key = ConveyorBuild.load(macProject("").resolve("app.conf")).objectForMachine<MacKeys>(null).sparkleSigningKey.keyPair.public as EdECPublicKey
        // The X.509 encoding of an Ed25519 key ends with its 32 raw bytes, so encodeRaw must equal
        // that tail.
        assertEquals(key.encoded.takeLast(32), CurvePoints.encodeRaw(key).toList())
        fun quick(extra: String, vararg files: Pair<String, Any>) = ConveyorBuild.load(macProject(extra, *files).resolve("app.conf")).objectForMachine<MacKeys>(null).canNotarizeQuick
        // Expected, in order: no setting gives false and a missing certificate file gives false.
        // An existing certificate or key file gives true, and a project with no mac machine gives
        // false.
        assertEquals(listOf(false, false, true, true, false), listOf(quick(""), quick("app.mac.certificate = none.pem"), quick("app.mac.certificate = c.pem", "c.pem" to "x"),
            quick("app.mac.signing-key = k.p12", "k.p12" to "x"), quick("app.machines = [ linux.amd64 ]")))
    }
}
