// STAND-IN for Apple's notary service, which can't be reached from here. It checks that a bundle's CodeSignature is a
// valid CMS signature of its CodeResources and that the files still match their hashes, then answers with a ticket:
// a CMS signature of the CodeResources' SHA-256, made with a key it makes when first used. macOS won't accept it.
package hydraulic.conveyor.mac

import hydraulic.cryptography.HashShortcuts
import hydraulic.utils.error.UserError
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.readBytes

object NotaryService {
    private val keyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair() }
    private val certificate by lazy {
        val name = X500Name("CN=Stand-in Notary Service")
        JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L * 3650),
            name, keyPair.public).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)))
    }

    /** Checks the signature of the bundle at [bundle] and returns its ticket. */
    fun notarize(bundle: Path): ByteArray {
        val resources = bundle.resolve("Contents/_CodeSignature/CodeResources").readBytes()
        val signed = CMSSignedData(CMSProcessableByteArray(resources), bundle.resolve("Contents/_CodeSignature/CodeSignature").readBytes())
        val signer = signed.signerInfos.signers.single()
        val holder = signed.certificates.getMatches(null).first { signer.sid.match(it) } as X509CertificateHolder
        if (!signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(holder))) throw UserError("Notarization failed: the bundle's signature is invalid.")
        val keys = DocumentBuilderFactory.newInstance().apply { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            .newDocumentBuilder().parse(resources.inputStream()).getElementsByTagName("key")
        val listed = (0 until keys.length).map { keys.item(it) }.filter { it.parentNode.previousSibling?.textContent == "files" }
        for ((file, hash) in listed.map { it.textContent to it.nextSibling.textContent })
            if (Base64.getEncoder().encodeToString(HashShortcuts.sha256(bundle.resolve(file).readBytes())) != hash)
                throw UserError("Notarization failed: $file was changed after signing.")
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.private, certificate))
        generator.addCertificates(JcaCertStore(listOf(certificate)))
        return generator.generate(CMSProcessableByteArray(HashShortcuts.sha256(resources)), true).encoded
    }
}
