// STAND-IN: a timestamping authority for tests and local builds. It answers the Authenticode timestamp protocol
// (a base64 request holding the signature, a base64 PKCS#7 SignedData over it in reply) with a key and certificate
// that it makes when it starts, so its timestamps are trusted by nobody. Start it with
// `java -cp target/packager.jar stubs.TimestampServerKt [PORT]` and point app.windows.timestamping-server at it.
package stubs

import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date

/** Starts the server on [port] of 127.0.0.1 (0 picks a free one). */
fun startTimestampServer(port: Int): HttpServer {
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    val name = X500Name("CN=Stand-in Timestamping Authority")
    val now = System.currentTimeMillis()
    val certificate = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000), Date(now + 3650L * 86_400_000), name, keyPair.public)
            .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
    )
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        exchange.use {
            // The request: SEQUENCE { type, SEQUENCE { contentType, [0] EXPLICIT OCTET STRING signature } }.
            val request = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(it.requestBody.readBytes()))
            val content = ASN1Sequence.getInstance(request.getObjectAt(1))
            val signature = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(content.getObjectAt(1)).explicitBaseObject).octets
            val generator = CMSSignedDataGenerator()
            generator.addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.private, certificate))
            generator.addCertificates(JcaCertStore(listOf(certificate)))
            val response = Base64.getEncoder().encode(generator.generate(CMSProcessableByteArray(signature), true).encoded)
            it.responseHeaders.add("Content-Type", "application/octet-stream")
            it.sendResponseHeaders(200, response.size.toLong())
            it.responseBody.write(response)
        }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startTimestampServer(args.firstOrNull()?.toInt() ?: 8099)
    println("Timestamping server listening on http://127.0.0.1:${server.address.port}/")
}
