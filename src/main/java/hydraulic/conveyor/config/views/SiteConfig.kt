/*
 * Wraps a Typesafe Config block and exposes its site settings as typed properties, read through
 * delegates for required and optional keys, with defaults for the extra header HTML and the
 * consistency check mode. The URL helpers place package files directly under baseURL, so each
 * CPU's appcast sits beside the other downloads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.ConfigUtilities
import hydraulic.factory.config.InputDefinition
import java.net.URI

class SiteConfig(val obj: Config) {
    val baseURL: URI by obj.reqAndConvert { s: String -> URI(s) }
    val displayName by obj.req<String>()
    val languages by obj.req<List<String>>()
    val webServer by obj.req<WebServer>()
    val exportKeys by obj.req<List<String>>()
    /**
     * Read once, when the SiteConfig is constructed.
     */
    val inputs = InputDefinition.fromConfig("inputs", obj)

    val extraHeaderHTML by obj.optOr("")
    val copyTo by obj.opt<String?>()
    val flat by obj.opt<Boolean?>()
    val consistencyChecks by obj.optOr(ConsistencyCheckMode.ERROR)

    enum class WebServer { NONE, APACHE2 }
    enum class ConsistencyCheckMode { ERROR, WARN }

    fun packagesDirectoryURL(fileName: String): URI {
        // URI.resolve drops the last path segment unless the base ends in "/", so one is added: a
        // base of /dl/app gives /dl/app/x.rss.
        return URI(baseURL.toString().removeSuffix("/") + "/").resolve(fileName)
    }

    /**
     * The file name is appcast-<identifier>.rss, resolved under baseURL by packagesDirectoryURL.
     */
    fun appcastURL(cpu: CPUArchitecture): URI =
        packagesDirectoryURL("appcast-${cpu.identifier}.rss")

    /**
     * Renders the whole underlying config as flat properties rather than a summary of these
     * fields.
     */
    override fun toString(): String = ConfigUtilities.renderToFlatProperties(obj)
}
