/*
 * Turns config keys into Kotlin property delegates. Each delegate derives its key from the
 * property name with configKeyOf and reads it through readConfigValue, which picks the getter from
 * the property's declared type. Values are read again on every property access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** The config key of a property: its name in kebab case, e.g. baseURL is base-url. */
fun configKeyOf(propertyName: String): String = propertyName
    .replace(Regex("([a-z0-9])([A-Z])"), "$1-$2")
    .replace(Regex("([A-Z])([A-Z][a-z])"), "$1-$2")
    .lowercase()

fun readConfigValue(config: Config, key: String, type: KType): Any? {
    // Only a nullable type tolerates a missing key here; for the other types the getters below
    // throw ConfigException.Missing.
    if (type.isMarkedNullable && !config.hasPath(key)) return null
    val cls = (type.classifier as KClass<*>).javaObjectType
    return when {
        cls == String::class.java -> config.getString(key)
        cls == Int::class.javaObjectType -> config.getInt(key)
        cls == Boolean::class.javaObjectType -> config.getBoolean(key)
        // Any List type is read as a list of strings, whatever its element type.
        cls == List::class.java -> config.getStringList(key)
        cls == Config::class.java -> config.getConfig(key)
        // Constants match case-insensitively with dashes read as underscores, so "self-signed"
        // finds SELF_SIGNED; no match throws NoSuchElementException.
        cls.isEnum -> config.getString(key).let { text ->
            cls.enumConstants.first { (it as Enum<*>).name.equals(text.replace('-', '_'), ignoreCase = true) }
        }
        else -> error("Unsupported config type $type")
    }
}

inline fun <reified T> Config.req(): ReadOnlyProperty<Any?, T> =
    ReadOnlyProperty { _, property -> readConfigValue(this, configKeyOf(property.name), typeOf<T>()) as T }

/**
 * Gives null for a missing key even when T itself is non-null.
 */
inline fun <reified T> Config.opt(): ReadOnlyProperty<Any?, T?> =
    ReadOnlyProperty { _, property -> configKeyOf(property.name).let { if (hasPath(it)) readConfigValue(this, it, typeOf<T>()) as T else null } }

inline fun <reified T : Any> Config.optOr(default: T): ReadOnlyProperty<Any?, T> =
    ReadOnlyProperty { thisRef, property -> opt<T>().getValue(thisRef, property) ?: default }

fun <T> Config.reqAndConvert(convert: (String) -> T): ReadOnlyProperty<Any?, T> =
    ReadOnlyProperty { _, property -> convert(getString(configKeyOf(property.name))) }
