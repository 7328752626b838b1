package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import java.nio.file.Path

/** The signing keys of an OS section of the app config (app.windows or app.mac). */
abstract class SigningConfig(val app: Config, section: String, private val originDirectory: Path) {
    val obj: Config = app.getConfig(section)
    val sign by obj.req<Boolean>()
    /** "derived" (from the root key), or a key file: a PKCS#12 keystore or a PKCS#11 .cfg file. */
    val signingKey by obj.req<String>()
    val certificate by obj.req<String>()
    /** A key derived from the root key, without a certificate file. */
    val isSelfSigned get() = signingKey == "derived" && certificate == "self signed"
    val certificateAsPath: Path get() = originDirectory.resolve(certificate)
    val signingKeyAsPath: Path get() = originDirectory.resolve(signingKey)
    /** The common name of a self-signed certificate. */
    val subjectName: String get() = if (app.hasPath("vendor")) app.getString("vendor") else app.getString("display-name")
}

/** app.windows, for the machine of [cpu] where there is one. */
class WindowsConfig(app: Config, originDirectory: Path, cpu: CPUArchitecture? = null) : SigningConfig(app, "windows", originDirectory) {
    val timestampingServer by obj.req<String>()
    val startOnLogin by obj.req<Boolean>()
    val manifests = Manifests(obj.getConfig("manifests"), cpu)
    val updates: Updates? = if (obj.hasPath("updates")) Updates(obj.getConfig("updates")) else null

    class Manifests(obj: Config, cpu: CPUArchitecture?) {
        val validate by obj.req<Boolean>()
        val msix = MSIXConfig(obj.getConfig("msix"), cpu)
    }

    class Updates(obj: Config) {
        /** Whether the app checks for updates at every start. */
        val aggressive by obj.optOr(false)
    }
}
