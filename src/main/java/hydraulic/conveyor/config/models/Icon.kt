package hydraulic.conveyor.config.models

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** A square icon image of [size] pixels. */
data class Icon(val size: Int, val path: Path) {
    companion object {
        private val NAME = Regex("icon-(\\d+)\\.png")

        /** The icon-<size>.png files of [dir], smallest first. */
        fun loadFrom(dir: Path): List<Icon> = dir.listDirectoryEntries()
            .mapNotNull { path -> NAME.matchEntire(path.fileName.toString())?.let { Icon(it.groupValues[1].toInt(), path) } }
            .sortedBy { it.size }
    }
}
