package hydraulic.conveyor.win

import com.typesafe.config.Config
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.conveyor.app.xmlEscape
import hydraulic.cryptography.HashShortcuts
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/** Packs an app tree into an MSIX package: the files, the manifest, a block map and content types, then signs it. */
class MSIXBuilder(private val appDir: Path) {
    class SigningData(val keyPair: KeyPair, val certificates: List<X509Certificate>, val tsa: String)
    class FileEntry(val path: Path)

    private var manifest: String? = null
    private var signingData: SigningData? = null
    lateinit var mimeMap: Config
    val additionalFilesForRoot = mutableListOf<FileEntry>()
    /** Files at the given paths of the package, besides the tree. */
    val resources = LinkedHashMap<String, Path>()

    fun setManifest(manifest: String) {
        this.manifest = manifest
    }

    fun setSigningData(signingData: SigningData) {
        this.signingData = signingData
    }

    fun build(out: Path) {
        val files = LinkedHashMap<String, ByteArray>()
        Files.walk(appDir).use { paths ->
            paths.filter { it.isRegularFile() }.sorted().forEach { files[appDir.relativize(it).joinToString("/")] = it.readBytes() }
        }
        for (entry in additionalFilesForRoot) files[entry.path.fileName.toString()] = entry.path.readBytes()
        for ((name, path) in resources) files[name] = path.readBytes()
        files["AppxManifest.xml"] = (manifest ?: error("No manifest set")).toByteArray()
        val blockMap = blockMap(files).toByteArray()
        writeZip(out, files + mapOf("AppxBlockMap.xml" to blockMap, "[Content_Types].xml" to contentTypes(files.keys).toByteArray()))
        signingData?.let { sign(out, it) }
    }

    /** AppxBlockMap.xml: each file's size, local header size and the SHA-256 of each of its 64 KiB blocks. */
    private fun blockMap(files: Map<String, ByteArray>): String {
        // Entries are stored, so each block's hash is of its 64 KiB of the file as it stands in the zip.
        val header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<BlockMap xmlns=\"http://schemas.microsoft.com/appx/2010/blockmap\" HashMethod=\"http://www.w3.org/2001/04/xmlenc#sha256\">\n"
        return files.entries.joinToString("\n", header, "\n</BlockMap>") { (name, bytes) ->
            val blocks = (bytes.indices step BLOCK).joinToString("") {
                val hash = HashShortcuts.sha256(bytes.copyOfRange(it, minOf(it + BLOCK, bytes.size)))
                "<Block Hash=\"${Base64.getEncoder().encodeToString(hash)}\"/>"
            }
            val lfhSize = 30 + zipName(name).toByteArray().size
            "<File Name=\"${name.replace('/', '\\').xmlEscape()}\" Size=\"${bytes.size}\" LfhSize=\"$lfhSize\">$blocks</File>"
        }
    }

    /** [Content_Types].xml: a type for each extension from [mimeMap], and for each file without one and each package part. */
    private fun contentTypes(names: Set<String>): String {
        val extensions = names.map { it.substringAfterLast('/').substringAfterLast('.', "").lowercase() }.toSortedSet()
        val defaults = extensions.joinToString("") { ext ->
            val type = if (ext.isNotEmpty() && mimeMap.hasPath(ext)) mimeMap.getString(ext) else "application/octet-stream"
            if (ext.isEmpty()) "" else "<Default Extension=\"${ext.xmlEscape()}\" ContentType=\"$type\"/>"
        }
        val overrides = names.filter { '.' !in it.substringAfterLast('/') }
            .joinToString("") { "<Override PartName=\"/${zipName(it)}\" ContentType=\"application/octet-stream\"/>" }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">" +
                defaults + overrides +
                "<Override PartName=\"/AppxManifest.xml\" ContentType=\"application/vnd.ms-appx.manifest+xml\"/>" +
                "<Override PartName=\"/AppxBlockMap.xml\" ContentType=\"application/vnd.ms-appx.blockmap+xml\"/>" +
                "<Override PartName=\"/AppxSignature.p7x\" ContentType=\"application/vnd.ms-appx.signature\"/></Types>"
    }

    /** Writes [entries] to the zip at [out], stored except for the block map and the content types. */
    private fun writeZip(out: Path, entries: Map<String, ByteArray>) {
        ZipOutputStream(out.outputStream().buffered()).use { zip ->
            for ((name, bytes) in entries) {
                val deflate = name == "[Content_Types].xml" || name == "AppxBlockMap.xml"
                zip.putNextEntry(ZipEntry(zipName(name)).apply {
                    if (!deflate) {
                        method = ZipEntry.STORED
                        size = bytes.size.toLong()
                        crc = CRC32().apply { update(bytes) }.value
                    }
                })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }

    /** Signs the package at [out] with jsign, timestamped by the authority of [data]. */
    private fun sign(out: Path, data: SigningData) {
        val signer = AuthenticodeSigner(data.certificates.toTypedArray(), data.keyPair.private)
            .withTimestamping(true)
            .withTimestampingAuthority(data.tsa)
        Signable.of(out.toFile()).use { signer.sign(it) }
    }

    private fun zipName(name: String) = URI(null, null, name, null).toASCIIString().replace("[", "%5B").replace("]", "%5D")
        .let { if (it == "%5BContent_Types%5D.xml") "[Content_Types].xml" else it }

    companion object {
        private const val BLOCK = 65536
    }
}

/** Writes the logos that the manifest names from [icons] into [dir], adds them to [builder] and runs [block]. */
@Suppress("UNUSED_PARAMETER")
fun addResources(builder: MSIXBuilder, msixConfig: MSIXConfig, icons: List<Icon>, dir: Path, block: () -> Unit) {
    val resourceDir = dir.resolve("ConveyorMsixResources").createDirectories()
    for ((name, size) in listOf("Square150x150Logo.png" to 150, "Square44x44Logo.png" to 44, "StoreLogo.png" to 50)) {
        val icon = icons.filter { it.size >= size }.minByOrNull { it.size } ?: icons.maxBy { it.size }
        Files.copy(icon.path, resourceDir.resolve(name), StandardCopyOption.REPLACE_EXISTING)
        builder.resources["ConveyorMsixResources/$name"] = resourceDir.resolve(name)
    }
    block()
}

/** Parses the manifest as XML; malformed XML is a user error. */
fun String.validateMSIXManifest() {
    try {
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .apply { setErrorHandler(null) }.parse(InputSource(reader()))
    } catch (e: SAXException) {
        throw UserError("The MSIX manifest is not well-formed XML: ${e.message}")
    }
}
