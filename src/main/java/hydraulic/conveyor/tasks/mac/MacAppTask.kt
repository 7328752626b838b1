/*
 * Builds one Mac machine's .app bundle tree. Inputs are imported under Contents/MacOS; build()
 * then writes Info.plist and signs the contents of each jar found in the tree. The plist keys and
 * the signer are fixed at construction, and both feed the cache key, so a change to either
 * rebuilds the bundle. NotarizedMacAppTask reads bundleName and signer from this task.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigValueFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.mac.plistXML
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.InputDefinition
import hydraulic.shell.Shell
import java.nio.file.Files
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText

/** The app bundle of one Mac machine: `<display name>.app` with its Info.plist and the inputs under Contents/MacOS. */
@MacMachineScope
class MacAppTask(build: ConveyorBuild, private val appConfig: AppConfig, private val machine: Machine, keys: MacKeys) :
    AbstractLayoutTreeTask(build, 1) {
    /**
     * NotarizedMacAppTask uses this name to find the bundle inside this task's result.
     */
    val bundleName = "${appConfig.displayName}.app"

    /** Info.plist's keys: app.mac.info-plist with the update feed and its public key. */
    private val infoPlist = appConfig.mac!!.infoPlist
        .withValue("SUFeedURL", ConfigValueFactory.fromAnyRef(appConfig.site.appcastURL(machine.cpu).toString()))
        .withValue("SUPublicEDKey", ConfigValueFactory.fromAnyRef(keys.sparklePublicKeyAsString))

    /**
     * Shared with NotarizedMacAppTask, which signs the whole bundle with it after this task has
     * signed the jar contents.
     */
    val signer = MacSigner(appConfig, keys, infoPlist)

    override fun calculateImports() = importFromInputDefinitions(appConfig.inputsFor(machine).map {
        // A null target puts the input straight into Contents/MacOS. For example, target "lib" for
        // display name "X" gives "X.app/Contents/MacOS/lib".
        InputDefinition(it.from, "$bundleName/Contents/MacOS/${it.to ?: ""}")
    })

    /**
     * Holds the machine, the rendered plist, the signer summary and the base key, one per line.
     */
    override fun getCacheKey() = "$machine\n${plistXML(infoPlist.root())}\n${signer.summarize()}\n${super.getCacheKey()}"

    override fun build(shell: Shell) {
        super.build(shell)
        // Written after super.build(), so the bundle folders laid out from the inputs already
        // exist.
        shell.dir().resolve("$bundleName/Contents/Info.plist").writeText(plistXML(infoPlist.root()))
        // The jar list is collected inside use, so the walk is closed before any jar is signed.
        Files.walk(shell.dir()).use { paths -> paths.filter { it.isRegularFile() && it.extension == "jar" }.toList() }
            .forEach { signer.signJarContents(it, shell.progressTracker) }
    }
}
