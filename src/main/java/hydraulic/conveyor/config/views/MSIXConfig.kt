/*
 * View of the MSIX manifest settings: delegated properties read kebab-case keys of this section on
 * each access, and urlSchemesXML returns a function that makes one protocol extension per URL
 * scheme, XML-escaping both the scheme and the display name.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscape

/** app.windows.manifests.msix, for the package of [cpu] (null: architecture-neutral). */
class MSIXConfig(val obj: Config, val cpu: CPUArchitecture?) {
    val content by obj.opt<String>()
    val identityName by obj.req<String>()
    val displayName by obj.req<String>()
    val description by obj.opt<String>()
    val vendor by obj.opt<String>()
    val versionQuad by obj.req<String>()
    val languages by obj.req<List<String>>()
    val capabilities by obj.req<List<String>>()
    @Suppress("UNCHECKED_CAST")
    val namespaces: Map<String, String> get() = obj.getConfig("namespaces").root().unwrapped() as Map<String, String>
    val ignorableNamespaces by obj.req<List<String>>()
    val backgroundColor by obj.req<String>()
    val codePage by obj.req<String>()
    val dependencies by obj.req<String>()
    val extensionsXML by obj.opt<String>()
    val mimeTypes by obj.req<Config>()

    /** Makes the windows.protocol extension that hands URLs of one scheme to the app. */
    fun urlSchemesXML(): (String) -> String = { scheme ->
        """
        <uap:Extension Category="windows.protocol">
          <uap:Protocol Name="${scheme.xmlEscape()}"><uap:DisplayName>${displayName.xmlEscape()}</uap:DisplayName></uap:Protocol>
        </uap:Extension>
        """.trimIndent()
    }
}
