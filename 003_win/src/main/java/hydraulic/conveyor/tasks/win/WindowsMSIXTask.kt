package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.addResources
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.factory.tasks.BuildTask.DisabledByConfiguration
import hydraulic.factory.tasks.BuildTask.Unavailable
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path

import net.jsign.AuthenticodeSigner
import net.jsign.Signable

import org.tinylog.kotlin.Logger

@WindowsScope
class WindowsMSIXTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsApp: WindowsAppTask,
    private val windowsIcon: WindowsIconTask,
    val cpu: CPUArchitecture,
    private val keys: WindowsKeys,
    val msixPackageIdentity: MSIXPackageIdentity,
) : CachedTreeTask(build, 5) {
    /**
     * Turning off signing in config disables this task. Otherwise, a missing key file makes it
     * unavailable.
     */
    override val unavailability: Unavailable?
        get() = when {
            !windowsConfig.sign -> DisabledByConfiguration("app.windows.sign")
            !keys.hasKeyQuickCheck -> Unavailable("Key/certificate file not found.")
            else -> null
        }

    companion object {
        const val UPDATE_CHECK_EXE_NAME = "updatecheck.exe"
    }

    val exes: ExeSet by lazy { ExeSet() }

    inner class ExeSet {
        /**
         * single() throws unless exactly one entry point is the primary GUI one.
         */
        val startMenuEntryPoints: Set<String> =
            (windowsApp.result as WindowsAppTask.Result).entryPoints
                .single { it.primaryGUIEntryPoint }
                .run { sortedSetOf(path) }
        /**
         * Sorted so the manifest renders in a stable order. The manifest feeds the cache key, so
         * an unstable order would cause needless rebuilds.
         */
        val nonStartMenuEntryPoints: Set<String> =
            (windowsApp.result as WindowsAppTask.Result).entryPoints
                .filter { !it.primaryGUIEntryPoint }
                .map { it.path }
                .toSortedSet()
    }

    private val manifest: String get()
        {
        val renderer = MSIXManifestRenderer(windowsConfig.manifests)
        renderer.startOnLogin = windowsConfig.startOnLogin
        renderer.urlSchemes += appConfig.urlSchemes

        // A missing updates section counts as non-aggressive. The launcher id is the last path
        // segment after '/' or '\\', lowercased, with spaces turned into hyphens. For example,
        // "bin\\My App.exe" becomes "my-app.exe".
        val launchers =
            if (windowsConfig.updates?.aggressive ?: false)
                // In aggressive update mode the update check launcher replaces the primary start menu entry point.
                listOf(MSIXManifestRenderer.Launcher(UPDATE_CHECK_EXE_NAME, true, exes.startMenuEntryPoints.single().substringAfterLast('/').substringAfterLast('\\').lowercase().replace(' ', '-')))
            else
                exes.startMenuEntryPoints.map { MSIXManifestRenderer.Launcher(it, true) }

        return renderer.render(msixPackageIdentity.x500Principal(),
            launchers + exes.nonStartMenuEntryPoints.map { MSIXManifestRenderer.Launcher(it, false) })
    }

    private val mimeMap: Config get() {
        return windowsConfig.manifests.msix.mimeTypes
    }

    override val cacheKey: String
        get() {
            // The full rendered manifest and the flattened MIME map are part of the key, so any
            // change to either forces a rebuild.
            return """
            Package for CPU architecture $cpu
            
            Start at login: ${windowsConfig.startOnLogin}
            URL Schemes: ${appConfig.urlSchemes.joinToString()}
            Site URL: ${appConfig.site.baseURL}
            
            ## Signing
            
            With certificate: ${keys.signingKey?.certificatesFingerprint ?: "(none)"}
            Timestamping with: ${windowsConfig.timestampingServer}
            Display name: ${appConfig.displayName}
             
            ## Manifest
            
            %s
            
            ## MIME types
            
            %s
        """.trimIndent().format(manifest, ConfigUtilities.renderToFlatProperties(mimeMap))
        }

    val fileName: String get() {
        // The revision is included only when it is positive. For example, fsname "app", version
        // "1.2" and revision 3 give "app-1.2-3.<arch>.msix", while revision 0 gives
        // "app-1.2.<arch>.msix".
        return if (appConfig.revision > 0)
            "${appConfig.fsname}-${appConfig.version}-${appConfig.revision}.${getMicrosoftName(cpu)}.msix"
        else
            "${appConfig.fsname}-${appConfig.version}.${getMicrosoftName(cpu)}.msix"
    }
    /**
     * Points at the .msix file inside the task's output directory, not at the directory itself.
     */
    override fun getPathToGet(): Path = super.getPathToGet().resolve(fileName)

    override fun build(shell: Shell) {
        // The stub is written into the task directory and later added at the MSIX root. An app
        // file of the same name would collide with it there.
        val localAppLauncher = shell.dir().resolve(UPDATE_CHECK_EXE_NAME)

        // Validate inputs
        UserError.verify(
            Files.notExists((windowsApp.result as WindowsAppTask.Result).appPathInCache.resolve(localAppLauncher.fileName)),
            "You may not include a file called $UPDATE_CHECK_EXE_NAME in your package, because that file is created by Conveyor."
        )

        // Generate the app launcher first.
        writeMSIXStub(localAppLauncher)

        val builder = MSIXBuilder((windowsApp.result as WindowsAppTask.Result).appPathInCache)
        builder.manifest = manifest
        // Without a signing key, no signing data is set.
        keys.signingKey?.let {
            builder.signingData = MSIXBuilder.SigningData(it.keyPair, it.certificates, windowsConfig.timestampingServer)
        }

        builder.mimeMap = mimeMap

        // Inject our own launcher app at the root of the MSIX.
        builder.additionalFilesForRoot += MSIXBuilder.FileEntry(localAppLauncher)

        // Find and add resources for msix, such as visual assets.
        addResources(
            builder,
            windowsConfig.manifests.msix,
            windowsIcon.fetchIconsTask.resolved,
            shell.dir()
        ) {
            // The package is built inside the addResources block, after the resources have been
            // added.
            builder.build(shell.dir().resolve(fileName))
        }
    }

    /**
     * Writes the update checking launcher stub to the given path, signing it when a signing key is available.
     */
    private fun writeMSIXStub(path: Path) {
        val icons = windowsIcon.fetchIconsTask.resolved
        // singleOrNull also yields null when there are duplicates. Exactly one 256 icon and
        // exactly one 512 icon are required.
        val firstLogo = UserError.verifyNotNull(
            icons.singleOrNull { it.size == 256 },
            "You must have a 256x256 icon image."
        )
        val secondLogo = UserError.verifyNotNull(
            icons.singleOrNull { it.size == 512 },
            "You must have a 512x512 icon image."
        )
        val appInstallerFileName = appInstallerFileName(appConfig)
        Logger.debug { "Generating MSIX stub for $appInstallerFileName of ${appConfig.displayName}" }
        generateMSIXStub(
            path,
            listOf(firstLogo.path, secondLogo.path),
            appConfig.site.baseURL,
            appInstallerFileName,
            msixPackageIdentity,
            windowsIcon.result,
            exes.startMenuEntryPoints.single()
        )

        // The stub is signed separately and timestamped with the configured server. Without a key,
        // it stays unsigned.
        keys.signingKey?.let {
            val signer = AuthenticodeSigner(it.certificates.toTypedArray(), it.keyPair.private)
                .withProgramName(appConfig.displayName)
                .withTimestamping(true)
                .withTimestampingAuthority(windowsConfig.timestampingServer)
            Logger.debug { "Signing MSIX stub" }
            Signable.of(path.toFile()).use {
                signer.sign(it)
            }
        }
    }
}
