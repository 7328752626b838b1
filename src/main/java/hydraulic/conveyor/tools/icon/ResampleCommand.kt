/*
 * Makes PNG icons at fixed sizes, each written as <prefix>-<size>.png relative to the working
 * directory. ResampleCommand scales the readable images of a directory to each size of
 * parent.sizes; Svg2PngCommand renders one SVG with Batik at every SIZES entry. The lateinit
 * fields must be set before call().
 */
package hydraulic.conveyor.tools.icon

import hydraulic.utils.error.UserError
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.listDirectoryEntries
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder

/** Writes `<prefix>-<size>.png` for each size, resampled from the best image in [imageSource]. */
class ResampleCommand {
    lateinit var imageSource: Path
    lateinit var prefix: String
    lateinit var parent: IconGenApplication

    fun call() {
        // Entries that ImageIO can't read give null and are skipped. Sorting fixes which image
        // wins when two have the same width.
        val images = imageSource.listDirectoryEntries().sorted().mapNotNull { path -> ImageIO.read(path.toFile()) }
        UserError.verify(images.isNotEmpty(), "None of the icon files in $imageSource could be read as an image.")
        for (size in parent.sizes) {
            val source = bestSourceFor(size, images)
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // Each source is drawn stretched to size×size with bicubic interpolation, so a
            // non-square source is distorted.
            g.drawImage(source, 0, 0, size, size, null)
            g.dispose()
            ImageIO.write(image, "png", Path.of("$prefix-$size.png").toFile())
        }
    }

    /**
     * Example: widths 32, 128 and 512 give 128 for size 48 and 32 for size 16. For size 1024 none
     * is wide enough, so 512 is used and scaled up. Only width is compared.
     */
    companion object {
        /** The smallest image at least [size] pixels wide, else the largest one. */
        fun bestSourceFor(size: Int, images: List<BufferedImage>): BufferedImage =
            images.filter { it.width >= size }.minByOrNull { it.width } ?: images.maxBy { it.width }
    }
}

/** Renders the SVG at [path] to `<prefix>-<size>.png` at every icon size. */
class Svg2PngCommand {
    lateinit var path: Path
    lateinit var prefix: String

    fun call() {
        for (size in IconGenApplication.SIZES) {
            // Hints stay on a transcoder, so a fresh one per size carries only this size's width
            // and height.
            val transcoder = PNGTranscoder()
            transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size.toFloat())
            transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size.toFloat())
            Path.of("$prefix-$size.png").toFile().outputStream().use {
                // Batik reads the SVG from its file URI, and use closes the PNG file even if
                // transcoding throws.
                transcoder.transcode(TranscoderInput(path.toUri().toString()), TranscoderOutput(it))
            }
        }
    }
}
