/*
 * Authenticode-signs files through a lazily created signer and keeps the signed output in the
 * build cache, so unchanged inputs are copied back instead of signed again; signing is skipped
 * when no signer is available.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.SignFileAction
import hydraulic.cryptography.HashShortcuts
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes

/** Authenticode-signs files, keeping each signed file in a cache keyed by the file's hash and the signing key. */
@BaseScope
class WindowsSigner(appConfig: AppConfig, private val keys: WindowsKeys, build: ConveyorBuild) {
    val tsa: String = appConfig.windows?.timestampingServer ?: ""
    val programName: String = appConfig.displayName
    private val signer by lazy { AuthenticodeSignerProvider(appConfig, keys, this)() }
    private val cacheDirectory = build.cacheDirectory.resolve("signed")

    /** Signs [path] in place; does nothing when no signer is available. */
    fun sign(path: Path) {
        val signer = signer ?: return
        // The key covers the file's bytes and name, the certificate fingerprint, the timestamp
        // server and the program name, so a change to any of them yields a new entry.
        val key = HashShortcuts.sha256Hex(path.readBytes() + "${path.fileName} ${keys.signingKey?.certificatesFingerprint} $tsa $programName".toByteArray())
        val cached = cacheDirectory.resolve(key)
        if (!cached.exists()) {
            // Signs into a fresh temp directory, then renames it atomically, so a partial entry
            // never sits under the key.
            val tmp = Files.createTempDirectory(cacheDirectory.createDirectories(), "tmp-")
            SignFileAction(path, tsa, signer)(tmp)
            Files.move(tmp, cached, StandardCopyOption.ATOMIC_MOVE)
        }
        Files.copy(cached.resolve(path.fileName), path, StandardCopyOption.REPLACE_EXISTING)
    }
}
