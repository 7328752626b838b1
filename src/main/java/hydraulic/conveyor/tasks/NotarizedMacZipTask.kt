/*
 * Archives the notarized Mac app through ArchiveTask under a name from zipName, and exposes
 * appConfig and machine as the overrides that MacZipTask declares.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask
import hydraulic.factory.tasks.std.ArchiveTask

@MacMachineScope
class NotarizedMacZipTask(
    build: ConveyorBuild,
    input: NotarizedMacAppTask,
    override val appConfig: AppConfig,
    override val machine: Machine
) : ArchiveTask<NotarizedMacAppTask>(build, input, zipName(appConfig, machine)),
    MacZipTask
