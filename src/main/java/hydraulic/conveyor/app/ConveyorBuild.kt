/*
 * Loads the app config and drives a build. make maps a task name to a task class and picks the
 * machines its scope annotation admits. It gets each task from objectForMachine, which builds
 * objects through their constructors and caches them per class and machine. run executes a task
 * after its dependencies, once per instance, and make then copies each result into output/.
 */
package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigResolveOptions
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigEnhancer
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import jakarta.inject.Inject
import java.lang.reflect.InvocationTargetException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.IdentityHashMap
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/** One build of the config at [originDirectory]: creates the tasks and runs them with their dependencies. */
class ConveyorBuild(val originDirectory: Path, val config: Config) {
    /**
     * Read at construction, so a config without an app section fails here with
     * ConfigException.Missing.
     */
    val appConfig = AppConfig(config.getConfig("app"), originDirectory)
    val cacheDirectory: Path = originDirectory.resolve(".cache")
    private val objects = HashMap<Pair<Class<*>, Machine?>, Any>()
    /**
     * Compared by reference, so a task counts as done only for the instance that ran;
     * objectForMachine keeps that instance unique per class and machine.
     */
    private val done = IdentityHashMap<BuildTask, Unit>()

    inline fun <reified T : Any> objectForMachine(machine: Machine?): T = objectForMachine(T::class.java, machine)

    /** The instance of [cls] for [machine] (one per build for build-wide scopes), made through its constructor. */
    fun <T : Any> objectForMachine(cls: Class<T>, machine: Machine?): T {
        val perBuild = BUILD_SCOPES.any { cls.isAnnotationPresent(it) }
        // Build-wide classes leave the machine out of the key: a WindowsOsScope class requested
        // for windows.amd64 and then for windows.aarch64 gives one shared instance.
        val key = cls to machine.takeUnless { perBuild }
        objects[key]?.let { return cls.cast(it) }
        // An @Inject constructor wins; otherwise the class must have exactly one non-synthetic
        // constructor, or single throws.
        val constructor = cls.constructors.singleOrNull { it.isAnnotationPresent(Inject::class.java) }
            ?: cls.constructors.filter { !it.isSynthetic }.single()
        // Each parameter is supplied for the same machine, and types supply does not know are
        // built recursively through objectForMachine.
        val args = constructor.parameterTypes.map { supply(it, machine) }
        val instance = try {
            constructor.newInstance(*args.toTypedArray())
        } catch (e: InvocationTargetException) {
            // Unwrapping lets a constructor's own UserError reach main instead of a reflection
            // wrapper.
            throw e.targetException
        }
        return cls.cast(instance).also { objects[key] = it }
    }

    private fun supply(type: Class<*>, machine: Machine?): Any = when (type) {
        ConveyorBuild::class.java -> this
        Machine::class.java -> machine ?: error("No machine to supply")
        CPUArchitecture::class.java -> (machine ?: error("No machine to supply")).cpu
        AppConfig::class.java -> appConfig
        SiteConfig::class.java -> appConfig.site
        // Built anew on each request with the machine's CPU, but only when app.machines includes a
        // Windows machine.
        WindowsConfig::class.java -> appConfig.windows?.let { WindowsConfig(appConfig.obj, originDirectory, machine?.cpu) }
            ?: throw UserError("Add Windows machines to app.machines (e.g. with app.windows.inputs) for this task.")
        else -> objectForMachine(type, machine)
    }

    /** Runs [task] after its dependencies, each task once. */
    fun run(task: BuildTask) {
        if (done.containsKey(task)) return
        // Checked before its dependencies run, so an unavailable task stops the build before any
        // of them is built.
        task.getTaskUnavailability()?.let { throw UserError("${task.description(null)}: ${it.message}") }
        task.getTaskDependencies().tasks.forEach { run(it) }
        // Cached tree tasks build into the cache directory themselves; other tasks get a fresh
        // temporary directory under it, handed to a Shell and deleted even when the build throws.
        if (task is CachedTreeTask) {
            task.buildCached(cacheDirectory)
        } else {
            val tmp = Files.createTempDirectory(cacheDirectory.createDirectories(), "tmp-")
            try {
                Shell(tmp).use { task.build(it) }
            } finally {
                @OptIn(ExperimentalPathApi::class)
                tmp.deleteRecursively()
            }
        }
        // Marked only after a successful build, so a failed task is attempted again if run is
        // called for it once more.
        done[task] = Unit
    }

    /** Runs the task named in kebab case for each machine its scope admits and copies its result files to output/. */
    fun make(taskName: String): List<Path> {
        // Dashes are dropped and the class name matched case-insensitively, e.g. "copy-site" finds
        // a class named CopySiteTask.
        val cls = taskClassNamed(taskName.replace("-", "") + "Task")?.takeIf { BuildTask::class.java.isAssignableFrom(it) }
        val machines = appConfig.machines
        val targets: List<Machine?> = when {
            cls == null -> throw UserError("Unknown task: $taskName")
            // The first matching annotation decides the machines; build-wide scopes run once with
            // a null machine.
            cls.isAnnotationPresent(MachineScope::class.java) -> machines
            cls.isAnnotationPresent(WindowsMachineScope::class.java) -> machines.filter { it.isWindows }
            cls.isAnnotationPresent(MacMachineScope::class.java) -> machines.filter { it.isMac }
            cls.isAnnotationPresent(LinuxMachineScope::class.java) -> machines.filter { it.isLinux }
            BUILD_SCOPES.any { cls.isAnnotationPresent(it) } -> listOf(null)
            else -> throw UserError("Unknown task: $taskName")
        }
        UserError.verify(targets.isNotEmpty(), "Task $taskName applies to none of the machines in app.machines ($machines).")
        val output = originDirectory.resolve("output").createDirectories()
        // Tasks with neither a Gettable path nor a Path result produce no entry.
        return targets.mapNotNull { machine ->
            val task = objectForMachine(cls, machine) as BuildTask
            run(task)
            ((task as? Gettable)?.pathToGet ?: (task as? BuildTaskWithResult<*>)?.result as? Path)?.let { path ->
                val dest = output.resolve(if (path.isDirectory()) listOfNotNull(taskName, machine).joinToString("-") else path.name)
                @OptIn(ExperimentalPathApi::class)
                if (dest.exists()) dest.deleteRecursively()
                Shell(output).cp(path, dest)
                dest
            }
        }
    }

    companion object {
        /** The scopes whose classes have one instance per build. */
        private val BUILD_SCOPES = listOf(BaseScope::class.java, SiteScope::class.java, WindowsOsScope::class.java)

        /** The class in hydraulic.conveyor.tasks or a package below it whose simple name is [name], ignoring case. */
        private fun taskClassNamed(name: String): Class<*>? {
            val location = Path.of(Conveyor::class.java.protectionDomain.codeSource.location.toURI())
            // A jar is opened as a zip file system and closed again by use; a classes directory is
            // walked as it is.
            val fileSystem = if (location.isDirectory()) null else FileSystems.newFileSystem(location)
            return fileSystem.use {
                val root = fileSystem?.getPath("/") ?: location
                // Depth 2 covers the tasks package and its direct subpackages; the names are
                // collected into a list before the file system closes.
                Files.walk(root.resolve("hydraulic/conveyor/tasks"), 2).use { paths ->
                    paths.map { root.relativize(it).toString() }.toList().firstOrNull { it.substringAfterLast('/').equals("$name.class", ignoreCase = true) }
                }
            }?.let { Class.forName(it.removeSuffix(".class").replace('/', '.')) }
        }

        /**
         * Loads [file]: the user's config falls back to the enhancer's defaults, the keys it derives sit between the
         * two, and the result is resolved.
         */
        fun load(file: Path): ConveyorBuild {
            if (!file.exists()) throw UserError("No config file at $file.")
            val user = ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(false))
            val level = if (user.hasPath("compatibility-level")) user.getInt("compatibility-level") else 7
            val enhancer = AppConfigEnhancer(user.origin(), level)
            val defaults = enhancer.enhancedDefaults(ConfigFactory.parseResources(Conveyor::class.java, "/defaults.conf"))
            // The enhancer sees the user settings over the defaults, narrowed to the app section
            // and resolved leniently, since keys still to be derived may be referenced.
            enhancer.config = user.withFallback(defaults).resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true)).getConfig("app")
            enhancer.calculateDefaults()
            // Each derived entry becomes a line such as app.k = v, whose value is already HOCON
            // text.
            val derived = ConfigFactory.parseString(enhancer.additionalKeys.entries.joinToString("\n") { (k, v) -> "app.$k = $v" })
            // Precedence runs user, then derived, then defaults, so a derived key only matters
            // where the user left it unset; the config file's directory becomes the origin
            // directory.
            return ConveyorBuild(file.parent, user.withFallback(derived).withFallback(defaults).resolve())
        }
    }
}
