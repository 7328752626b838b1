/*
 * Resolves the macOS signing material for a build from the app config: whether a quick
 * notarization is possible, the Apple code signing key, and the Sparkle EdDSA key with its public
 * half encoded as Base64. With no mac section, canNotarizeQuick is false and codeSigningKey is
 * null. Both keys load lazily, on first use, so a build that never asks for them does not load
 * them.
 */
package hydraulic.conveyor.mac

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.cryptography.CurvePoints
import java.io.FileNotFoundException
import java.security.interfaces.EdECPublicKey
import java.util.Base64
import kotlin.io.path.exists

@BaseScope
class MacKeys(appConfig: AppConfig, build: ConveyorBuild) {
    private val macConfig: MacConfig? = appConfig.mac

    /** Returns true if the "notarize quick" command can be used. */
    val canNotarizeQuick: Boolean =
        macConfig?.let { mac ->
            // With a "derived" key, an existing certificate file that isn't self-signed is enough.
            (mac.signingKey == "derived" && !mac.isSelfSigned && mac.certificateAsPath.exists()) ||
                    build.originDirectory.resolve(mac.signingKey).exists()
        } ?: false

    val codeSigningKey: X509SigningKey? by lazy {
        if (macConfig == null) {
            null
        } else {
            try {
                CodeSigningKey.loadFrom(macConfig, appConfig.signingKey, CodeSigningKey.Type.APPLE, appConfig.passphrase) as X509SigningKey
            } catch (e: FileNotFoundException) {
                PrintUtils.warnOnce(e.message!!)
                null
            }
        }
    }

    val sparkleSigningKey: EdDSASigningKey by lazy {
        createSparkleSigningKey(appConfig)
    }
    val sparklePublicKeyAsString: String by lazy {
        val key = sparkleSigningKey.keyPair.public as EdECPublicKey
        // The raw curve point encoding, then standard Base64, gives the string form of the public
        // key.
        val raw = CurvePoints.encodeRaw(key)
        Base64.getEncoder().encodeToString(raw)
    }
}
