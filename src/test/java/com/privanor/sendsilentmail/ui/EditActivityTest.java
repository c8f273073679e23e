/*
 * Tests the plug-in's edit screen as the Locale host drives it. It covers defaults taken from the
 * encrypted settings, saving to a result bundle and reopening from it, cancelling, sending a test
 * mail to a local GreenMail server, and picking a body file through FileChooser. Each test builds
 * the activity with edit(), which sets the EDIT_SETTING intent, the breadcrumb and the calling
 * package before setup.
 */
package com.privanor.sendsilentmail.ui;

import static com.privanor.sendsilentmail.ui.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.privanor.sendsilentmail.Constants;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    /** Opens the edit screen as Locale does: EDIT_SETTING, started for a result. */
    private static EditActivity edit(Bundle bundle) {
        // The breadcrumb becomes the subtitle, followed by " > " and the plug-in name.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setClassName("com.privanor.sendsilentmail", EditActivity.class.getName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Locale > Edit");
        if (bundle != null) {
            intent.putExtra(BUNDLE, bundle);
        }
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, intent);
        // Set before setup so the activity sees the caller while it is created.
        shadowOf(controller.get()).setCallingPackage("com.twofortyfouram.locale");
        return controller.setup().get();
    }

    @Test
    public void newActionStartsFromTheStoredDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored defaults that a new action should start from; attachedfiles holds two names, each
        // ended by '>'.
        new ObscuredSharedPreferences(context, context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE))
                .edit().putString("smtphost", "mail.x.test").putString("cc", "cc@x.test").putBoolean("useHTML", true)
                .putString("attachedfiles", "a.txt>b.txt>").commit();
        EditActivity a = edit(null);
        assertEquals("mail.x.test", text(a, R.id.txtsmtphost));
        // No port is stored, so the field shows 465.
        assertEquals("465", text(a, R.id.txtsmtpport));
        assertEquals("cc@x.test", text(a, R.id.txtreceiverCC));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBoxUseHTML)).isChecked());
        // "a.txt>b.txt>" splits into two list entries.
        assertEquals(2, ((ListView) a.findViewById(R.id.lvAttachments)).getCount());
        assertEquals("Locale > Edit > " + a.getString(R.string.plugin_name), a.getActionBar().getSubtitle());
    }

    @Test
    public void saveReturnsTheBundleAndReopeningRefillsEveryField() {
        EditActivity a = edit(null);
        // The fields checked after reopening are expected to read "v" followed by their id.
        typeMailFields(a);
        type(a, R.id.txtsender, "me@x.test");
        type(a, R.id.txtreceiver, "you@x.test");
        type(a, R.id.txtsubject, "Hi");
        ((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
        // Plays the file chooser returning a file for ADD_ATTACHMENT.
        shadowOf(a).callOnActivityResult(Constants.ADD_ATTACHMENT, Activity.RESULT_OK, new Intent().putExtra("SelectedFile", "/sdcard/f.txt"));
        assertTrue(shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_save));

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The blurb is sender / receiver / subject.
        assertEquals("me@x.test / you@x.test / Hi", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        // The Tasker variable replacement list includes the receiver key.
        assertTrue(result.getStringExtra("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS").contains("receiver"));
        Bundle bundle = result.getBundleExtra(BUNDLE);
        // The one attachment is serialised with a trailing '>'.
        assertEquals("/sdcard/f.txt>", bundle.getString("attachedfiles"));
        assertEquals("true", bundle.getString("auth"));

        EditActivity b = edit(bundle);
        for (int id : new int[] {R.id.txtsmtphost, R.id.txtsmtpport, R.id.txtusername, R.id.txtpassword,
                R.id.txtreceiverCC, R.id.txtreceiverBCC, R.id.txtmessage, R.id.txtMailBodyFilet}) {
            assertEquals("v" + id, text(b, id));
        }
        assertEquals("you@x.test", text(b, R.id.txtreceiver));
        assertTrue(((CheckBox) b.findViewById(R.id.checkBox1)).isChecked());
        assertEquals("/sdcard/f.txt", ((ListView) b.findViewById(R.id.lvAttachments)).getItemAtPosition(0));

        // Back on a reopened screen also returns RESULT_OK with the bundle, here with smtphost
        // unchanged.
        b.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(bundle.getString("smtphost"), shadowOf(b).getResultIntent().getBundleExtra(BUNDLE).getString("smtphost"));
    }

    @Test
    public void dontSaveCancels() {
        EditActivity a = edit(null);
        assertTrue(shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void testMailReachesEachReceiverOnce() throws Exception {
        PausedExecutorService executor = new PausedExecutorService();
        // AsyncTasks run on this paused executor, so the test mail is sent only when runAll is
        // called.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            File folder = new File(mountStorage(), "folder");
            folder.mkdirs();
            new File(folder, "one.txt").createNewFile();
            EditActivity a = edit(null);
            // A folder as the attachment; the mail sent below carries the file inside it, one.txt.
            shadowOf(a).callOnActivityResult(Constants.ADD_ATTACHMENT, Activity.RESULT_OK, new Intent().putExtra("SelectedFile", folder.getPath()));
            type(a, R.id.txtsmtphost, "127.0.0.1");
            type(a, R.id.txtsmtpport, String.valueOf(server.getSmtp().getPort()));
            type(a, R.id.txtsender, "me@x.test");
            // Two receivers separated by ';' give two messages at the server.
            type(a, R.id.txtreceiver, "a@x.test;b@y.test");
            click(a, R.id.buttontest);
            executor.runAll();
            // Idling the main looper delivers the task's result to the screen, where message()
            // reads the shown text.
            idle();
            assertEquals(a.getString(R.string.send_success), message());
            assertEquals(2, server.getReceivedMessages().length);
            assertTrue(GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]).contains("filename=one.txt"));
            // The folder stays a single list entry; only the sent mail carries its contents.
            assertEquals(1, ((ListView) a.findViewById(R.id.lvAttachments)).getCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void bodyFilePickedThroughTheChooserLandsInItsField() {
        EditActivity a = edit(null);
        click(a, R.id.buttonMailBodyFileSelect);
        // Confirms the dialog that leads to the chooser.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), started.intent.getComponent().getClassName());
        // Returns the chooser's result for the request it was started with.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SelectedFile", "/sdcard/body.txt"));
        assertEquals("/sdcard/body.txt", text(a, R.id.txtMailBodyFilet));
    }
}
