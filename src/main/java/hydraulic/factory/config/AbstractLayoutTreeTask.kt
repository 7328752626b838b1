/*
 * Lays out a cached directory tree from input files and URLs. Subclasses fill the import map in
 * calculateImports, typically through importFromInputDefinitions, and the map is computed once, on
 * first use by the cache key, build or summary. The key hashes each local file's relative path,
 * executable flag and content, so edited inputs rebuild the tree.
 */
package hydraulic.factory.config

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.cryptography.HashShortcuts
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.toPath

/** A tree laid out from input files: subclasses name them in [calculateImports]. */
abstract class AbstractLayoutTreeTask(build: ConveyorBuild, version: Int) : CachedTreeTask(build, version), Summarizable {
    /** Where each source goes, relative to the tree's root. */
    private val imports = LinkedHashMap<URI, String>()
    /**
     * Set this false before first use to allow an empty tree.
     */
    var zeroImportsAreAnError = true
    private var calculated = false

    abstract fun calculateImports()

    private fun calculatedImports(): Map<URI, String> {
        if (!calculated) {
            calculated = true
            calculateImports()
            // An anonymous subclass has an empty simple name, so its enclosing class names it
            // instead.
            if (zeroImportsAreAnError && imports.isEmpty()) throw UserError("No input files were found for ${javaClass.simpleName.ifEmpty { javaClass.enclosingClass.simpleName }}.")
        }
        return imports
    }

    fun importFromInputDefinitions(inputs: List<InputDefinition>) {
        for (input in inputs) {
            val urls = input.expandToURLs(conveyorBuild.originDirectory)
            if (urls.isEmpty() && !input.isGlob) throw UserError("Input $input matched no files.")
            for (url in urls) {
                val name = url.path.trimEnd('/').substringAfterLast('/')
                val file = if (url.scheme == "file") url.toPath() else null
                if (file != null && !Files.exists(file)) throw UserError("Input file $file does not exist.")
                // A directory's contents merge into to, or into the root when to is null.
                // Otherwise, no to keeps the name; a glob, or a to ending in /, puts the file
                // inside it ("lib/" and a.jar give "lib/a.jar"); else to is the exact path.
                imports[url] = when {
                    file != null && file.isDirectory() -> input.to ?: ""
                    input.to == null -> name
                    input.isGlob || input.to.endsWith("/") -> input.to.trimEnd('/') + "/" + name
                    else -> input.to
                }
            }
        }
    }

    override fun getCacheKey(): String = calculatedImports().entries.joinToString("\n") { (url, to) ->
        val file = if (url.scheme == "file") url.toPath() else null
        // Remote URLs contribute only their URL and destination.
        val content = if (file == null) "" else Files.walk(file).use { paths ->
            paths.sorted().filter { !it.isDirectory() }.map { "${file.relativize(it)} ${it.toFile().canExecute()} ${HashShortcuts.sha256Hex(Files.readAllBytes(it))}" }.toList()
        }.toString()
        "$url -> $to $content"
    }

    override fun build(shell: Shell) {
        for ((url, to) in calculatedImports()) {
            val dest = shell.dir().resolve(to)
            if (url.scheme == "file") shell.cp(url.toPath(), dest)
            else url.toURL().openStream().use { dest.parent.createDirectories(); Files.copy(it, dest) }
        }
    }

    /**
     * The root, an empty destination, shows as ".".
     */
    override fun summarize(): String = calculatedImports().entries.joinToString("\n") { (url, to) -> "$url -> ${to.ifEmpty { "." }}" }
}
