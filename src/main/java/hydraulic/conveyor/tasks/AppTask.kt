/*
 * Gives one result path for an unpackaged app by delegating to the Linux, macOS or Windows app
 * task chosen from machine.os. The chosen task becomes a dependency, its Gettable path is exposed
 * as this task's result, and build does no work.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path
import java.util.ResourceBundle

/**
 * Dispatching task to make it easy to switch between OS specific [LinuxAppTask], [MacAppTask] & [WindowsAppTask].
 */
@MachineScope
class AppTask(val machine: Machine, private val conveyorBuild: ConveyorBuild) :
    BuildTaskWithResult<Path> {
    override fun description(translations: ResourceBundle?) = "Unpackaged app for $machine"

    /**
     * These are custom getters, so each access asks conveyorBuild.objectForMachine again rather
     * than storing the task.
     */
    private val linux get() = conveyorBuild.objectForMachine<LinuxAppTask>(machine)
    private val mac get() = conveyorBuild.objectForMachine<MacAppTask>(machine)
    private val windows get() = conveyorBuild.objectForMachine<WindowsAppTask>(machine)

    /**
     * Any OS other than the three listed ends in unreachable, with the OS named in the message.
     */
    private val selectedDependency: BuildTask get() = when (machine.os) {
        OperatingSystems.Linux -> linux
        OperatingSystems.macOS -> mac
        OperatingSystems.Windows -> windows
        else -> unreachable("Unsupported OS: ${machine.os}")
    }

    override fun getTaskDependencies(): TaskDependencies {
        // Only the task for this machine's OS is added to the inherited dependencies, so the other
        // two are not pulled in.
        return super<BuildTaskWithResult>.getTaskDependencies().plus(selectedDependency)
    }

    /**
     * The selected task must implement Gettable, or this cast throws ClassCastException.
     */
    override val result: Path get() = (selectedDependency as Gettable).pathToGet
    override fun build(shell: Shell) {
        // Do nothing. We just spread the output via the Gettable abstraction.
    }
}
