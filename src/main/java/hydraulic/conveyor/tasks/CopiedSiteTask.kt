/*
 * Copies the finished site directory into the location set in app.site.copy-to, and reports the
 * task as disabled by configuration when that setting is absent.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.shell.Shell

@SiteScope
class CopiedSiteTask(
    val site: SiteTask,
    private val config: SiteConfig
) : BuildTask {

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        return super.getTaskUnavailability() ?: BuildTask.DisabledByConfiguration("app.site.copy-to", "Please provide a destination to copy to in app.site.copy-to").takeIf {
            config.copyTo == null
        }
    }

    override fun build(shell: Shell) {
        // The !! holds because getTaskUnavailability disables the task whenever copyTo is null.
        val installTo = config.copyTo!!

        Shell.at(installTo).use {
            it.trackProgressWith(shell.progressTracker)
            it.cp(assertIsDirectory(site.result), ".")
        }
    }
}
