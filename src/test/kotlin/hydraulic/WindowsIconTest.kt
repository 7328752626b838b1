/*
 * Tests the windows-icon task for three kinds of source: raster PNGs, a single SVG, and no files
 * at all, where an icon is generated. iconTask loads a project with the given icon setting, makes
 * the task, and returns the task object with its output folder. rgb() reads one pixel from column
 * 0 of an output PNG.
 */
package hydraulic

import hydraulic.conveyor.tasks.win.WindowsIconTask
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WindowsIconTest {
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="10" height="10"><rect width="10" height="10" fill="#00ff00"/></svg>"""

    /**
     * A solid square of one color, encoded as PNG.
     */
    private fun png(size: Int, color: Color) = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, size, size) }
        ImageIO.write(image, "png", out)
    }.toByteArray()

    private fun iconTask(icons: String, vararg files: Pair<String, Any>): Pair<WindowsIconTask, Path> {
        val build = load("""app { inputs = [ "my-app-1.0.jar" ], windows.inputs = [], site.base-url = "https://x.example.com/" $icons }""", *files)
        val out = build.make("windows-icon").single()
        return build.objectForMachine<WindowsIconTask>(null) to out
    }

    private fun Path.rgb(name: String, y: Int = 0) = Color(ImageIO.read(resolve(name).toFile()).getRGB(0, y))

    @Test
    fun `raster icons are resampled from the best source into every size and an ico`() {
        // Two sources, a red 32 px and a blue 300 px, to show which one each output size is drawn
        // from.
        val (task, out) = iconTask(", windows.icons = [ \"icons/icon-*.png\" ]", "icons/icon-32.png" to png(32, Color.RED), "icons/icon-300.png" to png(300, Color.BLUE))
        assertEquals(IconGenApplication.SIZES, task.resolved.map { it.size })
        // The 32 px output comes from the exact-size red source, while 44 and 512 come from the
        // 300 px blue one.
        assertEquals(Color.RED, out.rgb("icon-32.png"))
        assertEquals(Color.BLUE, out.rgb("icon-44.png"))
        assertEquals(Color.BLUE, out.rgb("icon-512.png"))
        // ICO fields are little-endian; the image count is the short at offset 4.
        val ico = ByteBuffer.wrap(task.result.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("icon.ico", task.result.fileName.toString())
        assertEquals(IconGenApplication.SIZES.count { it <= 256 }, ico.getShort(4).toInt())
        // The first directory entry starts at 6 and its data offset is 12 bytes in. The byte there
        // is 0x89, the first byte of the PNG signature, so images are stored as PNG.
        assertEquals(0x89.toByte(), ico.get(ico.getInt(6 + 12)))
    }

    @Test
    fun `one svg is rendered at every size and kept`() {
        // A single SVG is rendered at every size and kept as icon.svg.
        val (task, out) = iconTask(", windows.icons = [ \"art/*.svg\" ]", "art/logo.svg" to svg)
        assertEquals(IconGenApplication.SIZES, task.resolved.map { it.size })
        assertEquals(Color.GREEN, out.rgb("icon-150.png"))
        assertTrue(out.resolve("icon.svg").exists())
        // Two SVGs matching the glob are ambiguous, and the error names both.
        val e = assertThrows<UserError> { iconTask(", windows.icons = [ \"art/*.svg\" ]", "art/a.svg" to svg, "art/b.svg" to svg) }
        assertTrue(e.message!!.startsWith("Ambiguous icon definition") && "a.svg" in e.message!! && "b.svg" in e.message!!)
    }

    @Test
    fun `without icon files an icon is generated, with a warning only when the key was set`() {
        // With no icon setting at all, an icon is generated silently.
        assertEquals("", stderrOf { assertEquals(IconGenApplication.SIZES, iconTask("").first.resolved.map { it.size }) })
        // A glob that matches nothing makes the task warn.
        assertTrue("did not select any icon files" in stderrOf { iconTask(", windows.icons = [ \"none/*.png\" ]") })
        val (_, plain) = iconTask(", windows.icons = { label = Zq }")
        val (_, gradient) = iconTask(", windows.icons = { label = Zq, gradient = \"#ff0000;#0000ff\" }")
        // With a gradient, the top-left pixel is the first color and the bottom row is mostly
        // blue, so the gradient runs from top to bottom.
        assertEquals(Color(255, 0, 0), gradient.rgb("icon-256.png"))
        assertTrue(gradient.rgb("icon-256.png", 255).blue > 200)
        assertTrue(plain.rgb("icon-256.png") != gradient.rgb("icon-256.png"))
    }
}
