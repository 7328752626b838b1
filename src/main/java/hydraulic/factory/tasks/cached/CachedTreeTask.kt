package hydraulic.factory.tasks.cached

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.cryptography.HashShortcuts
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists

/**
 * A task that builds a directory tree into the build's cache. The directory is named from a hash of the class, the
 * version, [getCacheKey] and the dependencies' keys, so an unchanged task reuses its earlier output.
 */
abstract class CachedTreeTask(protected val conveyorBuild: ConveyorBuild, private val version: Int) :
    BuildTaskWithResult<Path>, Gettable {
    private var outputDirectory: Path? = null

    open fun getCacheKey(): String = ""

    /** Computed once the dependencies are built, since a key may read their results. */
    val cacheHash: String by lazy {
        val dependencyKeys = getTaskDependencies().tasks.joinToString("\n") { keyOf(it) }
        HashShortcuts.sha256Hex("${javaClass.name}\n$version\n${getCacheKey()}\n$dependencyKeys".toByteArray())
    }

    override fun getPathToGet(): Path = outputDirectory ?: error("${javaClass.simpleName} has not been built yet")

    override val result: Path get() = pathToGet

    /** Points this task at its cached output, building it first when there is none. */
    fun buildCached(cacheDirectory: Path) {
        val dir = cacheDirectory.resolve("${javaClass.simpleName}-$cacheHash")
        if (!dir.exists()) {
            val tmp = Files.createTempDirectory(cacheDirectory.createDirectories(), "tmp-")
            try {
                Shell(tmp).use { build(it) }
                Files.move(tmp, dir, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                @OptIn(ExperimentalPathApi::class)
                if (tmp.exists()) tmp.deleteRecursively()
            }
        }
        outputDirectory = dir
    }

    private fun keyOf(task: BuildTask): String =
        if (task is CachedTreeTask) task.cacheHash else task.javaClass.name + task.getTaskDependencies().tasks.joinToString { keyOf(it) }
}
