package com.privanor.sendsilentmail.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** What a user does on the screens: type, read, answer dialogs. */
public final class Ui {
    private Ui() {
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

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

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Types into the latest dialog's text field, then presses its button. */
    static void answer(String input, int button) {
        ((EditText) shadowOf(dialog()).getView()).setText(input);
        press(button);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        return storage;
    }
}
