/*
 * Builds a jsign Authenticode signer from the Windows signing key, with the signer's program name
 * and timestamp authority and 10 timestamping retries, or returns null when Windows signing is off
 * or no key loads.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.config.views.AppConfig
import net.jsign.AuthenticodeSigner

class AuthenticodeSignerProvider(
  private val appConfig: AppConfig,
  private val keys: WindowsKeys,
  private val windowsSigner: WindowsSigner
) : () -> AuthenticodeSigner? {
  override fun invoke(): AuthenticodeSigner? {
    // No Windows config counts the same as signing disabled.
    if (appConfig.windows == null || !appConfig.windows!!.sign)
      return null

    val signingKey = keys.signingKey ?: return null

    return AuthenticodeSigner(signingKey.certificates.toTypedArray(), signingKey.keyPair.private)
      .withProgramName(windowsSigner.programName)
      .withTimestamping(true)
      .withTimestampingAuthority(windowsSigner.tsa)
      .withTimestampingRetries(10)
  }
}
