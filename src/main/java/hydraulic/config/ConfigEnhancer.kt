package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueFactory

/** Calculates default keys from a config section: [additionalKeys] maps keys to HOCON value text. */
abstract class ConfigEnhancer {
    lateinit var config: Config
    val additionalKeys = LinkedHashMap<String, String>()

    abstract fun calculateDefaults()

    open fun enhancedDefaults(staticDefaults: Config): Config = staticDefaults

    /** Sets [to] from [from]'s value when [to] is neither configured nor derived yet and [from] is either. */
    fun derive(from: String, to: String, block: (String) -> String?) {
        if (config.hasPath(to) || to in additionalKeys) return
        val value = when {
            config.hasPath(from) -> config.getString(from)
            from in additionalKeys -> ConfigFactory.parseString("v = ${additionalKeys[from]}").getString("v")
            else -> return
        }
        block(value)?.let { additionalKeys[to] = ConfigValueFactory.fromAnyRef(it).render() }
    }
}
