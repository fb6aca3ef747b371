/*
 * Signs with the first SM2 container after PIN entry, passing an id byte array, and expects
 * verification to succeed with that same id and fail with a different one.
 */
package com.galnevel.jni.usbkeycontainer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SignWithIdTest {
    @Test
    void verifiesOnlyWithTheSigningId() {
        UsbKeyContainer c = UsbKeyContainer.enumSM2Container().get(0);
        byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
        byte[] id = "alice@example.com".getBytes(StandardCharsets.UTF_8);
        assertTrue(c.verifyPin("123456"));
        byte[] sig = c.signWithHash(data, id);
        assertTrue(c.verifyWithHash(data, sig, id));
        assertFalse(c.verifyWithHash(data, sig, "1234567812345678".getBytes(StandardCharsets.UTF_8)));
    }
}
