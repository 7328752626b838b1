/*
 * Packs another task's result directory into one archive inside this task's cached tree: a .zip
 * name makes a zip, any other name a gzip tar with POSIX long names. Entries go in sorted order,
 * with paths relative to the root.
 */
package hydraulic.factory.tasks.std

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.outputStream

/** Packs the input's result directory into a .zip or .tar.gz named [fileName], keeping executable bits. */
abstract class ArchiveTask<T : BuildTaskWithResult<Path>>(build: ConveyorBuild, private val input: T, private val fileName: String) :
    CachedTreeTask(build, 1) {
    /**
     * The input's key joins through the dependency scan of fields, so only the name is added here.
     */
    override fun getCacheKey() = fileName

    /**
     * Points at the archive file, not the directory holding it.
     */
    override fun getPathToGet(): Path = super.getPathToGet().resolve(fileName)

    override fun build(shell: Shell) {
        val out = shell.dir().resolve(fileName).outputStream().buffered()
        val archive: ArchiveOutputStream<*> =
            if (fileName.endsWith(".zip")) ZipArchiveOutputStream(out)
            else TarArchiveOutputStream(GzipCompressorOutputStream(out)).apply { setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX) }
        archive.use {
            val root = input.result
            Files.walk(root).use { paths ->
                for (path in paths.sorted()) {
                    // The root would get an empty name.
                    if (path == root) continue
                    // Joining a Path's name elements with / gives the same entry names on every
                    // OS.
                    val name = root.relativize(path).joinToString("/") + if (path.isDirectory()) "/" else ""
                    val mode = if (path.isDirectory() || Files.isExecutable(path)) "755".toInt(8) else "644".toInt(8)
                    putEntry(archive, path, name, mode)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun putEntry(archive: ArchiveOutputStream<*>, path: Path, name: String, mode: Int) {
        if (archive is ZipArchiveOutputStream) {
            // Unix type bits join the permissions: octal 40000 for directories and 100000 for
            // files, so a plain file gets 100644.
            archive.putArchiveEntry(ZipArchiveEntry(path, name).apply { unixMode = mode or if (path.isDirectory()) "40000".toInt(8) else "100000".toInt(8) })
        } else {
            // The wildcard entry type needs this cast before a tar entry can be put.
            archive as ArchiveOutputStream<TarArchiveEntry>
            archive.putArchiveEntry(TarArchiveEntry(path, name).apply { this.mode = mode or if (path.isDirectory()) "40000".toInt(8) else "100000".toInt(8) })
        }
        // Directories carry no content.
        if (!path.isDirectory()) Files.copy(path, archive)
        archive.closeArchiveEntry()
    }
}
