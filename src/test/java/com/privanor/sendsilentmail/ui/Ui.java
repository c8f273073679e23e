/*
 * Static helpers for tests that act on Robolectric activities and dialogs as a user would. click
 * and press idle the main looper afterwards, so posted work such as new dialogs or listener calls
 * has already run when the caller checks state. dialog, message, answer and press all use the most
 * recent AlertDialog, so each must come right after the action that opened the dialog it means.
 */
package com.privanor.sendsilentmail.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.privanor.sendsilentmail.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** What a user does on the screens: type, read, answer dialogs. */
public final class Ui {
    /**
     * Only static helpers, so there are no instances.
     */
    private Ui() {
    }

    /** The text fields that both mail screens store and reload. */
    static final int[] MAIL_FIELDS = {R.id.txtsmtphost, R.id.txtsmtpport, R.id.txtusername, R.id.txtpassword,
            R.id.txtsender, R.id.txtreceiver, R.id.txtreceiverCC, R.id.txtreceiverBCC, R.id.txtsubject,
            R.id.txtmessage, R.id.txtMailBodyFilet};

    /** Types "v" and its id into each of MAIL_FIELDS. */
    static void typeMailFields(Activity a) {
        // Ids of fields on the current screen are in the hundreds of millions, so each value is
        // unique, such as "v" followed by the id of txtsmtphost.
        for (int id : MAIL_FIELDS) {
            type(a, id, "v" + id);
        }
    }

    /**
     * The id must name an EditText, or the cast fails.
     */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click, so any dialog or screen change it causes can be checked right away.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf turns a missing message into "null" rather than a null string.
     */
    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Types into the latest dialog's text field, then presses its button. */
    static void answer(String input, int button) {
        ((EditText) shadowOf(dialog()).getView()).setText(input);
        // The dialog's custom view must be the EditText itself for the cast above.
        press(button);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Marks external storage as mounted so the app treats it as usable, and creates its directory
     * for tests that write files there.
     */
    static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        return storage;
    }
}
