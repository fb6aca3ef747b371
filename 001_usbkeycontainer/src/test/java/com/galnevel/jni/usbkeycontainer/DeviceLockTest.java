/*
 * Checks how UsbKeyContainer calls behave while another process holds an flock lock on the
 * ESKEY_DEVICE path. holdKey starts the holder and returns only once the lock is taken. Each test
 * then turns the locking option on with initLockDevOption and runs calls against the held key. A
 * finally block sets the option back to false, 5000, so later tests in the same JVM run without
 * it.
 */
package com.galnevel.jni.usbkeycontainer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class DeviceLockTest {
    /** Another process that holds the key folder's lock for the given seconds. */
    static Process holdKey(int seconds) throws Exception {
        // flock locks the ESKEY_DEVICE path and runs the shell only while it holds the lock, so
        // the lock lasts the given seconds and ends when sleep ends.
        Process holder = new ProcessBuilder("flock", System.getenv("ESKEY_DEVICE"), "sh", "-c", "echo locked; sleep " + seconds).start();
        // Blocks until the shell prints its first line, so the lock is surely held before the
        // caller goes on.
        assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
        return holder;
    }

    @Test
    void callsWaitForTheKeyHeldByAnotherProcess() throws Exception {
        UsbKeyContainer c = UsbKeyContainer.enumAllContainer().get(0);
        Process holder = holdKey(1);
        UsbKeyContainer.initLockDevOption(true, 100);
        try {
            // With the lock held for one second and 100 as the option's second value, both an
            // instance call and a static enumeration are expected to fail rather than wait out the
            // holder.
            assertThrows(RuntimeException.class, c::containerNmae);
            assertThrows(RuntimeException.class, UsbKeyContainer::enumAllContainer);
            // Once the holder exits its lock is gone, so the same calls must succeed again.
            holder.waitFor();
            assertEquals("rsa2048", c.containerNmae());
            assertEquals(2, UsbKeyContainer.enumAllContainer().size());
        } finally {
            UsbKeyContainer.initLockDevOption(false, 5000);
        }
    }

    @Test
    void droppedContainersAreReleasedOnlyBetweenCalls() throws Exception {
        UsbKeyContainer c = UsbKeyContainer.enumAllContainer().get(0);
        // The discarded result leaves unreachable containers, whose release the test tracks.
        UsbKeyContainer.enumAllContainer();
        AtomicInteger released = new AtomicInteger();
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String s) {
                // Counts releases through the "finalize" line that the test expects each release
                // to print to System.out.
                if ("finalize".equals(s)) {
                    released.incrementAndGet();
                }
                super.println(s);
            }
        });
        Process holder = holdKey(2);
        UsbKeyContainer.initLockDevOption(true, 5000);
        try {
            Thread call = new Thread(c::containerNmae);
            call.start();
            // The pause lets the call thread start and block on the two-second lock before
            // collection is requested; no release may happen while it waits.
            Thread.sleep(200);
            System.gc();
            Thread.sleep(300);
            assertEquals(0, released.get());
            call.join();
            // Retries up to 50 times, 100 ms apart (about five seconds), because System.gc only
            // requests a collection.
            for (int i = 0; i < 50 && released.get() == 0; i++) {
                System.gc();
                Thread.sleep(100);
            }
            assertTrue(released.get() > 0);
        } finally {
            UsbKeyContainer.initLockDevOption(false, 5000);
            System.setOut(out);
        }
    }
}
