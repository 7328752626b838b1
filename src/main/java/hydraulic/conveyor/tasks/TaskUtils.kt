package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import java.nio.file.Path

/** The name of a machine's package, e.g. my-app-1.2.3-linux-amd64.tar.gz. */
fun zipName(appConfig: AppConfig, machine: Machine, ext: String = "zip") =
    "${appConfig.fsname}-${appConfig.version}-${machine.os.identifier}-${machine.cpu.identifier}.$ext"

val Path.pathLabel: String get() = fileName?.toString() ?: toString()

/** Marks a task that may need a signing key. */
interface CanRequireSigningKey

/** A zip of one Mac machine's app. */
interface MacZipTask {
    val appConfig: AppConfig
    val machine: Machine
}
