package com.ralnotor.signature;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

/**
 * Makes an RSA key pair and a PKCS#10 certification request for the subject CN=alias, signed with
 * SHA256withRSA, for checkCertif.createCertif.
 */
public class GenerateCSR {

    private final KeyPair keyPair;
    private final PKCS10CertificationRequest csr;

    public GenerateCSR(String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        csr = new JcaPKCS10CertificationRequestBuilder(
                new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, alias).build(), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
    }

    /**
     * The request as PEM text.
     */
    public String getCSR() throws Exception {
        StringWriter pem = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(pem);
        writer.writeObject(csr);
        writer.close();
        return pem.toString();
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }
}
