// STAND-IN for Apple code signing, which can't be had here and which no served package does. It writes a bundle's
// Contents/_CodeSignature/CodeResources (the SHA-256 of every file and the entitlements, as a property list) and
// CodeSignature, a CMS signature of CodeResources made with the signing key. For a jar it adds such a signature beside
// each Mach-O entry (<entry>.codesign). macOS won't accept these signatures.
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.cryptography.HashShortcuts
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class MacSignerImpl(private val key: X509SigningKey, @Suppress("UNUSED_PARAMETER") minimumVersion: ComparableVersion) {
    /** Signs the bundle at [path]. */
    fun signBundle(path: Path, entitlements: ConfigObject, progress: Progress.Consumer) {
        val files = Files.walk(path).use { paths -> paths.filter { it.isRegularFile() && "_CodeSignature" !in path.relativize(it).toString() }.sorted().toList() }
            .withProgress(progress, ProgressReport("Sign ${path.fileName}"))
            .associate { path.relativize(it).joinToString("/") to it.readBytes() }
        val resources = codeResources(files, entitlements, null)
        val dir = path.resolve("Contents/_CodeSignature").createDirectories()
        dir.resolve("CodeResources").writeText(resources)
        dir.resolve("CodeSignature").writeBytes(sign(resources.toByteArray()))
    }

    /** Signs each Mach-O entry of the jar at [path]. */
    fun signJarContents(path: Path, entitlements: ConfigObject, bundleId: String, progress: Progress.Consumer) {
        FileSystems.newFileSystem(path).use { jar ->
            val machO = Files.walk(jar.getPath("/")).use { paths -> paths.filter { it.isRegularFile() && isMachO(it) }.toList() }
            for (entry in machO.withProgress(progress, ProgressReport("Sign contents of ${path.fileName}"))) {
                val resources = codeResources(mapOf(entry.fileName.toString() to entry.readBytes()), entitlements, bundleId)
                jar.getPath("$entry.codesign").writeBytes(sign(resources.toByteArray()))
            }
        }
    }

    private fun codeResources(files: Map<String, ByteArray>, entitlements: ConfigObject, identifier: String?): String {
        val hashes = files.mapValues { (_, bytes) -> Base64.getEncoder().encodeToString(HashShortcuts.sha256(bytes)) }
        val plist = mapOf("files" to hashes, "algorithm" to "SHA-256", "entitlements" to entitlements.unwrapped()) + listOfNotNull(identifier?.let { "identifier" to it })
        return plistXML(ConfigValueFactory.fromMap(plist))
    }

    private fun sign(data: ByteArray): ByteArray {
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.keyPair.private, key.certificates.first()))
        generator.addCertificates(JcaCertStore(key.certificates))
        return generator.generate(CMSProcessableByteArray(data), true).encoded
    }

    private fun isMachO(path: Path): Boolean {
        val magic = Files.newInputStream(path).use { it.readNBytes(4) }.joinToString("") { "%02x".format(it) }
        return magic in setOf("feedface", "feedfacf", "cefaedfe", "cffaedfe") || (magic == "cafebabe" && !path.toString().endsWith(".class"))
    }
}
