package com.galnevel.jni.usbkeycontainer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.jupiter.api.Test;

class DeviceLockTest {
    @Test
    void callsWaitForTheKeyHeldByAnotherProcess() throws Exception {
        UsbKeyContainer c = UsbKeyContainer.enumAllContainer().get(0);
        Process holder = new ProcessBuilder("flock", System.getenv("ESKEY_DEVICE"), "sh", "-c", "echo locked; sleep 1").start();
        assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
        UsbKeyContainer.initLockDevOption(true, 100);
        try {
            assertThrows(RuntimeException.class, c::containerNmae);
            assertThrows(RuntimeException.class, UsbKeyContainer::enumAllContainer);
            holder.waitFor();
            assertEquals("rsa2048", c.containerNmae());
            assertEquals(2, UsbKeyContainer.enumAllContainer().size());
        } finally {
            UsbKeyContainer.initLockDevOption(false, 5000);
        }
    }
}
