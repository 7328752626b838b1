/*
 * Flattens a config to one "key = value" line per leaf path, sorted by key, with each value
 * rendered in concise form.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions

object ConfigUtilities {
    fun renderToFlatProperties(config: Config): String = config.entrySet().sortedBy { it.key }
        .joinToString("\n") { "${it.key} = ${it.value.render(ConfigRenderOptions.concise())}" }
}
