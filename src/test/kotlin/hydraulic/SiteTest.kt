/*
 * Tests the site task and the Windows site consistency check against a local HTTP server on
 * 127.0.0.2. The server serves the served directory under /dl/. site() builds a Windows, macOS and
 * Linux project whose base URL points at that server. Tests put files into served, or remove them,
 * to stand for content already published. JUnit's default per-method instances give each test its
 * own directory and server.
 */
package hydraulic

import com.sun.net.httpserver.HttpServer
import hydraulic.WindowsSigningTest.Companion.windowsProject
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SiteTest {
    private val served: Path = Files.createTempDirectory("served")
    /**
     * Port 0 lets the system choose a free port, which site() reads back from the server's
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.2", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                // Maps /dl/<name> to served/<name>; any other path resolves as given under served.
                val file = served.resolve(it.requestURI.path.removePrefix("/dl/"))
                val body = if (file.exists() && !Files.isDirectory(file)) file.readBytes() else null
                // Missing files and directories get 404. A length of -1 means no body, used for
                // errors and for HEAD.
                it.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || it.requestMethod == "HEAD") -1 else body.size.toLong())
                if (body != null && it.requestMethod != "HEAD") it.responseBody.write(body)
            }
        }
        start()
    }

    /**
     * The port defaults to the live server. Passing another port yields a site nobody answers on.
     */
    private fun site(extra: String = "", port: Int = server.address.port) = windowsProject(
        """app { mac.inputs = [ "my-app-1.0.jar" ], linux.inputs = [], machines = [ windows.amd64, mac.amd64, linux.amd64 ]
           site { base-url = "http://127.0.0.2:$port/dl", inputs = [ "web/index.html" ] } }
           $extra""", "web/index.html" to "hello")

    private fun make(dir: Path, task: String) = ConveyorBuild.load(dir.resolve("app.conf")).make(task)

    @Test
    fun `site holds every package, the appinstaller file and the site inputs, and can be copied`() {
        val copy = Files.createTempDirectory("copy").resolve("site")
        // Adds a copy destination and an explicit version quad, which must show up in the
        // appinstaller.
        val dir = site("app.site.copy-to = \"$copy\", app.windows.manifests.msix.version-quad = \"9.9.9.9\"")
        val site = make(dir, "site").single()
        assertEquals(setOf("index.html", "my-app-1.0-linux-amd64.tar.gz", "my-app-1.0-mac-amd64.zip", "my-app-1.0.x64.msix", "my-app.appinstaller"),
            Files.list(site).use { it.map { f -> f.fileName.toString() }.toList() }.toSet())
        val appInstaller = site.resolve("my-app.appinstaller").readText()
        assertContains(appInstaller, """<MainPackage Name="2.0.0.127.my-app" Publisher="CN=My App" Version="9.9.9.9"""")
        assertContains(appInstaller, """ProcessorArchitecture="x64" Uri="http://127.0.0.2:${server.address.port}/dl/my-app-1.0.x64.msix" />""")
        // copied-site writes the built site into copy-to.
        make(dir, "copied-site")
        assertTrue(copy.resolve("my-app.appinstaller").exists())
        // Without copy-to, copied-site fails with a fixed message.
        val disabled = assertThrows<UserError> { make(site(), "copied-site") }
        assertEquals("CopiedSiteTask: Please provide a destination to copy to in app.site.copy-to", disabled.message)
    }

    @Test
    fun `windows site check`() {
        val dir = site()
        // With nothing served, the check passes.
        make(dir, "windows-site-check")
        val msix = make(dir, "windows-msix").single()
        // Binds and closes a socket to get a port with no listener behind it.
        val unserved = ServerSocket(0, 1, InetAddress.getByName("127.0.0.2")).use { it.localPort }
        // An unreachable site only produces a warning.
        assertContains(stderrOf { make(site(port = unserved), "windows-site-check") }, "Unable to check download site")
        // Serving the msix just built under the same name makes the site task fail. The error
        // points at the consistency-checks setting.
        Files.copy(msix, served.resolve(msix.fileName))
        assertContains(assertThrows<UserError> { make(dir, "site") }.message!!, "app.site.consistency-checks")
        Files.delete(served.resolve(msix.fileName))
        // A published appinstaller with a different publisher must be reported as a publisher
        // change.
        served.resolve("my-app.appinstaller").writeText("""<AppInstaller><MainPackage Publisher="CN=Other"/></AppInstaller>""")
        assertContains(assertThrows<UserError> { make(dir, "windows-site-check") }.message!!, "from 'CN=Other' to 'CN=My App'")
        // Setting the check to warn turns the same mismatch into a message on standard error.
        dir.resolve("app.conf").toFile().appendText("\napp.site.consistency-checks = warn\n")
        assertContains(stderrOf { make(dir, "windows-site-check") }, "from 'CN=Other' to 'CN=My App'")
    }
}
