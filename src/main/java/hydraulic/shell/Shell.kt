package hydraulic.shell

import hydraulic.types.progress.Progress
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory

/** File operations relative to a working directory. */
class Shell(private val dir: Path) : Closeable {
    var progressTracker: Progress.Consumer = Progress.log
        private set

    fun dir(): Path = dir

    fun trackProgressWith(consumer: Progress.Consumer) {
        progressTracker = consumer
    }

    fun div(dir: Path, name: String): Path = dir.resolve(name)

    /** Resolves [other] by name, so that it may come from another file system (such as a zip). */
    operator fun Path.div(other: Path): Path = resolve(other.toString())

    fun cp(from: Path, to: String) = cp(from, dir.resolve(to))

    /** Copies a file to [to], or a directory's contents into [to], keeping file attributes. */
    fun cp(from: Path, to: Path) {
        if (!from.isDirectory()) {
            to.parent?.createDirectories()
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            return
        }
        Files.walk(from).use { paths ->
            for (path in paths) {
                val target = to.resolve(from.relativize(path).toString())
                if (path.isDirectory()) target.createDirectories() else cp(path, target)
            }
        }
    }

    override fun close() = Unit

    companion object {
        fun at(path: String): Shell = at(Path.of(path))
        fun at(path: Path): Shell = Shell(path.toAbsolutePath().createDirectories())
    }
}
