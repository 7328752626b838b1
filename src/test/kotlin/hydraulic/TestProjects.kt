/*
 * Shared helpers for the tests. project() writes a temporary project folder and load() builds a
 * ConveyorBuild from it. LINUX_APP holds a ready Linux config, and stderrOf() captures what code
 * prints to standard error.
 */
package hydraulic

import hydraulic.conveyor.app.ConveyorBuild
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

/** A temporary project folder with an app.conf and the given files. */
fun project(conf: String, vararg files: Pair<String, Any>): Path {
    val dir = Files.createTempDirectory("project")
    dir.resolve("app.conf").writeText(conf)
    for ((name, content) in files) {
        // Parent folders are created so names such as "mac/x" work.
        val file = dir.resolve(name).also { it.parent.createDirectories() }
        // ByteArray content is written raw; anything else is written as the text of its
        // toString().
        if (content is ByteArray) file.writeBytes(content) else file.writeText(content.toString())
    }
    return dir
}

fun load(conf: String, vararg files: Pair<String, Any>): ConveyorBuild =
    ConveyorBuild.load(project(conf, *files).resolve("app.conf"))

const val LINUX_APP = """app { inputs = [ "build/my-app-1.2.3.jar" ], linux.inputs = [ "bin/my-app -> bin/my-app" ], site.base-url = "https://downloads.example.com/my-app/" }"""

/** What [block] prints to standard error. */
fun stderrOf(block: () -> Unit): String {
    val err = ByteArrayOutputStream()
    val saved = System.err
    // Autoflush is on so everything printed is in the buffer before it is read.
    System.setErr(PrintStream(err, true))
    // System.err is restored even if block throws, and the exception then propagates.
    try { block() } finally { System.setErr(saved) }
    return err.toString()
}
