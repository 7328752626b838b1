/*
 * Produces a directory of icon files in one style from the files that a FetchIconsTask imported
 * for one config section. The build step takes one of three paths: it resamples raster images,
 * renders a single SVG to PNGs, or generates a placeholder from up to two label characters with an
 * optional gradient. Each path writes files with an icon prefix into the shell's working
 * directory, and resolved parses the cached result through Icon.loadFrom on first access.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tools.icon.BaseFlags
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.conveyor.tools.icon.ResampleCommand
import hydraulic.conveyor.tools.icon.Svg2PngCommand
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import org.tinylog.Supplier

import kotlin.io.path.listDirectoryEntries

import org.tinylog.Logger

abstract class AbstractRenderedIconsTask(
    build: ConveyorBuild,
    private val style: IconStyle,
    appConfig: AppConfig,
    private val configSection: String
) : CachedTreeTask(build, 3) {
    /**
     * Its result directory is the only file input to build, and its iconDefinition supplies the
     * generation options and shows whether any inputs were configured.
     */
    private val fetchIconsTask = FetchIconsTask(build, appConfig, configSection)
    /**
     * Matching is case-insensitive because build lowercases each path before endsWith, so Logo.PNG
     * counts as raster.
     */
    private val supportedExtensions = arrayOf(".bmp", ".gif", ".png", ".tif", ".tiff")

    val resolved: List<Icon> by lazy {
        Icon.loadFrom(result)
    }

    /**
     * The key string names only the style, so the fetched icon files are not part of this string.
     */
    override fun getCacheKey(): String {
        return "Icon style: $style"
    }

    override fun build(shell: Shell) {
        // If there are any raster icons just resize them to the right format. If there is an SVG, render it; more
        // than one SVG is an error. Otherwise generate a default character icon.
        val files = fetchIconsTask.result.listDirectoryEntries()
        val rasterIcons = files.filter { file -> supportedExtensions.any { file.toString().lowercase().endsWith(it) } }

        // Raster files win even when SVGs are also present, and ResampleCommand receives the whole
        // fetched directory rather than the filtered list.
        if (rasterIcons.isNotEmpty()) {
            val cmd = ResampleCommand()
            cmd.imageSource = fetchIconsTask.result
            cmd.prefix = "${shell.dir()}/icon"
            cmd.parent = IconGenApplication()
            cmd.call()
            return
        }

        val svgs = files.filter { it.toString().lowercase().endsWith(".svg") }
        if (svgs.isNotEmpty()) {
            // Two or more SVGs stop the build with a UserError that lists every SVG's pathLabel.
            UserError.verify(svgs.size == 1, "Ambiguous icon definition. Please provide a single SVG, found [${svgs.joinToString { it.pathLabel }}]")
            Logger.info(Supplier { "Generating PNG icon files from SVG file." })
            val cmd = Svg2PngCommand()
            cmd.path = svgs.single()
            cmd.prefix = "${shell.dir()}/icon"
            cmd.call()
            // The source SVG is also kept beside the rendered PNGs as icon.svg.
            shell.cp(svgs.single(), shell.div(shell.dir(), "icon.svg"))
            return
        }

        // Fall back to a default placeholder icon.
        if (fetchIconsTask.iconDefinition.inputs != null) {
            // Warns only when inputs were configured yet matched no raster or SVG file; with no
            // inputs the fallback is silent.
            PrintUtils.warnOnce("Your app.$configSection.icons key did not select any icon files. Falling back to a generated icon.")
        }
        val generator = IconGenApplication()
        val genFlags = BaseFlags()
        genFlags.gradient = fetchIconsTask.iconDefinition.generationOptions.gradient
        // take(2) keeps at most two characters, so the label Hydra gives Hy, and a shorter label
        // is used whole.
        val chars = fetchIconsTask.iconDefinition.generationOptions.label.take(2)
        Logger.info(Supplier { "Generating default icon with character(s) '$chars' on a background with gradient ${genFlags.gradient ?: "<none>"}" })
        generator.generate(chars, shell.dir(), style.option, genFlags)
    }
}
