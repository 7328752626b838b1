/*
 * Builds an MSIX package for one CPU architecture from the app directory produced by
 * WindowsAppTask and the icons from WindowsIconTask. build first writes an update check stub
 * executable, signing it when a key is present. It then passes the app directory, the rendered
 * manifest, the MIME map, the stub and the icon resources to MSIXBuilder, which writes the package
 * named by fileName into the task's output directory. The cache key includes the architecture, the
 * file names, the certificate, the timestamping server, the rendered manifest and the MIME types,
 * so a change to any of them forces a rebuild. The task is unavailable unless signing is enabled
 * and the key passes a quick check.
 */
package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.addResources
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.tinylog.kotlin.Logger

@WindowsMachineScope
class WindowsMSIXTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsApp: WindowsAppTask,
    private val windowsIcon: WindowsIconTask,
    val cpu: CPUArchitecture,
    private val keys: WindowsKeys,
    private val msixPackageIdentity: MSIXPackageIdentity
): CachedTreeTask(build, 7), CanRequireSigningKey {
    /**
     * Returns null only when signing is enabled and the key quick check passes; otherwise the
     * result says why the task can't run.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
            if (!windowsConfig.sign)
                BuildTask.DisabledByConfiguration("app.windows.sign")
            else if (!keys.hasKeyQuickCheck)
                BuildTask.Unavailable("Key/certificate file not found.")
            else
                null

    /**
     * A getter, so the manifest is rendered again on every access, once for the cache key and once
     * in build.
     */
    private val manifest get(): String {
        val renderer = MSIXManifestRenderer(windowsConfig.manifests)
        renderer.startOnLogin = windowsConfig.startOnLogin
        renderer.urlSchemes.addAll(urlSchemes)

        // With aggressive updates, the update check stub is launched instead of the primary entry point.
        val launchers = if (windowsConfig.updates?.aggressive == true) {
            // Derived from the primary entry point's file name, for example "bin\My App.exe"
            // becomes "my-app.exe"; single() is safe because the start menu set always holds
            // exactly one path.
            val updateCheckDisplayName = exes.startMenuEntryPoints.single().substringAfterLast('/').substringAfterLast('\\').lowercase().replace(' ', '-')
            listOf(MSIXManifestRenderer.Launcher(UPDATE_CHECK_EXE_NAME, true, updateCheckDisplayName))
        } else {
            exes.startMenuEntryPoints.map { MSIXManifestRenderer.Launcher(it, true) }
        }
        // Entry points that aren't the primary GUI one are always added as launchers that don't
        // appear in the start menu.
        val entryPoints = launchers + exes.nonStartMenuEntryPoints.map { MSIXManifestRenderer.Launcher(it, false) }

        return renderer.render(msixPackageIdentity.x500Principal(), entryPoints)
    }

    private val urlSchemes = appConfig.urlSchemes
    private val siteURL = appConfig.site.packagesDirectoryURL("")
    private val appDisplayName = appConfig.displayName
    private val appInstallerFileName: String = hydraulic.conveyor.tasks.win.appInstallerFileName(appConfig)
    private val mimeMap get(): Config = windowsConfig.manifests.msix.mimeTypes

    inner class ExeSet {
        /**
         * single throws unless exactly one entry point is marked as the primary GUI one.
         */
        val startMenuEntryPoints: Set<String> = sortedSetOf(windowsApp.result.entryPoints.single { it.primaryGUIEntryPoint }.path)
        /**
         * A sorted set keeps the launcher order stable between runs, so the manifest and the cache
         * key don't change for the same set of entry points.
         */
        val nonStartMenuEntryPoints: Set<String> = windowsApp.result.entryPoints.filter{ !it.primaryGUIEntryPoint }.map{ it.path }.toSortedSet()
    }

    /**
     * Lazy, so windowsApp.result is first read when the set is first used, not when this task is
     * constructed.
     */
    val exes: ExeSet by lazy { ExeSet() }

    /**
     * Any change in this text invalidates the cached package; "(none)" marks an unsigned build.
     */
    override fun getCacheKey(): String {
        return """
            Package for CPU architecture $cpu
            
            File name: $fileName
            AppInstaller file name: $appInstallerFileName
            Start at login: ${windowsConfig.startOnLogin}
            URL Schemes: ${urlSchemes.joinToString()}
            Site URL: ${siteURL}
            
            ## Signing
            
            With certificate: ${(keys.signingKey?.certificatesFingerprint ?: "(none)")}
            Timestamping with: ${windowsConfig.timestampingServer}
            Display name: ${appDisplayName}
             
            ## Manifest
            
            $manifest
            
            ## MIME types
            
            ${ConfigUtilities.renderToFlatProperties(mimeMap)}
        """.trimIndent()
    }

    override fun getPathToGet(): Path = super.getPathToGet().resolve(fileName)

    /**
     * For example, fsname "app", version "1.2" and revision 3 give "app-1.2-3.<arch>.msix", with
     * <arch> taken from getMicrosoftName(cpu); a revision of 0 or less leaves out the revision
     * part.
     */
    val fileName: String = if(appConfig.revision > 0) {
        "${appConfig.fsname}-${appConfig.version}-${appConfig.revision}.${getMicrosoftName(cpu)}.msix"
    } else {
        "${appConfig.fsname}-${appConfig.version}.${getMicrosoftName(cpu)}.msix"
    }

    override fun build(shell: Shell) {
        // The stub is written into the task's working directory, not into the app directory.
        val updateCheckExePath = shell.dir().resolve(UPDATE_CHECK_EXE_NAME)
        // Just to make sure that the user project doesn't provide that file.
        UserError.verify(Files.notExists(windowsApp.result.appPathInCache.resolve(updateCheckExePath.fileName)), "You may not include a file called $UPDATE_CHECK_EXE_NAME in your package, because that file is created by Conveyor.")
        writeMSIXStub(updateCheckExePath)

        val msixBuilder = MSIXBuilder(windowsApp.result.appPathInCache)
        msixBuilder.setManifest(manifest)
        val signingKey = keys.signingKey
        // Without a key, the package is built unsigned.
        if (signingKey != null)
            msixBuilder.setSigningData(
                MSIXBuilder.SigningData(
                    signingKey.keyPair,
                    signingKey.certificates,
                    windowsConfig.timestampingServer
                )
            )
        msixBuilder.mimeMap = mimeMap
        // The stub goes at the package root, where the manifest's update check launcher refers to
        // it by UPDATE_CHECK_EXE_NAME.
        msixBuilder.additionalFilesForRoot.add(MSIXBuilder.FileEntry(updateCheckExePath))
        // The package is written inside the addResources callback, after the icon and manifest
        // resources have been added to the builder.
        addResources(msixBuilder, windowsConfig.manifests.msix, windowsIcon.resolved, shell.dir()) {
            msixBuilder.build(shell.dir().resolve(fileName))
        }
    }

    // Generates the update check stub from the app icons and signs it when a signing key is available.
    private fun writeMSIXStub(updateCheckExePath: Path) {
        val resolved = windowsIcon.resolved
        // singleOrNull also returns null when a size appears more than once, so duplicate icons
        // give the same error as a missing one.
        val icon256x = UserError.verifyNotNull(resolved.singleOrNull { it.size == 256 }, "You must have a 256x256 icon image.")
        val icon512x = UserError.verifyNotNull(resolved.singleOrNull { it.size == 512 }, "You must have a 512x512 icon image.")

        Logger.debug {
            """
                Generating stub MSIX file...
                - Publisher: ${msixPackageIdentity.publisher}
                - Filename: $appInstallerFileName
            """.trimIndent()
        }
        generateMSIXStub(updateCheckExePath, listOf(icon256x.path, icon512x.path), siteURL, appInstallerFileName, msixPackageIdentity, windowsIcon.result, exes.startMenuEntryPoints.single())
        // The stub is signed with the same certificate chain and timestamping server as the
        // package itself.
        keys.signingKey?.let {
            val signer = AuthenticodeSigner(it.certificates.toTypedArray(), it.keyPair.private)
                .withProgramName(appDisplayName)
                .withTimestamping(true)
                .withTimestampingAuthority(windowsConfig.timestampingServer)
            Logger.debug { "Signing stub MSIX file..." }
            // use closes the Signable once signing finishes, even if signing throws.
            Signable.of(updateCheckExePath.toFile()).use {
                signer.sign(it)
            }
        }
    }

    companion object {
        const val UPDATE_CHECK_EXE_NAME = "updatecheck.exe"
    }
}
