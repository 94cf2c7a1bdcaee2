/*
 * Runs two SingleInstance objects on one lock path within one JVM. The first claims the lock and
 * starts a receive thread with a delegate. The second finds it is not first and sends its
 * arguments, which the delegate puts into a one-slot queue. After both are destroyed, the lock
 * file must be gone.
 */
package com.zenlavio.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SingleInstanceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondInstanceHandsItsArgumentsToTheFirst() throws Exception {
        String lock = new File(tmp.getRoot(), "si-lock").getPath();
        // With capacity one, offer never blocks the receive thread. poll returns null after its
        // 15-second timeout, which makes the array assertion fail.
        final BlockingQueue<String[]> received = new ArrayBlockingQueue<String[]>(1);

        SingleInstance first = new SingleInstance(lock);
        SingleInstance second = null;
        try {
            assertTrue(first.isFirst());
            first.startReceiveThread(new SingleInstance.Delegate() {
                public void onInstanceReceived(String[] arg) {
                    received.offer(arg);
                }
            });

            second = new SingleInstance(lock);
            assertFalse(second.isFirst());
            // The argument containing a space must arrive as a single element, not be split.
            second.send(new String[] { "open", "a file.txt" });

            assertArrayEquals(new String[] { "open", "a file.txt" }, received.poll(15, TimeUnit.SECONDS));
        } finally {
            // The second instance is released first. The first owns the lock file that the final
            // assertion expects removed.
            if (second != null) second.destroy();
            first.destroy();
        }
        assertFalse("the first instance removes its lock file", new File(lock).exists());
    }
}
