/*
 * Drives MainActivity, ReleaseNotes, OptionsActivity and FileChooser under Robolectric the way a
 * user would, through the Ui helpers for typing, clicking and answering dialogs. Before each test,
 * AsyncTask work is routed to a paused executor, so a test send runs only when the test calls
 * executor.runAll; idle then runs the main-thread callbacks that show the result dialog. Values
 * are saved by one instance built with start and reloaded by a fresh one in the same test, which
 * is how storing, templates and the release-notes dialog shown once are checked. File picks come
 * back through onActivityResult with the extras SelectedFile, currDir and Filename, which picked
 * imitates and FileChooser really produces.
 */
package com.privanor.sendsilentmail.ui;

import static com.privanor.sendsilentmail.ui.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.privanor.sendsilentmail.CMailTemplate;
import com.privanor.sendsilentmail.CMailTemplate2;
import com.privanor.sendsilentmail.Constants;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Queues submitted tasks without running them until runAll is called.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        // Must run before any activity starts, so the send started by the test button lands in the
        // paused queue.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /**
     * setup() takes the activity through create, start and resume, so it has loaded its stored
     * values and shown its startup screens.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView attachments(Activity a) {
        return a.findViewById(R.id.lvAttachments);
    }

    /**
     * Builds the result extras from path alone. For "relative.txt" the parent is null, so currDir
     * is null and Filename is "relative.txt".
     */
    private static void picked(MainActivity a, int request, String path) {
        File file = new File(path);
        shadowOf(a).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("SelectedFile", path)
                .putExtra("currDir", file.getParent()).putExtra("Filename", file.getName()));
    }

    /**
     * Java-serializes content into file, for template and import files written by hand.
     */
    private static void write(File file, Serializable content) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(content);
        }
    }

    @Test
    public void startShowsDefaultsAndOpensReleaseNotesAndSupportOnce() {
        MainActivity a = start();
        assertEquals("smtp.gmail.com", text(a, R.id.txtsmtphost));
        assertEquals("465", text(a, R.id.txtsmtpport));
        assertEquals(ReleaseNotes.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(a.getString(R.string.support), message());

        // Clears the latest dialog, so a null after the second start proves that no support dialog
        // appeared again.
        ShadowAlertDialog.reset();
        MainActivity again = start();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNull(dialog());

        ReleaseNotes notes = Robolectric.buildActivity(ReleaseNotes.class).setup().get();
        click(notes, R.id.closeReleaseNotes);
        assertTrue(notes.isFinishing());
    }

    @Test
    public void okayStoresEveryFieldAndCancelReloadsThem() {
        MainActivity a = start();
        // Each field gets "v" plus its own id, so two fields swapped on reload would fail the loop
        // below.
        typeMailFields(a);
        type(a, R.id.txtproxyport, "3128");
        ((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.checkBoxUseHTML)).setChecked(true);
        click(a, R.id.buttonOkay);

        // A fresh instance shows what Okay stored; its attachment list is empty because none was
        // added.
        MainActivity b = start();
        for (int id : MAIL_FIELDS) {
            assertEquals("v" + id, text(b, id));
        }
        assertTrue(((CheckBox) b.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) b.findViewById(R.id.checkBoxUseHTML)).isChecked());
        assertEquals("3128", text(b, R.id.txtproxyport));
        assertEquals(0, attachments(b).getCount());

        type(b, R.id.txtsmtphost, "changed");
        ((CheckBox) b.findViewById(R.id.checkBox1)).setChecked(false);
        // Cancel brings back the stored values: the host loses "changed" and the auth box is
        // checked again.
        click(b, R.id.buttonCancel);
        assertEquals("v" + R.id.txtsmtphost, text(b, R.id.txtsmtphost));
        assertEquals("3128", text(b, R.id.txtproxyport));
        assertTrue(((CheckBox) b.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void testMailSendsWhatTheScreenHoldsAndShowsTheResult() throws Exception {
        // This test owns its server, so it stops it in the finally block.
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            // Storage is mounted before files are created, so the bare names below resolve under
            // it.
            File storage = mountStorage();
            File folder = new File(storage, "folder");
            folder.mkdirs();
            new File(folder, "one.txt").createNewFile();
            new File(folder, "two.txt").createNewFile();
            new File(storage, "relative.txt").createNewFile();
            new File(storage, "relativefolder").mkdirs();

            MainActivity a = start();
            type(a, R.id.txtsmtphost, "127.0.0.1");
            type(a, R.id.txtsmtpport, String.valueOf(server.getSmtp().getPort()));
            type(a, R.id.txtsender, "me@sender.test");
            type(a, R.id.txtreceiver, "a@a.test;b@b.test");
            type(a, R.id.txtreceiverCC, "c@c.test");
            type(a, R.id.txtsubject, "Hello");
            click(a, R.id.buttonOkay);
            // The send uses what this fresh instance loaded, so the typed values reach it only
            // through Okay's storage.
            MainActivity b = start();
            // A folder with two files, a bare file name, and a bare name of an empty folder.
            picked(b, Constants.ADD_ATTACHMENT, folder.getPath());
            picked(b, Constants.ADD_ATTACHMENT, "relative.txt");
            picked(b, Constants.ADD_ATTACHMENT, "relativefolder");

            click(b, R.id.buttontest);
            // runAll runs the queued send and idle then shows its result dialog; both steps are
            // needed.
            executor.runAll();
            idle();
            assertEquals(b.getString(R.string.send_success), message());
            // Three copies: a and b, split from the ';' list, plus c from CC.
            assertEquals(3, server.getReceivedMessages().length);
            String raw = GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]);
            assertTrue(raw.contains("filename=one.txt") && raw.contains("filename=two.txt"));
            assertTrue(raw.contains("filename=relative.txt"));
            // The empty folder entry leaves a note in the message text and does not stop the send.
            assertTrue(raw.contains("find file relativefolder"));
            // The list keeps the three picked entries; the folder is not replaced by its files.
            assertEquals(3, attachments(b).getCount());

            type(b, R.id.txtreceiver, "");
            click(b, R.id.buttontest);
            executor.runAll();
            idle();
            // The failure reason is the dialog message and ends with a newline.
            assertEquals("No receiver given.\n", message());
        } finally {
            server.stop();
        }
    }

    @Test
    public void templatesAreSavedLoadedAndDeleted() {
        MainActivity a = start();
        type(a, R.id.txtsubject, "weekly report");
        picked(a, Constants.ADD_ATTACHMENT, "report.pdf");
        click(a, R.id.buttonSaveTemplate);
        // The name dialog's positive button saves the template to templates3.dat in the app's
        // files.
        answer("weekly", AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.getFileStreamPath("templates3.dat").exists());

        MainActivity b = start();
        Spinner spinner = b.findViewById(R.id.SpinnerTemplates);
        // Position 0 holds another entry, so the saved template sits at 1 and only that entry is
        // left after deleting.
        assertEquals("weekly", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        // Selecting posts the load to the main looper, so idle runs it before the fields are read.
        idle();
        assertEquals("weekly report", text(b, R.id.txtsubject));
        assertEquals("report.pdf", attachments(b).getItemAtPosition(0));

        click(b, R.id.deletetemplate);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, spinner.getCount());
        // A new instance also shows one entry, so the deletion was written to storage.
        assertEquals(1, ((Spinner) start().findViewById(R.id.SpinnerTemplates)).getCount());
    }

    @Test
    public void templatesOfOlderVersionsAreConvertedOnStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CMailTemplate old = new CMailTemplate();
        old.setMailHost("old.host");
        old.setMailAttachments("");
        Hashtable<String, CMailTemplate> templates = new Hashtable<>();
        templates.put("old", old);
        write(context.getFileStreamPath("templates.dat"), templates);

        MainActivity a = start();
        Spinner spinner = a.findViewById(R.id.SpinnerTemplates);
        spinner.setSelection(spinner.getCount() - 1);
        idle();
        assertEquals("old", spinner.getSelectedItem());
        assertEquals("old.host", text(a, R.id.txtsmtphost));
        assertFalse(context.getFileStreamPath("templates.dat").exists());
        assertFalse(context.getFileStreamPath("templates2.dat").exists());
        assertTrue(context.getFileStreamPath("templates3.dat").exists());
    }

    @Test
    public void exportWritesTheScreenAndImportReadsItAndOlderFormats() throws Exception {
        File storage = mountStorage();
        MainActivity a = start();
        type(a, R.id.txtreceiver, "to@x.test");
        type(a, R.id.txtsubject, "exported");
        type(a, R.id.txtpassword, "secret");
        click(a, R.id.buttonExport);
        answer("a.dat", AlertDialog.BUTTON_POSITIVE);
        File exported = new File(storage, "sendsilentmail/a.dat");
        // ISO-8859-1 maps every byte to one character, so any file decodes; "secret" must not
        // appear among those bytes.
        assertFalse(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.ISO_8859_1).contains("secret"));

        type(a, R.id.txtreceiver, "");
        type(a, R.id.txtsubject, "");
        picked(a, Constants.IMPORT_FILE, exported.getPath());
        assertEquals("to@x.test", text(a, R.id.txtreceiver));
        assertEquals("exported", text(a, R.id.txtsubject));
        assertEquals("secret", text(a, R.id.txtpassword));

        CMailTemplate2 t2 = new CMailTemplate2();
        t2.setReceiverAddresses("two@x.test");
        t2.setMailSubject("second");
        write(new File(storage, "t2.dat"), t2);
        picked(a, Constants.IMPORT_FILE, new File(storage, "t2.dat").getPath());
        assertEquals("two@x.test", text(a, R.id.txtreceiver));
        assertEquals("second", text(a, R.id.txtsubject));

        CMailTemplate t1 = new CMailTemplate();
        t1.setReceiverAddresses("one@x.test");
        write(new File(storage, "t1.dat"), t1);
        picked(a, Constants.IMPORT_FILE, new File(storage, "t1.dat").getPath());
        assertEquals("one@x.test", text(a, R.id.txtreceiver));

        write(new File(storage, "other.dat"), "no template");
        picked(a, Constants.IMPORT_FILE, new File(storage, "other.dat").getPath());
        // The refused import leaves the values of the previous import on screen.
        assertEquals(a.getString(R.string.cannot_import), ShadowToast.getTextOfLatestToast());
        assertEquals("one@x.test", text(a, R.id.txtreceiver));
    }

    @Test
    public void attachmentsBodyFileAuthBoxAndHelp() {
        MainActivity a = start();
        click(a, R.id.btnAddAttachment);
        press(AlertDialog.BUTTON_NEUTRAL);
        answer("typed.txt", AlertDialog.BUTTON_POSITIVE);
        ListView list = attachments(a);
        list.performItemClick(null, 0, 0);
        press(AlertDialog.BUTTON_NEUTRAL);
        answer("edited.txt", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertEquals("edited.txt", list.getItemAtPosition(0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Draws the list between changes; after an entry is added back, the test expects a
        // positive layout height for the list.
        list.draw(canvas);
        list.performItemClick(null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        list.draw(canvas);
        idle();
        click(a, R.id.btnAddAttachment);
        press(AlertDialog.BUTTON_NEUTRAL);
        answer("again.txt", AlertDialog.BUTTON_POSITIVE);
        list.draw(canvas);
        assertTrue(list.getLayoutParams().height > 0);

        click(a, R.id.buttonMailBodyFileSelect);
        press(AlertDialog.BUTTON_NEUTRAL);
        answer("body.txt", AlertDialog.BUTTON_POSITIVE);
        assertEquals("body.txt", text(a, R.id.txtMailBodyFilet));
        // A picked body file replaces the typed one with the full path.
        picked(a, Constants.SELECT_BODY_FILE, "/sdcard/other.txt");
        assertEquals("/sdcard/other.txt", text(a, R.id.txtMailBodyFilet));

        CheckBox auth = a.findViewById(R.id.checkBox1);
        // Unchecking the auth box hides the password field and checking it shows the field again.
        auth.setChecked(true);
        auth.setChecked(false);
        assertEquals(View.GONE, a.findViewById(R.id.txtpassword).getVisibility());
        auth.setChecked(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtpassword).getVisibility());

        click(a, R.id.toBCChelp);
        assertEquals(a.getString(R.string.tobcchelp), message());
    }

    @Test
    public void optionsFromTheMenuStoreEachToggle() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        Intent options = shadowOf(a).getNextStartedActivity();
        // Skips intents started earlier, such as ReleaseNotes on first start, until the options
        // screen's intent comes up.
        while (!OptionsActivity.class.getName().equals(options.getComponent().getClassName())) {
            options = shadowOf(a).getNextStartedActivity();
        }
        OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
        int[] boxes = {R.id.checkBox1, R.id.checkBox2, R.id.checkBoxEthernet, R.id.checkBox3, R.id.checkBox4,
                R.id.cbRequestReceiveMail, R.id.cbRequestReadConfirmation};
        String[] keys = {"sendonwifi", "sendondataplan", "sendonethernet", "allowuntrustedssl", "usemailqueue",
                "cbRequestReceiveConfirmation", "cbRequestReadConfirmation"};
        boolean[] before = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = o.findViewById(boxes[i]);
            before[i] = box.isChecked();
            box.performClick();
        }
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(o,
                o.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
        OptionsActivity reopened = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        for (int i = 0; i < boxes.length; i++) {
            // The start value is passed as the default, so a key that was never written fails the
            // check.
            assertEquals(keys[i], !before[i], prefs.getBoolean(keys[i], before[i]));
            assertEquals(keys[i], !before[i], ((CheckBox) reopened.findViewById(boxes[i])).isChecked());
        }
    }

    @Test
    public void fileChooserBrowsesAndHandsThePickedFileBack() throws Exception {
        File storage = mountStorage();
        File docs = new File(storage, "docs");
        new File(docs, "sub").mkdirs();
        new File(docs, "b.txt").createNewFile();
        new File(docs, "a.txt").createNewFile();

        MainActivity a = start();
        click(a, R.id.btnAddAttachment);
        // The positive button of the add dialog opens the chooser for result with request code
        // ADD_ATTACHMENT.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Constants.ADD_ATTACHMENT, started.requestCode);
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, started.intent).setup().get();
        assertEquals(chooser.getString(R.string.strPath) + storage.getAbsolutePath(), text(chooser, R.id.path));

        ListView list = chooser.getListView();
        list.performItemClick(null, shadowOf(list).findIndexOfItemContainingText("docs"), 0);
        assertEquals(4, list.getCount());
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("sub", list.getItemAtPosition(1));
        assertEquals("a.txt", list.getItemAtPosition(2));
        assertEquals("b.txt", list.getItemAtPosition(3));
        // ".." goes back to the storage root.
        list.performItemClick(null, 0, 0);
        assertEquals(chooser.getString(R.string.strPath) + storage.getAbsolutePath(), text(chooser, R.id.path));
        list.performItemClick(null, shadowOf(list).findIndexOfItemContainingText("docs"), 0);
        // Index 3 is b.txt; picking a file finishes the chooser with currDir and Filename set.
        list.performItemClick(null, 3, 0);

        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(docs.getAbsolutePath(), result.getStringExtra("currDir"));
        assertEquals("b.txt", result.getStringExtra("Filename"));
        // Hands the chooser's result to MainActivity, which adds the joined absolute path as the
        // first attachment.
        shadowOf(a).receiveResult(started.intent, shadowOf(chooser).getResultCode(), result);
        assertEquals(new File(docs, "b.txt").getAbsolutePath(), attachments(a).getItemAtPosition(0));
    }
}
