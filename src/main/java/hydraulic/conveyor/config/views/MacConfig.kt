/*
 * View of app.mac: the signing settings of SigningConfig plus plist sections, where
 * entitlements-plist may be absent (null) but info-plist must exist; both are read on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import java.nio.file.Path

class MacConfig(app: Config, originDirectory: Path) : SigningConfig(app, "mac", originDirectory) {
    val entitlementsPlist: ConfigObject? get() = if (obj.hasPath("entitlements-plist")) obj.getObject("entitlements-plist") else null
    val infoPlist: Config get() = obj.getConfig("info-plist")
}
