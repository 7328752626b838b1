package hydraulic

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.utils.error.UserError
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import kotlin.io.path.inputStream
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConfigAndLinuxTest {
    private fun app(extra: String, input: String = "build/my-app-1.2.3.jar", site: String = "site.base-url = \"https://downloads.example.com/my-app/\"") =
        load("app { inputs = [ \"$input\" ], linux.inputs = [ \"bin/my-app\" ], $site }\n$extra",
            "build/my-app-1.2.3.jar" to "jar", "bin/my-app" to "#!/bin/sh").config

    @Test
    fun `linux tarball holds the app tree under one folder, keeping executable bits`() {
        val dir = project(LINUX_APP, "build/my-app-1.2.3.jar" to "jar", "bin/my-app" to "#!/bin/sh\n")
        dir.resolve("bin/my-app").toFile().setExecutable(true)
        val build = ConveyorBuild.load(dir.resolve("app.conf"))
        val paths = build.make("linux-tarball")
        assertEquals(listOf("my-app-1.2.3-linux-aarch64.tar.gz", "my-app-1.2.3-linux-amd64.tar.gz"), paths.map { it.fileName.toString() }.sorted())
        val entries = TarArchiveInputStream(GzipCompressorInputStream(dir.resolve("output/my-app-1.2.3-linux-amd64.tar.gz").inputStream())).use { tar ->
            generateSequence { tar.nextEntry }.associate { it.name to it.mode }
        }
        assertEquals(setOf("my-app/", "my-app/bin/", "my-app/bin/my-app", "my-app/my-app-1.2.3.jar"), entries.keys)
        assertEquals("755".toInt(8), entries.getValue("my-app/bin/my-app") and "777".toInt(8))
        assertEquals("644".toInt(8), entries.getValue("my-app/my-app-1.2.3.jar") and "777".toInt(8))
    }

    @Test
    fun `derived keys`() {
        val config = app("app.revision = 2")
        assertEquals("My App", config.getString("app.display-name"))
        assertEquals("com.example.downloads.my-app", config.getString("app.rdns-name"))
        assertEquals("1.2.3.2", config.getString("app.windows.manifests.version-quad"))
        assertEquals(listOf("linux.aarch64", "linux.amd64"), config.getStringList("app.machines"))
        assertEquals("1.2.3.0", app("").getString("app.windows.manifests.version-quad"))
        assertEquals("1.2.3.4", app("app.version = 1.2.3.4, app.revision = 5").getString("app.windows.manifests.version-quad"))
    }

    @Test
    fun `names and versions from the first input's file name`() {
        assertEquals("my-app" to "2.0-beta", app("", "build/my_app-2.0-beta.jar").let { it.getString("app.fsname") to it.getString("app.version") })
        assertEquals("foo" to "10.1", app("", "https://example.com/x/Foo_10.1.zip").let { it.getString("app.fsname") to it.getString("app.version") })
        assertEquals("given", app("app.fsname = given").getString("app.fsname"))
    }

    @Test
    fun `derivation chains`() {
        val config = app("app.vendor = Big Corp, app.vcs-url = \"https://github.com/big/app.git\"", site = "")
        assertEquals("big-corp-my-app", config.getString("app.long-fsname"))
        assertEquals("big-corp/my-app", config.getString("app.long-fsname-dir"))
        assertEquals("Big Corp My App", config.getString("app.display-name"))
        assertEquals("github.com", config.getString("app.site.host"))
        assertEquals("com.github.my-app", config.getString("app.rdns-name"))
    }

    @Test
    fun `user errors`() {
        assertThrows<UserError> { load("app { linux.inputs = [ x ], site.base-url = \"https://a.example/\" }") }
        val noVersion = assertThrows<UserError> { app("", "build/app.jar") }
        assertTrue("version" in noVersion.message!!)
        val unknown = assertThrows<UserError> { load(LINUX_APP, "build/my-app-1.2.3.jar" to "jar", "bin/my-app" to "").make("no-such-thing") }
        assertEquals("Unknown task: no-such-thing", unknown.message)
    }

    @Test
    fun `compatibility level 6 layers the legacy defaults`() {
        val config = app("compatibility-level = 6")
        assertEquals("/usr/bin/my-app -> /usr/lib/my-app/bin/my-app", config.getStringList("app.linux.symlinks").first())
        assertEquals(listOf("icon-*.png"), config.getStringList("app.icons"))
        assertTrue(!app("").hasPath("app.linux.symlinks"))
    }

    @Test
    fun `an unchanged tree comes from the cache, a changed one is rebuilt`() {
        val dir = project(LINUX_APP, "build/my-app-1.2.3.jar" to "jar", "bin/my-app" to "")
        fun cached() = ConveyorBuild.load(dir.resolve("app.conf")).make("linux-tarball").let { Files.list(dir.resolve(".cache")).use { it.count() } }
        val first = cached()
        assertEquals(first, cached())
        Files.writeString(dir.resolve("bin/my-app"), "changed")
        assertTrue(cached() > first)
    }
}
