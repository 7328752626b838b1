/*
 * Command-line entry point: it takes an optional "-f FILE" (app.conf in the working directory by
 * default) followed by "make TASK", loads that config and prints each output path of the build.
 * User errors and config errors print their message and exit with status 1.
 */
package hydraulic.conveyor.app

import com.typesafe.config.ConfigException
import dev.hydraulic.types.machines.Machine
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.system.exitProcess

object Conveyor {
    val supportedMachines: List<Machine> = listOf(
        "windows.amd64", "windows.aarch64", "mac.amd64", "mac.aarch64", "linux.amd64", "linux.aarch64"
    ).map(Machine::parse)

    private const val USAGE = "Usage: java -jar packager.jar [-f FILE] make TASK"

    /** `[-f FILE] make TASK`: builds the task for each machine it applies to and copies its results to output/. */
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            val rest = args.toMutableList()
            var file = Path.of("app.conf")
            if (rest.firstOrNull() == "-f" && rest.size > 1) {
                file = Path.of(rest[1])
                // Dropping the two option words leaves the command, e.g. ["-f", "my.conf", "make",
                // "site"] becomes ["make", "site"].
                rest.subList(0, 2).clear()
            }
            if (rest.size != 2 || rest[0] != "make") throw UserError(USAGE)
            val build = ConveyorBuild.load(file.toAbsolutePath())
            for (path in build.make(rest[1])) println(path)
        } catch (e: UserError) {
            System.err.println(e.message)
            exitProcess(1)
        } catch (e: ConfigException) {
            System.err.println(e.message)
            exitProcess(1)
        }
    }
}
