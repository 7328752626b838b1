/*
 * Produces an app-specific MSIX install stub by copying the bundled stub executable to dest and
 * then editing it in place through one read/write channel. First PEResourceEditor replaces the
 * stub's icon and its two PNG resources and saves them. Then substituteTokens reads the file into
 * a buffer, writes four values after their marker strings (download URI base, appinstaller path,
 * launch URL and app executable), and writes the buffer back. The resource edit runs first, so the
 * token pass reads a file that already holds the saved resources.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.findBytesInBuffer
import hydraulic.kotlin.utils.assertIsFile
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.extension
import org.tinylog.kotlin.Logger

fun generateMSIXStub(dest: Path, logos: List<Path>,
                       downloadURIBase: URI, appInstallerPath: String, msixPackageIdentity: MSIXPackageIdentity,
                       iconFile: Path, appExe: String) {
    logos.forEach { it.assertIsFile() }
    iconFile.assertIsFile()
    // Only .ico files are accepted here; anything else throws IllegalArgumentException before the
    // stub is copied.
    require(iconFile.extension == "ico")
    copyResourceTo(Conveyor::class.java, "/launchers/windows/amd64/MSIXInstallStub.exe", dest)
    FileChannel.open(dest, StandardOpenOption.READ, StandardOpenOption.WRITE).use { file ->
        insertLogosIntoFile(file, logos, iconFile)
        substituteTokens(file, downloadURIBase, appInstallerPath, msixPackageIdentity, appExe)
    }
}

private fun insertLogosIntoFile(file: FileChannel, logos: List<Path>, icon: Path) {
    // The logo at list position i replaces the PNG resource addressed by index i, so the order of
    // the list matters.
    require(logos.size == 2) { "Must have exactly two logo resolutions at the moment." }
    val editor = PEResourceEditor.loadFrom(file)
    editor.setIcons(listOf(icon.readToByteBuffer()))
    logos.forEachIndexed { index, path ->
        editor.replaceResource("PNG", index, path.readToByteBuffer())
    }
    editor.saveTo(file)
}

// Each token in the stub is followed by a 1024 byte slot that receives a NUL terminated value.
private fun substituteTokens(
    file: FileChannel,
    downloadURIBase: URI,
    appInstallerPath: String,
    msixPackageIdentity: MSIXPackageIdentity,
    appExe: String
): Int {
    val debugMsg = "Substituting tokens into MSIX stub:\n" +
            "Download URI Base: $downloadURIBase\n" +
            "AppInstaller Path: $appInstallerPath\n" +
            "Launch URL: ${msixPackageIdentity.startURL}\n" +
            "App executable: $appExe"
    Logger.debug(debugMsg)
    val bb = file.readToByteBuffer()
    val st1 = "DOWNLOAD_URI_BASE".toByteArray()
    // The buffer found for the token has its limit raised by 1024 so the value and its NUL
    // terminator can be written into the slot after the token. A missing token is treated as a
    // broken stub rather than a user mistake.
    bb.findBytesInBuffer(st1)?.apply {
        limit(limit() + 1024)
        // toASCIIString percent-encodes any non-ASCII characters, so the length check counts the
        // encoded form.
        val encoded = downloadURIBase.toASCIIString().toByteArray()
        UserError.verify(encoded.size <= 1024, "Download site URL is too long to encode into the MSIX stub.")
        put(encoded)
        put(0)
    } ?: throw IllegalStateException("Couldn't locate token 1 in msix stub.")

    val st2 = "APPINSTALLER_PATH".toByteArray()
    bb.findBytesInBuffer(st2)?.apply {
        limit(limit() + 1024)
        // toByteArray encodes as UTF-8, so the 1024 limit counts bytes, not characters.
        val encoded = appInstallerPath.toByteArray()
        UserError.verify(encoded.size <= 1024, "AppInstaller Path is too long to encode into the MSIX stub.")
        put(encoded)
        put(0)
    } ?: throw IllegalStateException("Couldn't locate token 2 in msix stub.")

    val st3 = "LAUNCH_URI".toByteArray()
    bb.findBytesInBuffer(st3)?.apply {
        limit(limit() + 1024)
        val encoded = msixPackageIdentity.startURL.toByteArray()
        UserError.verify(encoded.size <= 1024, "Launch URI is too long to encode into the MSIX stub.")
        put(encoded)
        put(0)
    } ?: throw IllegalStateException("Couldn't locate token 2 in msix stub.")

    val st4 = "APP_EXECUTABLE".toByteArray()
    bb.findBytesInBuffer(st4)?.apply {
        limit(limit() + 1024)
        val encoded = appExe.toByteArray()
        UserError.verify(encoded.size <= 1024, "Path to the app executable is too long to encode into the MSIX stub.")
        put(encoded)
        put(0)
    } ?: throw IllegalStateException("Couldn't locate token 3 in msix stub.")

    // Writes the buffer back at file offset 0, overwriting the stub in place, and returns the
    // number of bytes written.
    return file.write(bb, 0L)
}
