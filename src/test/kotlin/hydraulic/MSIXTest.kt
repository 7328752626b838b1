/*
 * Tests MSIX packaging on a Windows project built by WindowsSigningTest's helpers. The full build
 * is unzipped into a name-to-bytes map, then its contents, block-map hashes, manifest identity,
 * and the signed update-check stub are checked. For the stub, the test checks its embedded strings
 * and icon resources. Other tests cover error cases and render manifests straight from a
 * WindowsConfig for an aarch64 project. They also cover publisher name formatting and the family
 * name, and use PEResourceEditor to replace and grow resources in a bundled stub.
 */
package hydraulic

import hydraulic.WindowsSigningTest.Companion.signer
import hydraulic.WindowsSigningTest.Companion.windowsProject
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.win.WindowsIconTask
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.MSIXManifestRenderer.Launcher
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.cryptography.HashShortcuts
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.util.Base64
import java.util.zip.ZipFile
import javax.security.auth.x500.X500Principal
import kotlin.io.path.readBytes
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MSIXTest {
    @Test
    fun `signed package with manifest, block map, logos and a signed update-check stub`() {
        // The base URL holds a percent-encoded space. The stub must keep it encoded and gain a
        // trailing slash.
        val dir = windowsProject("app.site.base-url = \"https://x.example.com/a%20b\"")
        val build = ConveyorBuild.load(dir.resolve("app.conf"))
        val msix = build.make("windows-msix").single()
        assertEquals("my-app-1.0.x64.msix", msix.fileName.toString())
        assertEquals("CN=My App", signer(msix))
        // Reads every entry into memory, keyed by its zip path, so later checks can look files up
        // by name.
        val entries = ZipFile(msix.toFile()).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes() } }
        for (name in listOf("my-app.exe", "lib.jar", "[Content_Types].xml", "AppxSignature.p7x", "updatecheck.exe") + listOf("Square150x150Logo", "Square44x44Logo", "StoreLogo").map { "ConveyorMsixResources/$it.png" })
            assertTrue(name in entries, name)
        val blockMap = entries.getValue("AppxBlockMap.xml").decodeToString()
        // Pairs each File name with the hash of the Block that follows it directly. Block map
        // names use backslashes, so they are turned into zip paths before comparing the Base64
        // SHA-256 of the entry.
        for ((name, hash) in Regex("Name=\"([^\"]+)\"[^>]*><Block Hash=\"([^\"]+)\"").findAll(blockMap).map { it.groupValues[1] to it.groupValues[2] })
            assertEquals(Base64.getEncoder().encodeToString(HashShortcuts.sha256(entries.getValue(name.replace('\\', '/')))), hash, name)
        val manifest = entries.getValue("AppxManifest.xml").decodeToString()
        assertContains(manifest, """<Identity Name="com.example.x.my-app" Version="1.0.0.0" """)
        assertContains(manifest, """Publisher="CN=My App" ProcessorArchitecture="x64" />""")
        assertContains(manifest, """Executable="my-app.exe">""")

        // The stub is copied out to a real file so signer() and a FileChannel can open it.
        val stub = Files.createTempFile("stub", ".exe").also { Files.write(it, entries.getValue("updatecheck.exe")) }
        assertEquals("CN=My App", signer(stub))
        val identity = build.objectForMachine<MSIXPackageIdentity>(null)
        // ISO-8859-1 maps each byte to one char. Any byte sequence decodes, and strings stored in
        // the binary can be found by plain text search.
        val text = stub.readBytes().toString(Charsets.ISO_8859_1)
        for (value in listOf("https://x.example.com/a%20b/", "my-app.appinstaller", identity.startURL, "my-app.exe"))
            // The trailing NUL checks that each value is stored as a complete NUL-terminated
            // string, not just as a prefix of a longer one.
            assertTrue(text.contains(value + "\u0000"), value)
        val icons = build.objectForMachine<WindowsIconTask>(null).resolved
        val pngs = FileChannel.open(stub).use { PEResourceEditor.loadFrom(it) }.resources
        // The PNG resources, in listed order, must be byte-for-byte the 256 and 512 px icons from
        // the icon task.
        assertEquals(listOf(256, 512).map { size -> icons.single { it.size == size }.path.readBytes().toList() }, pngs.filter { it.type == "PNG" }.map { it.data.toList() })
        // Only icons up to 256 px become RT_ICON entries; larger sizes appear only as PNG
        // resources.
        assertEquals(icons.count { it.size <= 256 }, pngs.count { it.type == PEResourceEditor.RT_ICON })
    }

    @Test
    fun `disabled without signing, and user errors`() {
        // With signing off, the MSIX task refuses with a UserError that names the key to change.
        val disabled = assertThrows<UserError> { ConveyorBuild.load(windowsProject("app.windows.sign = false").resolve("app.conf")).make("windows-msix") }
        assertContains(disabled.message!!, "app.windows.sign")
        // A user input already named win/updatecheck.exe clashes with the stub's name and must be
        // reported.
        val clash = windowsProject("", "win/updatecheck.exe" to WindowsSigningTest.exe)
        assertContains(assertThrows<UserError> { ConveyorBuild.load(clash.resolve("app.conf")).make("windows-msix") }.message!!, "updatecheck.exe")
    }

    private fun renderer(extra: String): MSIXManifestRenderer {
        // The single aarch64 machine is what makes the renderer emit arm64 below.
        val build = load("""app { fsname = a, version = "2", machines = [ windows.aarch64 ], site.base-url = "https://x.example.com/" }
            $extra""")
        // Builds WindowsConfig for AARCH64 directly, so the manifest is rendered without running a
        // package build.
        return MSIXManifestRenderer(WindowsConfig(build.appConfig.obj, build.originDirectory, CPUArchitectures.AARCH64).manifests)
    }

    /**
     * The first launcher's path has a folder and a space; the second becomes the App2 application.
     */
    private val launchers = listOf(Launcher("bin\\My App.exe", true), Launcher("tool.exe", false))

    @Test
    fun `manifest rendering`() {
        // Vendor, display name and description carry &, % and angle brackets to exercise escaping
        // in the rendered XML.
        val plain = renderer("app { vendor = \"S & S 100%\", display-name = \"R&D 100%\", description = \"<x>\" }").render(X500Principal("CN=Test"), launchers)
        assertContains(plain, "ProcessorArchitecture=\"arm64\"")
        assertContains(plain, "<uap8:ExecutionAlias Alias=\"my-app.exe\"/>")
        assertContains(plain, "<Application Id=\"com.example.x.a.App2\" EntryPoint=\"Windows.FullTrustApplication\" Executable=\"tool.exe\">")
        // By default there is no startup task and no protocol extension, and every newline in the
        // output is part of a CRLF pair.
        assertTrue("windows.startupTask" !in plain && "windows.protocol" !in plain && "\n" !in plain.replace("\r\n", ""))
        // Settings changed after construction still reach render. There is one startup task, on
        // the first launcher, and one protocol entry per URL scheme.
        val extended = renderer("").apply { startOnLogin = true; urlSchemes += listOf("one", "two") }.render(X500Principal("CN=Test"), launchers)
        assertContains(extended, "Category=\"windows.startupTask\" Executable=\"bin\\My App.exe\"")
        assertEquals(2, Regex("windows.protocol").findAll(extended).count())
        // Custom content replaces the rendered manifest verbatim.
        assertEquals("<x/>", renderer("app.windows.manifests.msix.content = \"<x/>\"").render(X500Principal("CN=Test"), launchers))
        // Malformed custom content and an unknown ignorable namespace are both rejected as
        // UserError.
        assertThrows<UserError> { renderer("app.windows.manifests.msix.content = \"<x>\"").render(X500Principal("CN=Test"), launchers) }
        assertThrows<UserError> { renderer("app.windows.manifests.msix.ignorable-namespaces = [ nope ]").render(X500Principal("CN=Test"), launchers) }
    }

    @Test
    fun `publisher formatting and family name`() {
        val publisher = "CN=Microsoft Corporation, O=Microsoft Corporation, L=Redmond, S=Washington, C=US"
        // Checked against a known family name for this well-known publisher string.
        assertEquals("Microsoft.WindowsCalculator_8wekyb3d8bbwe", MSIXPackageIdentity.computeMSIXFamilyName(publisher, "Microsoft.WindowsCalculator"))
        // Java's backslash-escaped comma becomes a Windows-style quoted value. Multi-valued RDNs
        // keep their "+" and components are joined with ", ".
        assertEquals("CN=\"Foo, Inc.\", O=A+OU=B, C=US", MSIXPackageIdentity.formatX500NameForWindows(X500Principal("CN=Foo\\, Inc.,O=A+OU=B,C=US")))
    }

    @Test
    fun `resource editor replaces and grows resources and reads them back`() {
        val exe = Files.createTempFile("stub", ".exe")
        // Works on a temp copy so the bundled stub resource is never modified.
        Files.write(exe, javaClass.getResource("/launchers/windows/amd64/MSIXInstallStub.exe")!!.readBytes())
        // 200,000 bytes is large enough that the resource data cannot stay in place, so the editor
        // has to grow the file.
        val big = ByteArray(200_000) { it.toByte() }
        // ICO with reserved 0, type 1 and count 1. Its one 16-byte entry is 32x32, 1 plane, 32
        // bits, 3 bytes of data at offset 22 (6 + 16), followed by the data bytes 7, 8, 9.
        val ico = ByteBuffer.allocate(6 + 16 + 3).put(byteArrayOf(0, 0, 1, 0, 1, 0, 32, 32, 0, 0, 1, 0, 32, 0, 3, 0, 0, 0, 22, 0, 0, 0, 7, 8, 9))
        FileChannel.open(exe, READ, WRITE).use { channel ->
            PEResourceEditor.loadFrom(channel).apply { replaceResource("PNG", 1, ByteBuffer.wrap(big)); setIcons(listOf(ico.flip())); saveTo(channel) }
        }
        val resources = FileChannel.open(exe).use { PEResourceEditor.loadFrom(it) }.resources
        // The second PNG resource, in listed order, now holds the large payload.
        assertEquals(big.toList(), resources.filter { it.type == "PNG" }[1].data.toList())
        assertEquals(listOf(7, 8, 9), resources.single { it.type == PEResourceEditor.RT_ICON }.data.map { it.toInt() })
        // The group icon keeps the ICO header and entry fields but replaces the 4-byte file offset
        // with a 2-byte resource ID 1. That gives 6 + 14 = 20 bytes.
        assertEquals(listOf(0, 0, 1, 0, 1, 0, 32, 32, 0, 0, 1, 0, 32, 0, 3, 0, 0, 0, 1, 0), resources.single { it.type == PEResourceEditor.RT_GROUP_ICON }.data.map { it.toInt() })
        assertTrue(exe.toFile().length() > 200_000)
    }
}
