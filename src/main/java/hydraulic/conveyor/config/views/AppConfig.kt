package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.factory.config.InputDefinition
import java.nio.file.Path

/** The app section of the loaded config; [originDirectory] is where the config file lies. */
class AppConfig(val obj: Config, val originDirectory: Path) {
    val fsname by obj.req<String>()
    val version by obj.req<String>()
    val revision by obj.req<Int>()
    val displayName by obj.req<String>()
    val urlSchemes by obj.req<List<String>>()
    val machines: List<Machine> get() = obj.getStringList("machines").map(Machine::parse)

    /** The root key that per-OS signing keys are derived from. */
    val signingKey by obj.opt<String>()
    val passphrase by obj.opt<String>()
    val site = SiteConfig(obj.getConfig("site"))
    val windows: WindowsConfig? = if (machines.any { it.isWindows }) WindowsConfig(obj, originDirectory) else null
    val mac: MacConfig? = if (machines.any { it.isMac }) MacConfig(obj, originDirectory) else null

    /** The inputs of the app and of its JVM section for [machine]. */
    fun inputsFor(machine: Machine): List<InputDefinition> = inputsFor(obj, machine, obj.origin()).orEmpty() +
            (if (obj.hasPath("jvm")) inputsFor(obj.getConfig("jvm"), machine, obj.origin()).orEmpty() else listOf())
}

/** A section's inputs plus those of the machine's OS and of its CPU, or null when the section has none of these keys. */
@Suppress("UNUSED_PARAMETER")
fun inputsFor(config: Config, machine: Machine, origin: ConfigOrigin): List<InputDefinition>? {
    val os = machine.os.identifier
    val keys = listOf("inputs", "$os.inputs", "$os.${machine.cpu.identifier}.inputs").filter { config.hasPath(it) }
    return if (keys.isEmpty()) null else keys.flatMap { InputDefinition.fromConfig(it, config) }
}
