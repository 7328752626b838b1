package hydraulic.conveyor.tasks.mac

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.NotaryService
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import kotlin.io.path.exists
import kotlin.io.path.writeBytes

/** The app bundle signed and, unless its certificate is self-signed, notarized with the ticket stapled in. */
@MacMachineScope
class NotarizedMacAppTask(build: ConveyorBuild, private val appConfig: AppConfig, private val app: MacAppTask) :
    CachedTreeTask(build, 1), Summarizable {
    override fun getCacheKey() = summarize()

    override fun summarize() = "Notarized ${app.bundleName}\n${app.signer.summarize()}"

    override fun build(shell: Shell) {
        shell.cp(app.result, shell.dir())
        val bundle = shell.dir().resolve(app.bundleName)
        app.signer.signBundle(bundle, shell.progressTracker)
        if (!app.signer.signingAvailable || !bundle.resolve("Contents/_CodeSignature").exists()) return
        if (appConfig.mac?.isSelfSigned == true) {
            PrintUtils.warnOnce("The Mac app is self-signed, so it is signed but not notarized.")
        } else {
            // Stapling keeps the ticket in the bundle, so that it can be checked offline.
            bundle.resolve("Contents/CodeResources").writeBytes(NotaryService.notarize(bundle))
        }
    }
}
