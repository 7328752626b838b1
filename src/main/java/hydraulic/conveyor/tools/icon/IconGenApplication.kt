/*
 * Draws simple icons. For each size it fills a square, or a rounded square, with a vertical
 * gradient, centres the given characters in bold white sans-serif, and saves icon-<size>.png into
 * dir. Colours come from BaseFlags.gradient, with one fixed blue when that is null.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.utils.error.UserError
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO

/** Generates icons showing a few characters, at every size of [sizes]. */
class IconGenApplication {
    enum class Shape { SQUARE, ROUNDED }

    val sizes = SIZES

    fun generate(chars: String, dir: Path, option: Shape, flags: BaseFlags) {
        // Splits on ';' or ','. Each part is trimmed and then decoded; a part that fails to parse
        // becomes a UserError.
        val colors = flags.gradient?.split(';', ',')?.map {
            try { Color.decode(it.trim()) } catch (e: NumberFormatException) { throw UserError("Bad gradient colour '$it': use #rrggbb values.") }
        } ?: listOf(Color(0x2B5797))
        for (size in sizes) {
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            // Only the first and last colours are used. With one colour both ends match, giving a
            // flat fill.
            g.paint = GradientPaint(0f, 0f, colors.first(), 0f, size.toFloat(), colors.last())
            // The corner arc is 45% of the size: 256 gives 115.2 pixels, and SQUARE gives 0, i.e.
            // sharp corners.
            val arc = if (option == Shape.ROUNDED) size * 0.45 else 0.0
            g.fill(RoundRectangle2D.Double(0.0, 0.0, size.toDouble(), size.toDouble(), arc, arc))
            drawCentered(g, chars, size)
            g.dispose()
            ImageIO.write(image, "png", dir.resolve("icon-$size.png").toFile())
        }
    }

    private fun drawCentered(g: Graphics2D, chars: String, size: Int) {
        g.color = Color.WHITE
        // The font is half the icon's height: a 1-point font scaled to size * 0.5.
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(size * 0.5f)
        val metrics = g.fontMetrics
        // x centres the string's width. Example: size 64 and text 30 wide give x = 17.
        val x = (size - metrics.stringWidth(chars)) / 2f
        // Centres the line height, then adds the ascent because drawString places text at its
        // baseline.
        val y = (size - metrics.height) / 2f + metrics.ascent
        g.drawString(chars, x, y)
    }

    companion object {
        /** Every size that the packages use: the .ico entries, the MSIX logos and its stub's 256 and 512 images. */
        val SIZES = listOf(16, 24, 32, 44, 48, 50, 64, 128, 150, 256, 512)
    }
}

class BaseFlags {
    /** One or two `#rrggbb` colours separated by ';', drawn top to bottom. */
    var gradient: String? = null
}
