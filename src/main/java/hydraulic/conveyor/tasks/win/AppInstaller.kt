package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.config.views.AppConfig
import java.net.URI

/** The name of the .appinstaller file that tells Windows where to find updates. */
fun appInstallerFileName(appConfig: AppConfig) = "${appConfig.fsname}.appinstaller"

fun appInstallerFileURL(appConfig: AppConfig): URI = appConfig.site.packagesDirectoryURL(appInstallerFileName(appConfig))
