/*
 * Lays out one Windows machine's app tree through an inner layout task. When signing is on, that
 * task signs the .exe and .dll files, including those inside jars. result lazily reads the built
 * tree and lists every .exe as an entry point, marking at most one as the primary GUI entry point;
 * WindowsMSIXTask turns these into manifest launchers. The outer build() does nothing itself.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.win.SignJarContentsTask
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.WindowsSigner
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** The app tree of one Windows machine, its executables and libraries signed when app.windows.sign is set. */
@WindowsMachineScope
class WindowsAppTask(build: ConveyorBuild, private val appConfig: AppConfig, machine: Machine, keys: WindowsKeys, signer: WindowsSigner) :
    BuildTaskWithResult<WindowsAppTask.Result>, Gettable {
    /**
     * appPathInCache is the built tree's root. entryPoints follow sorted path order.
     */
    class Result(val appPathInCache: Path, val entryPoints: List<EntryPoint>)

    /** An executable of the app: its path relative to the tree, with backslashes. */
    class EntryPoint(val path: String, val primaryGUIEntryPoint: Boolean)

    /**
     * A missing windows section counts as unsigned.
     */
    private val sign = appConfig.windows?.sign == true

    private val tree = object : AbstractLayoutTreeTask(build, 1) {
        override fun calculateImports() = importFromInputDefinitions(appConfig.inputsFor(machine))

        // The certificate fingerprint enters the key only when signing, so changing certificates
        // rebuilds a signed tree but not an unsigned one.
        override fun getCacheKey() = "$machine, signed with: ${if (sign) keys.signingKey?.certificatesFingerprint else null}\n${super.getCacheKey()}"

        override fun build(shell: Shell) {
            super.build(shell)
            if (sign) signTree(shell, signer)
        }
    }

    private fun signTree(shell: Shell, signer: WindowsSigner) {
        for (file in files(shell.dir())) {
            // Extensions match case-insensitively, so "APP.EXE" is signed too. Files with any
            // other extension are left as they are.
            when (file.extension.lowercase()) {
                "exe", "dll" -> signer.sign(file)
                "jar" -> FileSystems.newFileSystem(file).use { jar ->
                    val inside = files(jar.getPath("/")).filter { it.extension.lowercase() in setOf("exe", "dll") }
                    // The .exe and .dll paths found inside the jar's zip file system go to
                    // SignJarContentsTask, which is invoked at once rather than scheduled.
                    SignJarContentsTask(ArrayList(inside), shell.progressTracker, file, shell, signer)()
                }
            }
        }
    }

    /**
     * Sorting gives a stable order, which fixes the order of entry points. use closes the walk
     * stream.
     */
    private fun files(root: Path): List<Path> = Files.walk(root).use { paths -> paths.filter { it.isRegularFile() }.sorted().toList() }

    override val result: Result by lazy {
        val root = tree.result
        val exes = files(root).filter { it.extension.lowercase() == "exe" }
        // The exe named after fsname, at any depth, is primary; otherwise, only a lone exe is. For
        // fsname "app", bin\app.exe and bin\helper.exe make app.exe primary. With several exes and
        // none so named, none is primary.
        val primary = exes.firstOrNull { it.name == "${appConfig.fsname}.exe" } ?: exes.singleOrNull()
        // Example: root/bin/app.exe becomes "bin\app.exe".
        Result(root, exes.map { EntryPoint(root.relativize(it).joinToString("\\"), it == primary) })
    }

    override fun getPathToGet(): Path = tree.result

    /**
     * The inner tree task does the work; result and getPathToGet read its output.
     */
    override fun build(shell: Shell) = Unit
}
