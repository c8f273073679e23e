/*
 * Round-trips a string and a boolean through ObscuredSharedPreferences into the settings file. A
 * second wrapper reads them back, which shows the key is derived the same way each time. It also
 * checks the defaults for absent keys, then inspects the raw file to confirm neither value is
 * stored as plain text.
 */
package com.privanor.sendsilentmail;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObscuredSharedPreferencesTest {

    @Test
    public void valuesReadBackThroughAnotherInstanceAndStayObscuredInTheFile() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences raw = context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE);
        new ObscuredSharedPreferences(context, raw).edit()
                .putString("password", "s3cret-pass").putBoolean("usemailqueue", false).commit();

        SharedPreferences prefs = new ObscuredSharedPreferences(context,
                context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
        assertEquals("s3cret-pass", prefs.getString("password", null));
        assertFalse(prefs.getBoolean("usemailqueue", true));
        assertTrue(prefs.contains("password"));
        // Absent keys fall back to the given default for both strings and booleans.
        assertEquals("default", prefs.getString("username", "default"));
        assertTrue(prefs.getBoolean("sendonwifi", true));

        // Reading through the unwrapped preferences returns the Base64 ciphertext.
        String stored = raw.getString("password", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("s3cret"));
        // The boolean is also stored as encrypted text, not as "false".
        assertNotEquals("false", raw.getString("usemailqueue", ""));
    }
}
