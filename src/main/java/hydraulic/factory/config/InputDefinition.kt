package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/** One entry of an inputs list: a file, glob or URL to take, and optionally where to put it. */
data class InputDefinition(val from: String, val to: String?) {
    val isGlob get() = from.any { it in "*?[{" }
    private val isURL get() = from.matches(Regex("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))

    /**
     * The URLs this input stands for. Without [dir] a relative file is an opaque file: URI; with it, files resolve
     * against [dir] and globs expand to the matching files.
     */
    fun expandToURLs(dir: Path?): List<URI> = when {
        isURL -> listOf(URI(from))
        dir == null -> listOf(URI("file", from, null))
        !isGlob -> listOf(dir.resolve(from).toUri())
        else -> {
            val base = dir.resolve(from.substringBefore('*').substringBefore('?').substringBeforeLast('/', "")).normalize()
            val matcher = FileSystems.getDefault().getPathMatcher("glob:" + dir.resolve(from).normalize())
            if (!Files.isDirectory(base)) listOf() else Files.walk(base).use { paths ->
                paths.filter { it.isRegularFile() && matcher.matches(it) }.sorted().map { it.toUri() }.toList()
            }
        }
    }

    override fun toString() = if (to == null) from else "$from -> $to"

    companion object {
        fun fromConfig(path: String, config: Config): List<InputDefinition> {
            if (!config.hasPath(path)) return listOf()
            return config.getList(path).map { value ->
                if (value is ConfigObject) {
                    val obj = value.toConfig()
                    InputDefinition(obj.getString("from"), if (obj.hasPath("to")) obj.getString("to") else null)
                } else {
                    val text = value.unwrapped().toString()
                    if ("->" in text) InputDefinition(text.substringBefore("->").trim(), text.substringAfter("->").trim())
                    else InputDefinition(text.trim(), null)
                }
            }
        }
    }
}
