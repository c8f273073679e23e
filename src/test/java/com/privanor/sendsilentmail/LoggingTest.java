/*
 * Checks that two Logging instances on one context stay independent: finalizing the older one must
 * not stop the newer one from appending to sendsilentmail/debug.log in external storage.
 */
package com.privanor.sendsilentmail;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Test
    public void anOlderLoggerGoingAwayLeavesTheNewerOneWriting() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        Logging older = new Logging(context);
        Logging newer = new Logging(context);
        // finalize is called directly, as if the older instance had been collected.
        older.finalize();
        newer.Log("still written");
        File log = new File(Environment.getExternalStorageDirectory(), "sendsilentmail/debug.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("still written"));
    }
}
