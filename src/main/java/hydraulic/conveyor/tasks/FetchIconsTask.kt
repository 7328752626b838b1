package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask

// Imports only the files selected by the icon definition, so the icons directory is cached separately from the
// rest of the project.
internal class FetchIconsTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    configSection: String
) : AbstractLayoutTreeTask(build, 1) {
    val iconDefinition = IconDefinition.fromConfig("$configSection.icons", appConfig)

    override fun calculateImports() {
        // No icon files is allowed. The render task then generates a fallback icon.
        zeroImportsAreAnError = false
        iconDefinition.inputs?.let {
            importFromInputDefinitions(it)
        }
    }

    override fun getCacheKey(): String {
        val superKey = super.getCacheKey()
        // Changing the icon definition invalidates the cache even when the imported files are
        // unchanged.
        return "$superKey\n${iconDefinition}"
    }

    override fun summarize(): String {
        val superSummary = super.summarize()
        return "$superSummary\n${iconDefinition}"
    }
}
