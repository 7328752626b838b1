/*
 * Copies the rendered Windows icons into this task's output and writes icon.ico, which embeds each
 * rendered PNG of at most 256 pixels. result names the .ico. resolved exposes the rendered icon
 * list that WindowsMSIXTask uses for its logos and its stub.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractRenderedIconsTask
import hydraulic.conveyor.tasks.IconStyle
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes

/** The rendered icons of app.windows.icons beside an .ico file (PNG entries) made from them. */
@WindowsOsScope
class WindowsIconTask(build: ConveyorBuild, appConfig: AppConfig) : CachedTreeTask(build, 1) {
    private val rendered = object : AbstractRenderedIconsTask(build, IconStyle.WINDOWS, appConfig, "windows") {}

    val resolved: List<Icon> get() = rendered.resolved

    /** The .ico file. */
    override val result: Path get() = pathToGet.resolve("icon.ico")

    override fun build(shell: Shell) {
        shell.cp(rendered.result, shell.dir())
        // An .ico entry stores its width and height in one byte each, 0 meaning 256.
        val icons = resolved.filter { it.size <= 256 }.map { it.size to it.path.readBytes() }
        DataOutputStream(shell.dir().resolve("icon.ico").outputStream().buffered()).use { out ->
            fun short(v: Int) = out.writeShort(Integer.reverseBytes(v) ushr 16)
            // ICO fields are little-endian but DataOutputStream writes big-endian, so bytes are
            // reversed first. Example: short(1) reverses 0x00000001 to 0x01000000, and ushr 16
            // gives 0x0100, written as bytes 01 00.
            fun int(v: Int) = out.writeInt(Integer.reverseBytes(v))
            // Header: reserved 0, type 1 (icon), entry count.
            short(0); short(1); short(icons.size)
            // Image data starts after the 6-byte header and one 16-byte directory entry per icon;
            // 3 icons give offset 54.
            var offset = 6 + 16 * icons.size
            for ((size, png) in icons) {
                // Width and height bytes (256 becomes 0), then colour count 0 and the reserved
                // byte.
                out.writeByte(size and 0xff); out.writeByte(size and 0xff); out.writeByte(0); out.writeByte(0)
                // Planes 1 and 32 bits per pixel, then the PNG's length and where it starts.
                short(1); short(32); int(png.size); int(offset)
                offset += png.size
            }
            // Data follows in directory order, so each entry's offset matches its bytes.
            icons.forEach { out.write(it.second) }
        }
    }
}
