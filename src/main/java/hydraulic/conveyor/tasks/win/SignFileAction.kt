/*
 * Signs a copy of a file with Authenticode inside a caller-supplied cache directory, so the source
 * file itself is never modified, and warns once if signing is slow.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.app.printables.PrintUtils

import java.nio.file.Path

import kotlin.io.path.copyTo

import net.jsign.AuthenticodeSigner
import net.jsign.Signable

import org.tinylog.kotlin.Logger

internal class SignFileAction(
    private val signable: Path,
    private val tsa: String,
    private val signer: AuthenticodeSigner
) : (Path) -> Unit {
    override fun invoke(cacheDir: Path) {
        Logger.debug { "Signing $signable using timestamping server $tsa" }
        // copyTo does not overwrite here, so this throws if the cache directory already holds a
        // file with this name.
        val cached = signable.copyTo(cacheDir.resolve(signable.fileName))

        // Time the signing so a slow HSM or timestamping server can be reported.
        val t = System.currentTimeMillis()
        // use closes the Signable even when signing throws.
        Signable.of(cached.toFile()).use {
            signer.sign(it)
        }
        val took = System.currentTimeMillis() - t
        // Only durations over five seconds warn; for example, 7300 ms is printed as 7.30 seconds.
        if (took > 5000)
            PrintUtils.warnOnce(("HSM or timestamping server $tsa is extremely slow (took %.2f seconds to sign). Try setting " +
                    "a different TSA in app.windows.timestamping-server.").format(took/1000.0))
    }
}
