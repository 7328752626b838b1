package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigValueType
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.factory.config.InputDefinition

/**
 * An icons key: a list of inputs, or an object with optional `inputs`, `label` and `gradient`. Without inputs an
 * icon is generated from the label (by default the display name).
 */
class IconDefinition(val inputs: List<InputDefinition>?, val generationOptions: GenerationOptions) {
    class GenerationOptions(val label: String, val gradient: String?)

    override fun toString() = "Icon inputs: $inputs, label: ${generationOptions.label}, gradient: ${generationOptions.gradient}"

    companion object {
        fun fromConfig(path: String, appConfig: AppConfig): IconDefinition {
            val config = appConfig.obj
            if (config.hasPath(path) && config.getValue(path).valueType() == ConfigValueType.LIST)
                return IconDefinition(InputDefinition.fromConfig(path, config), GenerationOptions(appConfig.displayName, null))
            val section = if (config.hasPath(path)) config.getConfig(path) else null
            fun opt(key: String) = section?.takeIf { it.hasPath(key) }?.getString(key)
            return IconDefinition(
                section?.takeIf { it.hasPath("inputs") }?.let { InputDefinition.fromConfig("inputs", it) },
                GenerationOptions(opt("label") ?: appConfig.displayName, opt("gradient"))
            )
        }
    }
}

/** The icon styles of the icon tasks, each with the shape its generated icons take. */
enum class IconStyle(val option: IconGenApplication.Shape) {
    WINDOWS(IconGenApplication.Shape.SQUARE)
}
