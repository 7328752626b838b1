/*
 * Packs the Linux tarball contents into a tar.gz archive through ArchiveTask, with the file named
 * by zipName from the app config and the target machine.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask
import hydraulic.factory.tasks.std.ArchiveTask

@LinuxMachineScope
class LinuxTarballTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    contents: LinuxTarballContentsTask,
    machine: Machine
) : ArchiveTask<LinuxTarballContentsTask>(
    build,
    contents,
    zipName(appConfig, machine, "tar.gz")
)
