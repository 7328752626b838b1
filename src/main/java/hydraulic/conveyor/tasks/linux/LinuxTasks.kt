package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

/** The app tree of one Linux machine, from the app's and the JVM section's inputs. */
@LinuxMachineScope
class LinuxAppTask(build: ConveyorBuild, private val appConfig: AppConfig, private val machine: Machine) :
    AbstractLayoutTreeTask(build, 1) {
    override fun calculateImports() = importFromInputDefinitions(appConfig.inputsFor(machine))

    override fun getCacheKey() = "$machine\n${super.getCacheKey()}"
}

/** The app tree inside one top-level folder named after the fsname. */
@LinuxMachineScope
class LinuxTarballContentsTask(build: ConveyorBuild, private val appConfig: AppConfig, private val app: LinuxAppTask) :
    CachedTreeTask(build, 1) {
    override fun getCacheKey() = appConfig.fsname

    override fun build(shell: Shell) = shell.cp(app.result, appConfig.fsname)
}
