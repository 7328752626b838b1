package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import java.nio.file.Path

/** The signing keys of an OS section of the app config (app.windows or app.mac). */
abstract class SigningConfig(val app: Config, section: String, private val originDirectory: Path) {
    val obj: Config = app.getConfig(section)
    val sign by obj.req<Boolean>()
    /** "derived" (from the root key), or a key file: a PKCS#12 keystore or a PKCS#11 .cfg file. */
    val signingKey by obj.req<String>()
    val certificate by obj.req<String>()
    val isSelfSigned get() = certificate == "self signed"
    val certificateAsPath: Path get() = originDirectory.resolve(certificate)
    val signingKeyAsPath: Path get() = originDirectory.resolve(signingKey)
    /** The common name of a self-signed certificate. */
    val subjectName: String get() = if (app.hasPath("vendor")) app.getString("vendor") else app.getString("display-name")
}

class WindowsConfig(app: Config, originDirectory: Path) : SigningConfig(app, "windows", originDirectory) {
    val timestampingServer by obj.req<String>()
    val startOnLogin by obj.req<Boolean>()
}
