/*
 * Holds the app's Windows code-signing key. It gives a quick existence check that loads nothing,
 * and it loads the real key lazily, once, on first access. Loading errors become a one-time
 * warning with a null key, or a UserError for HSM login failures. x500Subject needs the loaded key
 * and takes its first certificate.
 */
package hydraulic.conveyor.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.io.IOException
import javax.security.auth.login.LoginException
import javax.security.auth.x500.X500Principal
import kotlin.io.path.exists

@BaseScope
class WindowsKeys(appConfig: AppConfig) {
    val hasKeyQuickCheck: Boolean = run {
        val conf = appConfig.windows
        if (conf == null) false
        else if (conf.signingKey == "derived") {
            if (conf.isSelfSigned) {
                true
            } else if (conf.certificateAsPath.exists()) {
                true
            } else {
                conf.signingKeyAsPath.exists()
            }
        } else {
            conf.signingKeyAsPath.exists()
        }
    }

    val signingKey: X509SigningKey? by lazy {
        val conf = appConfig.windows ?: return@lazy null
        try {
            CodeSigningKey.loadFrom(conf, appConfig.signingKey, CodeSigningKey.Type.WINDOWS, appConfig.passphrase)
                    as X509SigningKey
        } catch (e: FileNotFoundException) {
            // A missing file only warns and leaves the key null, so AuthenticodeSignerProvider
            // returns no signer.
            PrintUtils.warnOnce(e.message!!)
            return@lazy null
        } catch (e: IOException) {
            // An IOException with no cause is rethrown unchanged. A cause other than
            // LoginException is reported as an HSM communication failure.
            val ex = e.cause ?: throw e
            if (ex !is LoginException)
                throw IOException("Could not communicate with HSM", e)
            // An expired PIN gets its own message; other login failures keep the cause attached.
            if (ex.cause?.message == "CKR_PIN_EXPIRED")
                throw UserError("Could not log in to HSM. Your PIN has expired.")
            else
                throw UserError("Could not log in to HSM", ex)
        }
    }

    /** The signing certificate's subject. */
    fun x500Subject(): X500Principal =
        (signingKey ?: throw UserError("No Windows signing key is available.")).certificates.first().subjectX500Principal
}
