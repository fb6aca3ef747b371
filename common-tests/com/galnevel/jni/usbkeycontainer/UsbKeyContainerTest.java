/*
 * Runs each UsbKeyContainer operation against the sample key's two containers. Results are checked
 * against fixed expected values, files under ESKEY_DEVICE, or the JDK's MessageDigest, Signature
 * and Cipher. rsa and sm2 pick the first container of each type, and cert parses an exported
 * certificate, so the JDK checks use the key's own public keys. Tests that sign or decrypt call
 * verifyPin first, so they do not depend on the order of the unordered tests.
 */
package com.galnevel.jni.usbkeycontainer;

import static org.junit.jupiter.api.Assertions.*;

import com.galnevel.jni.usbkeycontainer.UsbKeyContainer.CONTAINER_TYPE;
import com.galnevel.jni.usbkeycontainer.UsbKeyContainer.HASH_TYPE;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import javax.crypto.Cipher;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of either jar's UsbKeyContainer on the sample key (ESKEY_DEVICE); compiled into both
 * modules. The key's state lives as long as the JVM, so the PIN test runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsbKeyContainerTest {
    static final String PIN = "123456";
    static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);

    static UsbKeyContainer rsa() {
        return UsbKeyContainer.enumRSAContainer().get(0);
    }

    static UsbKeyContainer sm2() {
        return UsbKeyContainer.enumSM2Container().get(0);
    }

    /**
     * sign chooses which pair's certificate is exported; the JDK X.509 factory parses the returned
     * bytes and fails if they are not a certificate.
     */
    static X509Certificate cert(UsbKeyContainer c, boolean sign) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(c.exportCert(sign)));
    }

    @Test
    @Order(1)
    void pinCountsDownAndRestoresAndGuardsSigning() {
        UsbKeyContainer c = rsa();
        // Signing before any PIN entry must throw, so this runs first under @Order(1), before the
        // PIN has been entered in this JVM.
        assertThrows(RuntimeException.class, () -> c.signWithHash(DATA, HASH_TYPE.HASH_SHA256));
        assertFalse(c.verifyPin("000000"));
        // One wrong PIN lowers the retry count from 10 to 9, and the correct PIN restores it to
        // 10.
        assertEquals(9, c.remmainRetryTimes());
        assertTrue(c.verifyPin(PIN));
        assertEquals(10, c.remmainRetryTimes());
        // A 2048-bit RSA signature is 256 bytes (2048 / 8).
        assertEquals(256, c.signWithHash(DATA, HASH_TYPE.HASH_SHA256).length);
    }

    @Test
    void enumeratesContainersByType() {
        List<UsbKeyContainer> all = UsbKeyContainer.enumAllContainer();
        assertEquals(2, all.size());
        // The RSA container comes first in the full enumeration, matching what enumRSAContainer
        // returns.
        assertEquals("rsa2048", all.get(0).containerNmae());
        assertEquals("rsa2048", rsa().containerNmae());
        assertEquals("sm2", sm2().containerNmae());
        assertEquals(1, UsbKeyContainer.enumRSAContainer().size());
    }

    @Test
    void describesContainer() {
        UsbKeyContainer r = rsa();
        UsbKeyContainer s = sm2();
        assertEquals("ESK0000012345678", r.serialNumber());
        assertEquals(CONTAINER_TYPE.CONTAINER_RSA, r.containerType());
        assertEquals(CONTAINER_TYPE.CONTAINER_SM2, s.containerType());
        // The argument picks the signing (true) or encryption (false) pair; both RSA pairs are
        // 2048 bits and the SM2 signing pair is 256.
        assertEquals(2048, r.bitLen(true));
        assertEquals(2048, r.bitLen(false));
        assertEquals(256, s.bitLen(true));
    }

    @Test
    void exportsEachPairsCertificate() throws Exception {
        String dir = System.getenv("ESKEY_DEVICE");
        // Exported bytes must match the files stored under the ESKEY_DEVICE folder: sign.cer for
        // the signing pair, enc.cer for the encryption pair.
        assertArrayEquals(Files.readAllBytes(Paths.get(dir, "rsa2048", "sign.cer")), rsa().exportCert(true));
        assertArrayEquals(Files.readAllBytes(Paths.get(dir, "sm2", "enc.cer")), sm2().exportCert(false));
    }

    @Test
    void digestsLikeMessageDigest() throws Exception {
        UsbKeyContainer c = rsa();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), c.digestHash(DATA, HASH_TYPE.HASH_SHA1));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), c.digestHash(DATA, HASH_TYPE.HASH_SHA256));
    }

    @Test
    void signsWithHashAsJavaVerifies() throws Exception {
        UsbKeyContainer c = rsa();
        c.verifyPin(PIN);
        String[] algorithms = {"SHA1withRSA", "SHA256withRSA"};
        HASH_TYPE[] types = {HASH_TYPE.HASH_SHA1, HASH_TYPE.HASH_SHA256};
        for (int i = 0; i < types.length; i++) {
            byte[] sig = c.signWithHash(DATA, types[i]);
            assertTrue(c.verifyWithHash(DATA, sig, types[i]));
            // algorithms and types are paired by index, so the JDK checks each signature with the
            // hash the key signed with, using the signing certificate's public key.
            Signature verifier = Signature.getInstance(algorithms[i]);
            verifier.initVerify(cert(c, true).getPublicKey());
            verifier.update(DATA);
            assertTrue(verifier.verify(sig), algorithms[i]);
        }
        UsbKeyContainer s = sm2();
        s.verifyPin(PIN);
        byte[] sig = s.signWithHash(DATA, HASH_TYPE.HASH_SM3);
        assertTrue(s.verifyWithHash(DATA, sig, HASH_TYPE.HASH_SM3));
        // Changing the data must make the SM3 signature fail.
        assertFalse(s.verifyWithHash("other data".getBytes(StandardCharsets.UTF_8), sig, HASH_TYPE.HASH_SM3));
    }

    @Test
    void rawSignatureFailsWhenTampered() {
        for (UsbKeyContainer c : UsbKeyContainer.enumAllContainer()) {
            c.verifyPin(PIN);
            byte[] dgst = c.digestHash(DATA, HASH_TYPE.HASH_SHA256);
            // sign takes an already computed SHA-256 digest rather than the data itself.
            byte[] sig = c.sign(dgst);
            assertTrue(c.verify(dgst, sig));
            // Flipping the low bit of the last byte must make verification fail for both container
            // types.
            sig[sig.length - 1] ^= 1;
            assertFalse(c.verify(dgst, sig));
        }
    }

    @Test
    void encryptsAndDecryptsWithEachPair() throws Exception {
        for (UsbKeyContainer c : UsbKeyContainer.enumAllContainer()) {
            c.verifyPin(PIN);
            for (boolean sign : new boolean[] {true, false}) {
                assertArrayEquals(DATA, c.decrypt(sign, c.encrypt(sign, DATA)));
            }
        }
        UsbKeyContainer r = rsa();
        for (boolean sign : new boolean[] {true, false}) {
            // Ciphertext made by the JDK with PKCS#1 padding and each certificate's public key
            // must decrypt on the key back to the same data.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cert(r, sign).getPublicKey());
            assertArrayEquals(DATA, r.decrypt(sign, cipher.doFinal(DATA)));
        }
    }
}
