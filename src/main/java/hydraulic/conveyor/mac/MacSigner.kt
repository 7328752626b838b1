/*
 * Signs macOS jar contents and app bundles for the build by delegating to a MacSignerImpl. That
 * implementation is created lazily from the MacKeys code signing key and the
 * LSMinimumSystemVersion in the signing plist. It exists only when signing is on, an entitlements
 * plist is configured and a key loads; otherwise both sign methods do nothing.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion
import java.nio.file.Path

class MacSigner(appConfig: AppConfig, private val keys: MacKeys, private val signingPlist: Config) : Summarizable {
    private val willSign = appConfig.mac?.sign ?: false
    private val entitlementsPlist: ConfigObject? = appConfig.mac?.entitlementsPlist
    /**
     * Lazy, so the plist key is read only when jar contents are signed.
     */
    private val bundleId: String by lazy { signingPlist.getString("CFBundleIdentifier") }

    private val signer: MacSignerImpl? by lazy {
        if (willSign && entitlementsPlist != null) {
            // A key that failed to load leaves signer null rather than throwing.
            val key: X509SigningKey = keys.codeSigningKey ?: return@lazy null
            val version = ComparableVersion(signingPlist.getString("LSMinimumSystemVersion"))
            MacSignerImpl(key, version)
        } else null
    }

    val signingRequested = appConfig.mac?.sign ?: false
    private val isSelfSigned = appConfig.mac?.isSelfSigned ?: false
    /**
     * True with a key usable for quick notarization or with self-signing; it does not check
     * whether signer exists.
     */
    val signingAvailable get() = signingRequested && (keys.canNotarizeQuick || isSelfSigned)

    override fun summarize() = if (signingRequested) """
            Available: $signingAvailable
            Self-signing: $isSelfSigned
            With key: ${keys.codeSigningKey?.summarize() ?: "<none>"}
        """.trimIndent()
    else "Signing not requested."

    fun signJarContents(path: Path, progress: Progress.Consumer) {
        // The !! holds because signer is non-null only when entitlementsPlist was non-null.
        signer?.signJarContents(path, entitlementsPlist!!, bundleId, progress)
    }

    fun signBundle(path: Path, progress: Progress.Consumer) {
        signer?.signBundle(path, entitlementsPlist!!, progress)
    }
}
