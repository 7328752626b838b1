/*
 * Small path helpers: checks that throw IllegalStateException for a path that is not a directory
 * or not a file, copying a classpath resource over a destination, and reading a whole file into a
 * heap buffer.
 */
package hydraulic.kotlin.utils

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

fun assertIsDirectory(path: Path): Path = path.also { check(it.isDirectory()) { "$it is not a directory" } }

fun Path.assertIsFile(): Path = also { check(it.isRegularFile()) { "$it is not a file" } }

fun copyResourceTo(cls: Class<*>, name: String, dest: Path) {
    val stream = cls.getResourceAsStream(name) ?: throw IllegalStateException("Missing resource $name")
    stream.use { Files.copy(it, dest, StandardCopyOption.REPLACE_EXISTING) }
}

fun Path.readToByteBuffer(): ByteBuffer = FileChannel.open(this).use { it.readToByteBuffer() }

/** The whole file from offset 0, with position 0 and limit the file's size. */
fun FileChannel.readToByteBuffer(): ByteBuffer {
    val buffer = ByteBuffer.allocate(size().toInt())
    // Positional reads loop until the buffer is full or the end of the file is reached, leaving
    // the channel's own position untouched.
    while (buffer.hasRemaining() && read(buffer, buffer.position().toLong()) >= 0) Unit
    return buffer.flip()
}
