/*
 * Checks the live download site before a release so that publishing it doesn't break updates for
 * users who already installed the app. The check is skipped when the site host is localhost or
 * 127.0.0.1. For other hosts it flags an MSIX file that already exists under the same name, and an
 * existing app installer file whose MainPackage Publisher differs from the current package
 * identity. Every finding goes through siteCheckFailure, where the consistency-checks setting
 * decides whether the build fails, warns or ignores it.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import java.net.ConnectException
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

@WindowsMachineScope
class WindowsSiteCheckTask(
    private val config: AppConfig,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val windowsMSIXTask: WindowsMSIXTask,
): BuildTask, Summarizable {

    override fun build(shell: Shell) {
        val siteURL = config.site.baseURL
        try {
            // Only sites on other hosts are checked.
            if (siteURL.host !in arrayOf("localhost", "127.0.0.1")) {
                val msixURL = config.site.packagesDirectoryURL(windowsMSIXTask.fileName)
                // Replacing an already published MSIX under the same versioned name is reported as
                // a failure.
                if (HTTP.exists(msixURL)) {
                    siteCheckFailure( "Overwriting an existing MSIX file, users can have problems with updates. Please see the download sites section of the docs for details.")
                }
                val appInstallerURL = appInstallerFileURL(config)
                if (HTTP.exists(appInstallerURL)) {
                    // Parses the published app installer file as XML and reads the Publisher
                    // attribute of its MainPackage element.
                    val existingPublisher = Jsoup.parse(HTTP.requestAsString(appInstallerURL), Parser.xmlParser()).select("MainPackage").attr("Publisher")
                    if (existingPublisher != msixPackageIdentity.publisher)
                        siteCheckFailure("The site publisher is changing from '$existingPublisher' to '${msixPackageIdentity.publisher}'. Users won't be able to get updates.")
                }
            }
        } catch (e: ConnectException) {
            PrintUtils.warnOnce("Unable to check download site for site consistency due to connection failure (not being served).")
        }
    }

    private fun siteCheckFailure(msg: String) {
        // ERROR aborts the build with a hint on how to downgrade the check, WARN prints the
        // message once, and any other mode ignores the finding.
        when (config.site.consistencyChecks) {
            SiteConfig.ConsistencyCheckMode.ERROR -> throw UserError("$msg If you really need to override this, set key `app.site.consistency-checks` to `warn`.", null, true)
            SiteConfig.ConsistencyCheckMode.WARN -> PrintUtils.warnOnce(MimeTypedString.markdown(msg))
            else -> {}
        }
    }

    /**
     * This text is what the build summary shows for this task.
     */
    override fun summarize() = "checked"
}
