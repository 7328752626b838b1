/*
 * Assembles the download site. The constructor keeps the Windows machines whose MSIX task reports
 * no unavailability, and gathers their packages, the Mac notarized zips and the Linux tarballs.
 * Every package and every Windows site check task becomes a dependency of this task. build() lays
 * out the site inputs, copies each package file into the site by its own name, and then, if there
 * is a Windows package, writes an .appinstaller file that points at one of them.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsMSIXTask
import hydraulic.conveyor.tasks.win.WindowsSiteCheckTask
import hydraulic.conveyor.tasks.win.appInstallerFileName
import hydraulic.conveyor.tasks.win.appInstallerFileURL
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import kotlin.io.path.name
import kotlin.io.path.writeText

/**
 * The download site: each machine's package (the Windows MSIX where it can be made, the Mac zip, the Linux tarball),
 * the .appinstaller file that points Windows at the MSIX, and the files of app.site.inputs.
 */
@SiteScope
class SiteTask(build: ConveyorBuild, private val appConfig: AppConfig) : AbstractLayoutTreeTask(build, 1) {
    /**
     * WindowsMSIXTask reports itself unavailable when app.windows.sign is off or the key file is
     * missing. Such a machine is dropped here, so it gets neither a package nor a site check.
     */
    private val windowsMachines = appConfig.machines.filter { it.isWindows && build.objectForMachine<WindowsMSIXTask>(it).getTaskUnavailability() == null }
    private val windows = windowsMachines.map { build.objectForMachine<WindowsMSIXTask>(it) }
    /**
     * Windows packages come first. Other machines map to null in the when, including any Windows
     * machine, because the Windows ones were already added above.
     */
    private val packages: List<BuildTask> = windows + appConfig.machines.mapNotNull { machine ->
        when {
            machine.isMac -> build.objectForMachine<NotarizedMacZipTask>(machine)
            machine.isLinux -> build.objectForMachine<LinuxTarballTask>(machine)
            else -> null
        }
    }
    /** Each Windows package is checked against the site first, so that a site that would break updates is not made. */
    private val checks = windowsMachines.map { build.objectForMachine<WindowsSiteCheckTask>(it) }
    /**
     * Lazy, so the identity is fetched only when an .appinstaller is actually written.
     */
    private val identity by lazy { build.objectForMachine<MSIXPackageIdentity>(null) }

    /**
     * Adds each package and check task, one at a time, to the base class's dependencies.
     */
    override fun getTaskDependencies() = (packages + checks).fold(super.getTaskDependencies()) { deps, task -> deps.plus(task) }

    override fun calculateImports() {
        // Site inputs are optional, so an empty import set must not fail the build.
        zeroImportsAreAnError = false
        importFromInputDefinitions(appConfig.site.inputs)
    }

    override fun build(shell: Shell) {
        // Lays out the imported site inputs before the packages are copied beside them.
        super.build(shell)
        // Each package task is cast to Gettable, and the cast throws for any task that isn't one.
        // The file it points at is copied to the top of the site directory under its own name.
        for (task in packages) (task as Gettable).pathToGet.let { shell.cp(it, shell.dir().resolve(it.name)) }
        // The key is a Boolean, and false sorts first, so an AMD64 package wins when there is one;
        // otherwise the first other package is used. For example, [ARM64, AMD64] picks AMD64. With
        // no Windows packages, no .appinstaller is written.
        val main = windows.minByOrNull { it.cpu != CPUArchitectures.AMD64 } ?: return
        val version = appConfig.obj.getString("windows.manifests.msix.version-quad")
        // Uri is the .appinstaller's own place under the packages directory, and MainPackage Uri
        // points at the chosen MSIX there. HoursBetweenUpdateChecks="0" makes Windows check for
        // updates on every launch.
        shell.dir().resolve(appInstallerFileName(appConfig)).writeText("""
            <?xml version="1.0" encoding="utf-8"?>
            <AppInstaller xmlns="http://schemas.microsoft.com/appx/appinstaller/2018" Uri="${appInstallerFileURL(appConfig)}" Version="$version">
              <MainPackage Name="${identity.identityName.xmlEscape()}" Publisher="${identity.publisher.xmlEscape()}" Version="$version"
                           ProcessorArchitecture="${getMicrosoftName(main.cpu)}" Uri="${appConfig.site.packagesDirectoryURL(main.fileName)}" />
              <UpdateSettings><OnLaunch HoursBetweenUpdateChecks="0" /></UpdateSettings>
            </AppInstaller>
        """.trimIndent() + "\n")
    }
}
