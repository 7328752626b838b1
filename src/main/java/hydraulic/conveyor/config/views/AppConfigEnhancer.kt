/*
 * Fills in application config defaults that can be worked out from other keys. The entry point is
 * calculateDefaults. It reads the first input's file name to get fsname and version, and picks
 * machines from the OS sections that have inputs. It also chains derive calls for names, the
 * display name, the site host, the reverse-DNS name and the Windows version quad, and writes some
 * results into additionalKeys. Separately, enhancedDefaults puts legacy defaults in front of the
 * static defaults for configs below compatibility level 7.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigEnhancer
import hydraulic.conveyor.app.Conveyor
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Paths
import java.util.SortedSet
import java.util.TreeSet
import org.tinylog.kotlin.Logger

class AppConfigEnhancer(private val origin: ConfigOrigin, val compatibilityLevel: Int) : ConfigEnhancer() {
    /**
     * Splits on dashes and underscores. Leading parts that don't start with a digit become the
     * name, and dotted segments starting with a digit become the version. For example,
     * "myapp-1.2.3.jar" gives ("myapp", "1.2.3"). Any exception, such as indexing an empty
     * segment, turns into a null result.
     */
    private fun extractNameAndVersionFromFileName(fileName: String): Pair<String, String?>? {
        try {
            val parts = fileName.split('-', '_')

            // With no dash or underscore, only the name before the first dot is known, so
            // "app.jar" gives ("app", null).
            if (parts.size == 1) {
                return Pair(parts[0].split('.').first(), null)
            }

            val name = parts.takeWhile { !it[0].isDigit() }

            // Rejoins the remaining parts with dashes before splitting on dots. If every part is
            // name-like, the remainder is an empty string and indexing it throws, so "my-app.jar"
            // yields null.
            val versionParts = parts.drop(name.size).joinToString("-").split('.').takeWhile { it[0].isDigit() }
            return Pair(name.joinToString("-"), versionParts.joinToString("."))
        } catch (e: Exception) {
            Logger.debug { "Could not extract a name and version from file name $fileName: $e" }
            return null
        }
    }

    override fun calculateDefaults() {
        // If inputs are unresolved, the list falls back to empty, which forces the explicit fsname
        // and version branch below.
        val inputs = try {
            InputDefinition.fromConfig("inputs", config)
        } catch (e: ConfigException.NotResolved) {
            PrintUtils.printWarning("Your base inputs list depends on one or more unresolved values. Default values won't be calculated from them.")
            listOf()
        }

        val fsname = if (inputs.isEmpty()) {
            if (!config.hasPath("fsname") || !config.hasPath("version"))
                throw UserError("Your config must specify the fsname and version keys if you have no generic inputs.")
            config.getString("fsname")
        } else {
            // Only the first URL of the first input is inspected. Any later inputs never affect
            // the defaults.
            val extractedNameAndVersion = inputs.first().expandToURLs(null).firstOrNull()?.let { first ->
                Logger.trace { "Extracting fsname and version from $first" }

                val urlPath = if (first.scheme == "file") first.schemeSpecificPart.dropWhile {it == '/'} else first.path
                // Glob patterns can't name one file, so they yield null, which becomes a UserError
                // only if fsname or version is missing.
                if (!(urlPath.contains('*') || urlPath.contains('?'))) {
                    val path = Paths.get(urlPath)
                    val fileName = path.fileName
                    if (fileName != null) extractNameAndVersionFromFileName(fileName.toString()) else null
                } else {
                    null
                }
            }

            val fsname = if (!config.hasPath("fsname")) {
                calculateDefaultsRejectUnparseableFirstFile(extractedNameAndVersion)
                // The extracted name is lowercased for fsname, while the version below is kept as
                // extracted.
                extractedNameAndVersion!!.first.lowercase().also {
                    additionalKeys["fsname"] = it
                }
            } else {
                config.getString("fsname")
            }

            if (!config.hasPath("version")) {
                calculateDefaultsRejectUnparseableFirstFile(extractedNameAndVersion)
                // A single-part file name gives a null version, so a missing version key fails
                // here even when fsname was found.
                additionalKeys["version"] = extractedNameAndVersion!!.second ?: throw UserError("No version key is given and the version number couldn't be extracted from the path of the first input.")
            } else {
                config.getString("version")
            }
            fsname
        }

        // An explicit machines key is left untouched; otherwise it is computed from which sections
        // have inputs.
        if (!config.hasPath("machines")) {
            calculateMachinesKey()
        }

        // For example, vendor "Acme Corp" gives vendor-fsname "acme-corp", and with fsname "myapp"
        // long-fsname "acme-corp-myapp" and long-fsname-dir "acme-corp/myapp".
        derive("vendor", "vendor-fsname") { it.lowercase().replace(' ', '-') }
        derive("vendor-fsname", "long-fsname") { "$it-$fsname" }
        derive("vendor-fsname", "long-fsname-dir") { "$it/$fsname" }
        derive("fsname", "long-fsname") { it }
        derive("fsname", "long-fsname-dir") { it }

        // For example, vendor "Acme" and fsname "my-app" give "Acme My App", and fsname alone
        // gives "My App".
        derive("vendor", "display-name") { "$it ${fsNameToDisplayName(fsname)}" }
        derive("fsname", "display-name") { fsNameToDisplayName(it) }

        derive("vcs-url", "site.base-url") { it.removeSuffix(".git") }
        // An unresolved site.base-url surfaces as NotResolved here and is reported as a UserError
        // naming both keys.
        try {
            derive("site.base-url", "site.host") { URI(it).host }
        } catch (e: ConfigException.NotResolved) {
            throw UserError("You must specify either the app.site.base-url or app.site.host keys to point to the site where the download repository will be hosted.")
        }
        derive("site.base-url", "rdns-name") { baseUrl ->
            URI(baseUrl).host?.split('.')?.reversed()?.joinToString(".")?.let { reversedHost -> "$reversedHost.$fsname" }
        }

        // Runs last, after version has been either read from config or added to additionalKeys
        // above.
        calculateWindowsVersionQuad()
    }

    private fun calculateDefaultsRejectUnparseableFirstFile(extractedNameAndVersion: Pair<String, String?>?) {
        if (extractedNameAndVersion == null)
            throw UserError("No explicit name/version are supplied but the first input could not be parsed, so we can't derive appropriate default values. Please specify the fsname and version keys specifically, or make sure your primary application file is the first input (without globbing).")
    }

    private fun calculateMachinesKey() {
        // Machines with inputs under the jvm section are preferred. The top-level config is used
        // only when that yields none.
        var machines: SortedSet<Machine> = TreeSet()
        if (config.hasPath("jvm")) {
            machines = calculateMachinesKeyFromSection(this, config.getConfig("jvm"))
        }
        if (machines.isEmpty()) {
            machines = calculateMachinesKeyFromSection(this, config)
        }

        // A machine is dropped when its OS section has no inputs key, even if it matched above.
        if (!config.hasPath("mac.inputs")) machines.removeIf { it.isMac }

        if (!config.hasPath("windows.inputs")) machines.removeIf { it.isWindows }

        if (!config.hasPath("linux.inputs")) machines.removeIf { it.isLinux }

        // Anything outside the three OS families is always removed.
        machines.removeIf { !it.isMac && !it.isWindows && !it.isLinux }

        // Written as a HOCON list string, for example "[ a, b ]", using each Machine's toString.
        additionalKeys["machines"] = machines.joinToString(prefix = "[ ", postfix = " ]")
    }

    // Machines that have a non-empty inputs list in the given config section.
    private fun calculateMachinesKeyFromSection(enhancer: AppConfigEnhancer, config: Config): SortedSet<Machine> {
        return Conveyor.supportedMachines
            .filter { !inputsFor(config, it, enhancer.origin).isNullOrEmpty() }
            .toSortedSet()
    }

    /**
     * Stops at the first segment starting with a digit and title-cases the rest, so "my-app-2.0"
     * gives "My App".
     */
    private fun fsNameToDisplayName(fsName: String): String {
        return fsName
            .split('-', '.')
            .takeWhile { !it[0].isDigit() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.titlecase() } }
    }

    /**
     * Layers legacy defaults on top of the static defaults for configs below compatibility level 7.
     */
    override fun enhancedDefaults(staticDefaults: Config): Config {
        if (compatibilityLevel >= 7) {
            // only enhance legacy configs
            return staticDefaults
        }

        // The legacy block wins over the static defaults through withFallback. The ${'$'} escapes
        // produce literal ${...} substitutions that are resolved later against app keys.
        return ConfigFactory.parseString("""
            app {
                icons = [ "icon-*.png" ]

                linux.symlinks = [
                    ${'$'}{app.linux.prefix}/bin/${'$'}{app.fsname} -> ${'$'}{app.linux.install-path}/bin/${'$'}{app.fsname}
                    logs -> /var/log/${'$'}{app.long-fsname-dir}
                    data -> /var/lib/${'$'}{app.linux.var-lib-dir}
                    cache -> /var/cache/${'$'}{app.long-fsname-dir}
                ]
                
                jvm {
                    extract-native-libraries = true
                    
                    system-properties {
                        // Java Native Access: https://github.com/java-native-access/jna/issues/384
                        jna.nosys = false
                    
                        // FlatLAF: a modern Swing theme.
                        flatlaf.nativeLibraryPath = system
                    }
                }
            }

        """.trimIndent(), ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 7)"))
            .withFallback(staticDefaults)
    }

    private fun calculateWindowsVersionQuad() {
        derive("version", "windows.manifests.version-quad") { version ->
            val parts = version
                .takeWhile { it.isDigit() || it == '.' }.split('.')
                .toMutableList()
            // The revision key must be present and numeric, because getInt is called for every
            // derived quad.
            val revision = config.getInt("revision")
            if (revision > 0) {
                // With four or more components the revision is dropped and only a warning is
                // shown. Extra components beyond four are cut off by take(4).
                if (parts.size >= 4) {
                    PrintUtils.printWarning("Your version number already contains 4 components, leaving no space in the Windows version quad for the revision number.")
                } else {
                    parts.add(revision.toString())
                }
            }
            while (parts.size < 4)
                parts.add("0")
            parts.take(4).joinToString(".")
        }
    }
}
