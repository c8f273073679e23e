/*
 * Shows and edits the settings of a send-mail plug-in action: SMTP host, port and credentials,
 * sender, To/CC/BCC recipients, subject, body, an optional body file and a list of attachment
 * paths. onCreate fills the form from a valid forwarded plug-in bundle, or on a fresh start from
 * stored preferences, and finish() packs the form back into the result bundle. The attachment
 * paths live in listItems, which the list view, template loading, the test send and finish() all
 * share. Saved templates are read from private files, after older file formats are migrated, and
 * can be applied or deleted through a spinner. A test message can be sent on a background task
 * without saving anything.
 */
package com.privanor.sendsilentmail.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privanor.sendsilentmail.CMailTemplate;
import com.privanor.sendsilentmail.CMailTemplate2;
import com.privanor.sendsilentmail.CMailTemplate3;
import com.privanor.sendsilentmail.Constants;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.R;
import com.privanor.sendsilentmail.bundle.BundleScrubber;
import com.privanor.sendsilentmail.bundle.PluginBundleManager;
import com.twofortyfouram.locale.BreadCrumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This is the settings {@link Activity} for the plug-in.
 * <p>
 * If a valid plug-in bundle is present in the incoming launching {@code Intent},
 * then the user edits the existing settings; otherwise this {@code Activity} is
 * being launched fresh.
 */

public final class EditActivity extends Activity {

    /**
     * Flag boolean to determine whether save and cancel have been pressed.
     * Needed because isFinishing is true if user pressed Save, or if user
     * pressed Cancel and Locale is finishing the plug-in activity.
     */
    private boolean mIsCancelled = false;

    /**
     * Attachment paths backing the list view through lva. Template loading, the forwarded bundle,
     * stored preferences, the chooser result and the manual-entry dialog add to it, and the test
     * send and finish() read it. Every change must be followed by lva.notifyDataSetChanged() for
     * the list view to show it.
     */
    ArrayList<String> listItems = new ArrayList<String>();
    ArrayAdapter<String> lva;
    ListView lv;
    Intent fchoose;
    /**
     * Assigned in onCreate to an ObscuredSharedPreferences over the private "sendsilentmail.cfg"
     * file. Because it is static, the wrapper from the most recent onCreate is the one every
     * instance and the background send read. It supplies form defaults, the once-only flags and
     * the allowuntrustedssl option.
     */
    static SharedPreferences prefs;
    Spinner spinner;
    ArrayAdapter<String> templateslva;
    /**
     * Names shown in the template spinner. onCreate rebuilds it with the no_template entry at
     * position 0, followed by the keys of Templates, so spinner positions above 0 map to template
     * names.
     */
    ArrayList<String> templateitems = new ArrayList<String>();

    /**
     * Holds the attachment last tapped in the list. The dialog callbacks run later, after
     * onItemClick has returned, and read this field to know which entry to remove or edit.
     */
    Object ItemToRemove = "";

    /**
     * Help URL
     */
    private static final String HELP_URL =
            "http://www.yourcompany.com/yourhelp.html";

    /*
    Variables needed for saving templates.
     */

    Hashtable<String, CMailTemplate3> Templates = new Hashtable<String, CMailTemplate3>();
    /**
     * Templates_old2 and Templates_old are only used while ConvertTemplates and ConvertTemplates2
     * migrate older template files. Templates, keyed by template name, is the map that the
     * spinner, loadTemplate, deleteTemplateListener and SaveTemplates work on.
     */
    Hashtable<String, CMailTemplate2> Templates_old2 = new Hashtable<String, CMailTemplate2>();
    Hashtable<String, CMailTemplate> Templates_old = new Hashtable<String, CMailTemplate>();
    /**
     * Set by loadTemplate to the name of the template last applied to the form.
     */
    String currentTemplate = "";

    /**
     * Copies the chosen template into every form field and the attachment list. Position 0 is the
     * no_template entry, which has no key in Templates, so the lookup returns null and the form is
     * left as it is.
     */
    private OnItemSelectedListener loadTemplate = new OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> a, View v, int position,
                                   long id) {

            if (Templates.get(spinner.getItemAtPosition(position)) == null)
                return;
            // Hashtable.contains tests values rather than keys, so this passes whenever the lookup
            // above found a template.
            if (!Templates.contains(Templates.get(spinner
                    .getItemAtPosition(position))))
                return;
            CMailTemplate3 template = Templates.get(spinner
                    .getItemAtPosition(position));
            CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
            final EditText edUsername = (EditText) findViewById(R.id.txtusername);
            final EditText edPassword = (EditText) findViewById(R.id.txtpassword);
            EditText edsmtphost = (EditText) findViewById(R.id.txtsmtphost);
            EditText edsender = (EditText) findViewById(R.id.txtsender);
            EditText edreceiver = (EditText) findViewById(R.id.txtreceiver);
            EditText edreceiverCC = (EditText) findViewById(R.id.txtreceiverCC);
            EditText edreceiverBCC = (EditText) findViewById(R.id.txtreceiverBCC);
            EditText edsmtpport = (EditText) findViewById(R.id.txtsmtpport);
            EditText edsubject = (EditText) findViewById(R.id.txtsubject);
            EditText edbody = (EditText) findViewById(R.id.txtmessage);
            EditText edBodyFile = (EditText) findViewById(R.id.txtMailBodyFilet);
            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);


            edUsername.setText(template.getMailUser());
            edPassword.setText(template.getMailPassword());
            edsmtphost.setText(template.getMailHost());
            edsender.setText(template.getSenderAddress());
            edreceiver.setText(template.getReceiverAddresses());
            edsmtpport.setText(template.getMailPort());
            edsubject.setText(template.getMailSubject());
            edbody.setText(template.getMailBody());
            edBodyFile.setText(template.getBodyFile());
            useHTML.setChecked(template.ismUseHTML());
            edreceiverCC.setText(template.getReceiverAddressesCC());
            edreceiverBCC.setText(template.getReceiverAddressesBCC());

            needsAuthentication.setChecked(template.getMailAuthRequired());

            // The attachment list is replaced, not merged. Stored paths end with '>' each, so
            // "a.jpg>b.pdf>" splits into "a.jpg" and "b.pdf"; String.split drops the trailing
            // empty piece, and the isEmpty test skips the single empty piece that an empty string
            // yields.
            listItems.clear();
            String[] attachedfiles = template.getMailAttachments().split(">");
            for (String item : attachedfiles) {
                if (!item.isEmpty()) {

                    listItems.add(item);
                }
            }
            lva.notifyDataSetChanged();
            currentTemplate = (String) spinner.getItemAtPosition(position);
        }

        public void onNothingSelected(AdapterView<?> a) {
        }

    };

    /**
     * The body-file dialog uses request code SELECT_BODY_FILE for the chooser, and manual entry
     * goes through getUserInput2 into the body-file field.
     */
    private OnClickListener selectBodyFileListener = new OnClickListener() {
        public void onClick(View v) {
            Log.v("sendsilentmail", "addattachmentListener");
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    EditActivity.this);
            alert.setTitle(getString(R.string.selectorenterfilename));
            alert.setMessage(R.string.selectorenterfilename_long);
            alert.setPositiveButton(R.string.selectfile,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            // The chosen path returns to onActivityResult under SELECT_BODY_FILE,
                            // so it lands in the body-file field rather than in the attachment
                            // list.
                            startActivityForResult(fchoose, Constants.SELECT_BODY_FILE);
                        }
                    });

            alert.setNegativeButton(R.string.cancel_string,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.setNeutralButton(getString(R.string.entermanually),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // With an empty default the entry field starts blank, and
                            // getUserInput2 writes whatever is typed into the body-file field.
                            getUserInput2(getString(R.string.entermanually),
                                    getString(R.string.entermanually), "");
                            dialog.dismiss();
                        }
                    });

            alert.show();

        }
    };


    /**
     * Tapping an attachment opens a three-way dialog: Yes removes it, No just closes, and the
     * neutral edit button reopens the path in getUserInput with the current text as its default.
     */
    private OnItemClickListener lvOnItemClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Log.v("sendsilentmail",
                    "Clicked on item: "
                            + lv.getItemAtPosition(position));

            ItemToRemove = lv.getItemAtPosition(position);

            AlertDialog alert = new AlertDialog.Builder(EditActivity.this)
                    .create();
            alert.setTitle(getString(R.string.help));
            alert.setMessage(getString(R.string.remattachment)
                    + lv.getItemAtPosition(position));
            alert.setCancelable(true);
            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // ArrayList.remove(Object) drops only the first equal entry, so if the
                            // same path was listed twice one copy stays in the list.
                            listItems.remove(ItemToRemove);
                            lva.notifyDataSetChanged();
                            dialog.dismiss();
                        }

                    });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                        }

                    });
            alert.setButton(DialogInterface.BUTTON_NEUTRAL,
                    getString(R.string.txtedit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // getUserInput removes the old path and appends the edited text, so an
                            // edited attachment moves to the end of the list and into that
                            // position in the saved '>' string.
                            getUserInput(getString(R.string.txtedit),
                                    getString(R.string.txtchangefilename),
                                    (String) ItemToRemove);

                            dialog.dismiss();
                        }

                    });
            alert.show();

            alert.show();

        }
    };

    /**
     * "Select file" opens the chooser with request code ADD_ATTACHMENT, which onActivityResult adds
     * to the attachments. "Enter manually" appends through getUserInput.
     */
    private OnClickListener addattachmentListener = new OnClickListener() {
        public void onClick(View v) {

            AlertDialog.Builder alert = new AlertDialog.Builder(
                    EditActivity.this);
            alert.setTitle(getString(R.string.selectorenterfilename));
            alert.setMessage(R.string.selectorenterfilename_long);
            alert.setPositiveButton(R.string.selectfile,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            startActivityForResult(fchoose, Constants.ADD_ATTACHMENT);

                        }
                    });

            alert.setNegativeButton(R.string.cancel_string,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.setNeutralButton(getString(R.string.entermanually),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // With an empty default, OK in getUserInput only appends. An empty
                            // entry is appended as well, but the isEmpty checks used when loading
                            // and sending skip it.
                            getUserInput(getString(R.string.entermanually),
                                    getString(R.string.entermanually), "");
                            dialog.dismiss();
                        }
                    });

            alert.show();


        }
    };

    /**
     * Every help button in onCreate is wired to this one listener, which picks the text by the id
     * of the clicked view and falls back to nohelpexists for any id not listed below.
     */
    private OnClickListener onHelpListener = new OnClickListener() {
        public void onClick(View v) {
            Log.v("sendsilentmail", "Help Listener: "
                    + String.valueOf(v.getId()));
            String helptext = getString(R.string.nohelpexists);
            if (v.getId() == R.id.subjecthelp)
                helptext = getString(R.string.subjecthelp);
            if (v.getId() == R.id.usernamehelp)
                helptext = getString(R.string.usernamehelp);
            if (v.getId() == R.id.userpasswordhelp)
                helptext = getString(R.string.userpasswordhelp);
            if (v.getId() == R.id.smtphosthelp)
                helptext = getString(R.string.smtphosthelp);
            if (v.getId() == R.id.smtporthelp)
                helptext = getString(R.string.smtpporthelp);
            if (v.getId() == R.id.fromhelp)
                helptext = getString(R.string.fromhelp);
            if (v.getId() == R.id.tohelp)
                helptext = getString(R.string.tohelp);
            if (v.getId() == R.id.texthelp)
                helptext = getString(R.string.texthelp);
            if (v.getId() == R.id.needsauthhelp)
                helptext = getString(R.string.needsauthhelp);
            if (v.getId() == R.id.toCChelp)
                helptext = getString(R.string.tocchelp);
            if (v.getId() == R.id.toBCChelp)
                helptext = getString(R.string.tobcchelp);
            AlertDialog alert = new AlertDialog.Builder(EditActivity.this)
                    .create();
            alert.setTitle(getString(R.string.help));
            alert.setMessage(helptext);

            // Not cancelable, so the dialog closes only through its single button.
            alert.setCancelable(false);
            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                        }

                    });


            alert.show();

        }
    };

    private OnClickListener sendTestMailListener = new OnClickListener() {
        public void onClick(View v) {
            // A new SendMyEmail is created per click because an AsyncTask instance can be executed
            // only once.
            SendMyEmail task = new SendMyEmail();
            task.execute();

        }
    };

    /**
     * Sends one message built from the current form and saves nothing. onPreExecute shows a
     * progress dialog on the UI thread, doInBackground builds and sends the Mail and returns a
     * text result, and onPostExecute shows that text in a dialog.
     */
    private class SendMyEmail extends AsyncTask {
        /**
         * Set in onPreExecute and dismissed at the end of doInBackground. If showing the dialog
         * threw, it stays null, the dismiss call throws, and the catch there absorbs it.
         */
        ProgressDialog pd = null;

        @Override
        protected Object doInBackground(Object... arg0) {
            EditText edUsername = (EditText) findViewById(R.id.txtusername);

            EditText edPassword = (EditText) findViewById(R.id.txtpassword);

            EditText edsmtphost = (EditText) findViewById(R.id.txtsmtphost);

            EditText edsender = (EditText) findViewById(R.id.txtsender);

            EditText edreceiver = (EditText) findViewById(R.id.txtreceiver);

            EditText edreceiverCC = (EditText) findViewById(R.id.txtreceiverCC);

            EditText edreceiverBCC = (EditText) findViewById(R.id.txtreceiverBCC);

            EditText edsmtpport = (EditText) findViewById(R.id.txtsmtpport);

            EditText edsubject = (EditText) findViewById(R.id.txtsubject);

            EditText edbody = (EditText) findViewById(R.id.txtmessage);
            EditText edBodyFile = (EditText) findViewById(R.id.txtMailBodyFilet);

            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);

            String[] toArr;
            if (edreceiver.getText().toString().contains(";")) {
                Log.v("sendsilentmail", "More than 1 receiver");
                String[] splitted = edreceiver.getText().toString().split(";");
                toArr = new String[splitted.length];
                int id = 0;
                for (String item : splitted) {
                    toArr[id] = item;
                    id++;
                }

            } else {
                Log.v("sendsilentmail", "Just one receiver");
                toArr = new String[1];
                toArr[0] = edreceiver.getText().toString();
            }

            // CC and BCC are split by the same rules as the To field above.
            String[] toCC;
            if (edreceiverCC.getText().toString().contains(";")) {
                Log.v("sendsilentmail", "More than 1 CC receiver");
                String[] splitted = edreceiverCC.getText().toString().split(";");
                toCC = new String[splitted.length];
                int id = 0;
                for (String item : splitted) {
                    toCC[id] = item;
                    id++;

                }

            } else {
                Log.v("sendsilentmail", "Just one CC receiver");
                toCC = new String[1];
                toCC[0] = edreceiverCC.getText().toString();
            }

            String[] toBCC;
            if (edreceiverBCC.getText().toString().contains(";")) {
                Log.v("sendsilentmail", "More than 1 BCC receiver");
                String[] splitted = edreceiverBCC.getText().toString().split(
                        ";");
                toBCC = new String[splitted.length];
                int id = 0;
                for (String item : splitted) {
                    toBCC[id] = item;
                    id++;

                }

            } else {
                Log.v("sendsilentmail", "Just one BCC receiver");
                toBCC = new String[1];
                toBCC[0] = edreceiverBCC.getText().toString();
            }
            // The credentials are taken from the fields whatever the state of the authentication
            // checkbox, which this method does not read.
            Mail m = new Mail(edUsername.getText().toString(), edPassword
                    .getText().toString());
            m.setSendHTML(useHTML.isChecked());
            m.setContext(getApplicationContext());
            m.setTo(toArr);
            m.setCC(toCC);
            m.setBCC(toBCC);
            m.setFrom(edsender.getText().toString());
            m.setSubject(edsubject.getText().toString());
            m.setBody(edbody.getText().toString());
            m.setsmtphost(edsmtphost.getText().toString());
            m.setport(edsmtpport.getText().toString());
            m.setBodyFile(edBodyFile.getText().toString());
            // The allowuntrustedssl preference defaults to false; only when it is true is
            // AcceptUnsecurecert(true) called, otherwise no call is made.
            if (prefs.getBoolean("allowuntrustedssl", false)) {
                m.AcceptUnsecurecert(true);
            }

            // Attachments are handled in two passes: first each listed directory contributes the
            // files directly inside it, then every path, listed or added, is resolved and attached
            // or reported.
            List<String> toAdd = new ArrayList<String>();
            List<String> sendItems = new ArrayList<String>(listItems);
            Log.v("SendSilentMail", "Prüfe auf Verzeichnisse");
            for (String item : sendItems) {
                if (!item.isEmpty()) {
                    try {
                        // Any exception here, for example listFiles returning null for a folder
                        // that cannot be read, is printed and that entry is skipped while the
                        // others go on.
                        File file = new File(item);
                        if (file.isDirectory()) {
                            Log.v("SendSilentMail", "Verzeichnis gefunden");
                            // Only files directly inside the directory are added
                            File[] files = file.listFiles();
                            for (File child : files) {
                                if (!child.isDirectory()) {
                                    // getCanonicalFile turns each child into its canonical
                                    // absolute path, so files found in a folder are attached by
                                    // full path.
                                    toAdd.add(String.valueOf(child.getCanonicalFile()));
                                    Log.v("SendSilentMail", "Datei aus Verzeichnis hinzufügen: " + String.valueOf(child.getCanonicalFile()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // The expanded files go into a copy of listItems, so the list shown in the attachment
            // view and serialized by finish() keeps the folder alone.
            Log.v("SendSilentMail", "Neue Dateien hinzufügen");
            if (toAdd.size() > 0) {
                for (String cta : toAdd) {
                    sendItems.add(cta);
                    Log.v("SendSilentMail", cta);
                }
            }

            // A path that exists and is a file is attached as written. Otherwise the same text is
            // tried under the external storage directory, so a relative entry such as
            // "Download/a.pdf" can be attached from there. If neither is a file, a warning naming
            // the path is appended to the body, except for listed folders.
            for (String item : sendItems) {
                if (!item.isEmpty()) {
                    try {
                        File file = new File(item);
                        if (!file.exists() || file.isDirectory()) {
                            if (!((new File(Environment
                                    .getExternalStorageDirectory()
                                    + "/"
                                    + item)).exists())
                                    || new File(Environment.getExternalStorageDirectory() + "/" + item).isDirectory()) {
                                // A listed folder's files are attached already
                                if (!file.isDirectory()) {
                                    m.setBody(m.getBody()
                                            + "\n *** Warning: Couldn't find file "
                                            + item);
                                }
                            } else {
                                m.addAttachment(Environment
                                        .getExternalStorageDirectory()
                                        + "/"
                                        + item);
                            }
                        } else {
                            m.addAttachment(item);
                        }
                    } catch (Exception e) {
                        // An exception while resolving one entry also becomes a warning in the
                        // body, with the exception message, so the remaining attachments and the
                        // send still go ahead.
                        m.setBody(m.getBody()
                                + "\n *** Warning: Couldn't find file " + item
                                + "\n" + e.getMessage());
                        e.printStackTrace();
                    }
                }

            }
            // The result text is the success string; or, when send() returns false, every line of
            // m.lasterrors each followed by a newline; or, when it throws, the failure string plus
            // the exception's localized message.
            String testresult;
            try {
                testresult = "";
                if (m.send()) {
                    Log.e("SendSilentMail", getText(R.string.send_success)
                            .toString());
                    testresult = getText(R.string.send_success).toString();
                } else {
                    Log.e("SendSilentMail", getText(R.string.send_failed)
                            .toString());
                    for (String str : m.lasterrors) {
                        testresult += str + "\n";
                    }
                }

            } catch (Exception e) {
                Log.e("SendSilentMail", getText(R.string.send_failed)
                        .toString());
                testresult = getText(R.string.send_failed) + "\n"
                        + e.getLocalizedMessage();
                e.printStackTrace();
            }

            // Dismissal is attempted from the worker thread; any exception is caught so the result
            // still reaches onPostExecute.
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return testresult;
        }

        /**
         * Runs on the UI thread with the string returned by doInBackground and shows it in a
         * non-cancelable dialog; exceptions while building or showing the dialog are printed and
         * ignored.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String testresult = (String) result;
            try {
                AlertDialog alert = new AlertDialog.Builder(EditActivity.this)
                        .create();
                alert.setTitle(getString(R.string.help));
                alert.setMessage(testresult);
                alert.setCancelable(false);

                alert.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }

                        });
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is up before sending
         * begins.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                pd = ProgressDialog.show(EditActivity.this, "Please wait...",
                        "Send Email");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Both the launching Intent and its nested plug-in bundle are passed to BundleScrubber
        // before any of their extras is read below.
        BundleScrubber.scrub(getIntent());
        BundleScrubber
                .scrub(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        setContentView(R.layout.main);

		/*
		 * This is required to customize the breadcrumb Title on Android 3.0 and
		 * higher
		 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 the title becomes the calling app's label and the breadcrumb goes into
            // the action bar subtitle in onCreateOptionsMenu; older versions put the breadcrumb in
            // the title itself.
            setupTitleApi11();
        } else {
            setTitle(BreadCrumber.generateBreadcrumb(
                    getApplicationContext(), getIntent(),
                    getString(R.string.plugin_name)));
        }

        CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
        if (needsAuthentication != null) {
            // Registered before the bundle or preference values are applied further down, so those
            // setChecked calls update the username and password visibility. The listener fires
            // only when the checked state actually changes.
            needsAuthentication.setOnCheckedChangeListener(needsauthListener);
        }

        lv = (ListView) findViewById(R.id.lvAttachments);

        lv.setOnItemClickListener(lvOnItemClickListener);
        // lva wraps listItems itself, so edits to the list appear after notifyDataSetChanged
        // without building a new adapter.
        lva = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, listItems);
        lv.setAdapter(lva);

        // savedInstanceState is only logged here; it is checked again below to decide whether
        // preference defaults are loaded.
        if (savedInstanceState == null) {
            Log.v("sendsilentmail", "no saved instance");
        } else {
            Log.v("sendsilentmail", "saved instance");
        }

        // fchoose is reused for both chooser requests; only the request code tells
        // onActivityResult where the chosen path goes.
        fchoose = new Intent(this, FileChooser.class);
        prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(
                "sendsilentmail.cfg", Context.MODE_PRIVATE));

        /*
        Read the templates from the file.
         */

        ReadTemplates();

        spinner = (Spinner) findViewById(R.id.SpinnerTemplates);
        templateslva = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, templateitems);
        templateslva
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(templateslva);
        // Position 0 will be the no_template entry, which loadTemplate ignores, so the first
        // selection leaves the form untouched.
        spinner.setOnItemSelectedListener(loadTemplate);
        String name;
        Enumeration<String> en = Templates.keys();
        // templateitems is cleared here, so names added during the conversions in ReadTemplates
        // are replaced by the keys now in Templates, listed in Hashtable enumeration order rather
        // than sorted.
        templateitems.clear();
        templateitems.add(getString(R.string.no_template));
        while (en.hasMoreElements()) {
            name = en.nextElement();
            Log.v("sendsilentmail", "Item added " + name);
            templateitems.add(name);
        }
        templateslva.notifyDataSetChanged();


        /*
        Show the release notes once for each installed version.
         */

        try {

            // HasRead holds the versionName for which release notes were last shown. On first run
            // it is "" and differs from a non-empty version name, so ReleaseNotes opens and the
            // current name is stored; a new versionName shows them again.
            if (!prefs.getString("HasRead", "").equals(getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName)) {
                Intent releasenotes = new Intent(this, ReleaseNotes.class);
                startActivity(releasenotes);
                prefs.edit()
                        .putString("HasRead",
                                getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName).commit();
                Log.v("sendsilentmail", "Version:" + getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);

            }
        } catch (NameNotFoundException e2) {
            e2.printStackTrace();
        }


        // handle already config plug in
        final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        // A valid forwarded bundle means an existing action is being edited, so the form is filled
        // from it and the stored preferences are not used.
        if (PluginBundleManager.isBundleValid(forwardedBundle)) {


            Log.v("sendsilentmail", "Bundle valid");


            EditText edUsername = (EditText) findViewById(R.id.txtusername);
            EditText edPassword = (EditText) findViewById(R.id.txtpassword);
            EditText edsmtphost = (EditText) findViewById(R.id.txtsmtphost);
            EditText edsender = (EditText) findViewById(R.id.txtsender);
            EditText edreceiver = (EditText) findViewById(R.id.txtreceiver);
            EditText edreceiverCC = (EditText) findViewById(R.id.txtreceiverCC);
            EditText edreceiverBCC = (EditText) findViewById(R.id.txtreceiverBCC);
            EditText edsmtpport = (EditText) findViewById(R.id.txtsmtpport);
            EditText edsubject = (EditText) findViewById(R.id.txtsubject);
            EditText edbody = (EditText) findViewById(R.id.txtmessage);
            EditText edBodyFile = (EditText) findViewById(R.id.txtMailBodyFilet);

            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);
            ImageButton addattachment = (ImageButton) findViewById(R.id.btnAddAttachment);


            // attachedfiles uses the '>'-terminated format that finish() writes; the paths are
            // appended to whatever listItems already holds.
            if (forwardedBundle.containsKey("attachedfiles")) {
                String[] attachedfiles = forwardedBundle.getString(
                        "attachedfiles").split(">");

                for (String item : attachedfiles) {
                    if (!item.isEmpty()) {

                        listItems.add(item);
                    }
                }
                lva.notifyDataSetChanged();

            }

            addattachment.setOnClickListener(addattachmentListener);

            // These keys are read without a containsKey check; a missing key returns null, which
            // setText shows as empty text.
            edUsername.setText(forwardedBundle.getString("username"));
            edPassword.setText(forwardedBundle.getString("password"));
            edsmtphost.setText(forwardedBundle.getString("smtphost"));
            edsender.setText(forwardedBundle.getString("sender"));
            edreceiver.setText(forwardedBundle.getString("receiver"));
            edsmtpport.setText(forwardedBundle.getString("smtpport"));
            edsubject.setText(forwardedBundle.getString("subject"));
            edbody.setText(forwardedBundle.getString("message"));
            // The body-file, HTML, CC and BCC keys are guarded by containsKey, so a bundle without
            // them keeps the layout's values for those fields.
            if (forwardedBundle.containsKey("bodyfile")) {
                edBodyFile.setText(forwardedBundle.getString("bodyfile"));
            }
            if (forwardedBundle.containsKey("useHTML")) {
                useHTML.setChecked(forwardedBundle.getBoolean("useHTML"));
            }
            if (forwardedBundle.containsKey("cc")) {
                edreceiverCC.setText(forwardedBundle.getString("cc"));
            }
            if (forwardedBundle.containsKey("bcc")) {
                edreceiverBCC.setText(forwardedBundle.getString("bcc"));
            }

            // finish() stores auth as the string "true" or "false" from String.valueOf, so only an
            // exact "true" checks the box.
            if (forwardedBundle.getString("auth").equals("true")) {
                needsAuthentication.setChecked(true);
            } else {
                needsAuthentication.setChecked(false);
            }

        } else {
            Log.v("sendsilentmail", "Bundle invalid");

        }

        // Preference defaults load only on a fresh start without a valid bundle; on recreation the
        // fields keep the text the platform restored into them.
        if ((savedInstanceState == null)
                && (!PluginBundleManager.isBundleValid(forwardedBundle))) {

            // MessageShown defaults to "no", so the support message appears on the first such
            // start and is then marked "yes" and not shown again.
            if (prefs.getString("MessageShown", "no").equals("no")) {

                AlertDialog alert = new AlertDialog.Builder(EditActivity.this)
                        .create();
                alert.setTitle(getString(R.string.help));
                alert.setMessage(getString(R.string.support));
                alert.setCancelable(false);
                alert.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }

                        });
                alert.show();
                prefs.edit().putString("MessageShown", "yes").commit();
            }

            EditText edUsername = (EditText) findViewById(R.id.txtusername);
            EditText edPassword = (EditText) findViewById(R.id.txtpassword);
            EditText edsmtphost = (EditText) findViewById(R.id.txtsmtphost);
            EditText edsender = (EditText) findViewById(R.id.txtsender);
            EditText edreceiver = (EditText) findViewById(R.id.txtreceiver);
            EditText edreceiverCC = (EditText) findViewById(R.id.txtreceiverCC);
            EditText edreceiverBCC = (EditText) findViewById(R.id.txtreceiverBCC);
            EditText edsmtpport = (EditText) findViewById(R.id.txtsmtpport);
            EditText edsubject = (EditText) findViewById(R.id.txtsubject);
            EditText edbody = (EditText) findViewById(R.id.txtmessage);
            EditText edBodyFile = (EditText) findViewById(R.id.txtMailBodyFilet);
            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);

            // smtphost and smtpport fall back to "smtp.gmail.com" and "465" when not stored; the
            // other text fields fall back to null, which shows as empty.
            edUsername.setText(prefs.getString("username", null));
            edPassword.setText(prefs.getString("password", null));
            edsmtphost.setText(prefs.getString("smtphost", "smtp.gmail.com"));
            edsender.setText(prefs.getString("sender", null));
            edreceiver.setText(prefs.getString("receiver", null));
            edsmtpport.setText(prefs.getString("smtpport", "465"));
            edsubject.setText(prefs.getString("subject", null));
            edbody.setText(prefs.getString("message", null));
            if (prefs.contains("bodyfile")) {
                edBodyFile.setText(prefs.getString("bodyfile", null));
            }
            if (prefs.contains("useHTML")) {
                useHTML.setChecked(prefs.getBoolean("useHTML", true));
            }
            if (prefs.contains("cc")) {
                edreceiverCC.setText(prefs.getString("cc", ""));
            }
            if (prefs.contains("bcc")) {
                edreceiverBCC.setText(prefs.getString("bcc", ""));
            }

            if (prefs.getString("auth", "false").equals("true")) {
                needsAuthentication.setChecked(true);
            } else {
                needsAuthentication.setChecked(false);
            }

            // Same '>' format as the bundle's attachedfiles; with no stored value the "" default
            // splits to one empty piece, which the isEmpty test skips.
            String[] attachedfiles = prefs.getString("attachedfiles", "").split(
                    ">");
            for (String item : attachedfiles) {
                if (!item.isEmpty()) {

                    listItems.add(item);
                }
            }
            lva.notifyDataSetChanged();

        }


        /*
        Intialize button to delete a template
         */

        ImageButton deleteTemplate = (ImageButton) findViewById(R.id.deletetemplate);
        // Each listener below is set only when its view exists in the inflated layout.
        if (deleteTemplate != null) {
            deleteTemplate.setOnClickListener(deleteTemplateListener);
        }



		/*
		 * Set help button click listener
		 */
        ImageButton ib = (ImageButton) findViewById(R.id.subjecthelp);
        if (ib != null) {
            ib.setOnClickListener(onHelpListener);
        }
        ImageButton ib1 = (ImageButton) findViewById(R.id.userpasswordhelp);
        if (ib1 != null) {
            ib1.setOnClickListener(onHelpListener);
        }
        ImageButton ib2 = (ImageButton) findViewById(R.id.userpasswordhelp);
        if (ib2 != null) {
            ib2.setOnClickListener(onHelpListener);
        }
        ImageButton ib3 = (ImageButton) findViewById(R.id.smtphosthelp);
        if (ib3 != null) {
            ib3.setOnClickListener(onHelpListener);
        }
        ImageButton ib4 = (ImageButton) findViewById(R.id.smtporthelp);
        if (ib4 != null) {
            ib4.setOnClickListener(onHelpListener);
        }
        ImageButton ib5 = (ImageButton) findViewById(R.id.fromhelp);
        if (ib5 != null) {
            ib5.setOnClickListener(onHelpListener);
        }
        ImageButton ib6 = (ImageButton) findViewById(R.id.tohelp);
        if (ib6 != null) {
            ib6.setOnClickListener(onHelpListener);
        }
        ImageButton ib7 = (ImageButton) findViewById(R.id.texthelp);
        if (ib7 != null) {
            ib7.setOnClickListener(onHelpListener);
        }
        ImageButton ib8 = (ImageButton) findViewById(R.id.usernamehelp);
        if (ib8 != null) {
            ib8.setOnClickListener(onHelpListener);
        }
        ImageButton ib9 = (ImageButton) findViewById(R.id.needsauthhelp);
        if (ib9 != null) {
            ib9.setOnClickListener(onHelpListener);
        }
        ImageButton ib10 = (ImageButton) findViewById(R.id.toCChelp);
        if (ib10 != null) {
            ib10.setOnClickListener(onHelpListener);
        }
        ImageButton ib11 = (ImageButton) findViewById(R.id.toBCChelp);
        if (ib11 != null) {
            ib11.setOnClickListener(onHelpListener);
        }

        ImageButton addattachment = (ImageButton) findViewById(R.id.btnAddAttachment);
        if (addattachment != null) {
            addattachment.setOnClickListener(addattachmentListener);

        }
        ImageButton selectBodyFile = (ImageButton) findViewById(R.id.buttonMailBodyFileSelect);
        if (selectBodyFile != null) {
            selectBodyFile.setOnClickListener(selectBodyFileListener);
        }

        Button testemail = (Button) findViewById(R.id.buttontest);

        if (testemail != null) {
            testemail.setOnClickListener(sendTestMailListener);

        }

    }

    /**
     * Text-entry dialog seeded with def that, on OK, copies the typed text into the body-file
     * field. Its listItems removal step mirrors getUserInput; the only caller here passes "", for
     * which that step does not run. Cancel leaves the field unchanged.
     */
    private void getUserInput2(String title, String msg, final String def) {
        Log.v("sendsilentmail", "getUserInput");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title);
        alert.setMessage(msg);

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setText(def);

        alert.setView(input);
        alert.setPositiveButton(R.string.ok_string,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if ((def != "") && (listItems.contains(def))) {
                            listItems.remove(def);

                        }
                        EditText edt = (EditText) findViewById(R.id.txtMailBodyFilet);
                        edt.setText(input.getText().toString());
                        dialog.dismiss();
                    }
                });

        alert.setNegativeButton(R.string.cancel_string,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.show();

    }

    /*
    Converts templates stored in templates.dat to the templates2.dat format.
     */
    private void ConvertTemplates() {
        // Migrates the oldest format: when templates.dat exists, each entry is copied field by
        // field into a CMailTemplate2 in Templates_old2, the map is written as templates2.dat, and
        // templates.dat is deleted.
        File file = getFileStreamPath("templates.dat");
        if (file.exists()) {

            try {
                FileInputStream fis = openFileInput("templates.dat");

                ObjectInputStream ois = new ObjectInputStream(fis);


                Templates_old = (Hashtable<String, CMailTemplate>) ois
                        .readObject();


                Templates.clear();
                String name;
                Enumeration<String> en = Templates_old.keys();

                CMailTemplate2 t2;

                // Only the fields set in this loop are carried over, and HTML is switched on for
                // every converted entry.
                while (en.hasMoreElements()) {
                    t2 = new CMailTemplate2();
                    name = en.nextElement();
                    t2.setMailAttachments(Templates_old.get(name)
                            .getMailAttachments());
                    t2.setMailAuthRequired(Templates_old.get(name)
                            .getMailAuthRequired());
                    t2.setMailHost(Templates_old.get(name).getMailHost());
                    t2.setMailPassword(Templates_old.get(name).getMailPassword());
                    t2.setMailPort(Templates_old.get(name).getMailPort());
                    t2.setMailSubject(Templates_old.get(name).getMailSubject());
                    t2.setMailUser(Templates_old.get(name).getMailUser());
                    t2.setReceiverAddresses(Templates_old.get(name)
                            .getReceiverAddresses());
                    t2.setSenderAddress(Templates_old.get(name)
                            .getSenderAddress());
                    t2.setmUseHTML(true);
                    Templates_old2.put(name, t2);

                    Log.v("sendsilentmail", "Item added " + name);
                    templateitems.add(name);
                }

                ois.close();
                fis.close();
                // templates2.dat is written before templates.dat is deleted, and both steps sit
                // inside the try, so a failure at any point leaves templates.dat in place and the
                // migration runs again on the next start.
                SaveTemplates2();
                file.delete();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Converts templates stored in templates2.dat to the current templates3.dat format.
     */
    private void ConvertTemplates2() {
        // Second migration step, which also picks up the file ConvertTemplates may just have
        // written: each CMailTemplate2 in templates2.dat becomes a CMailTemplate3 in Templates,
        // SaveTemplates writes templates3.dat, and templates2.dat is then deleted.
        File file = getFileStreamPath("templates2.dat");
        if (file.exists()) {

            try {
                templateitems.clear();
                FileInputStream fis = openFileInput("templates2.dat");

                ObjectInputStream ois = new ObjectInputStream(fis);


                Templates_old2 = (Hashtable<String, CMailTemplate2>) ois
                        .readObject();


                // Templates is cleared first, so the templates3.dat written below holds only the
                // entries converted here.
                Templates.clear();
                String name;
                Enumeration<String> en = Templates_old2.keys();

                CMailTemplate3 t3;

                while (en.hasMoreElements()) {
                    t3 = new CMailTemplate3();
                    name = en.nextElement();
                    t3.setMailAttachments(Templates_old2.get(name)
                            .getMailAttachments());
                    t3.setMailAuthRequired(Templates_old2.get(name)
                            .getMailAuthRequired());
                    t3.setMailHost(Templates_old2.get(name).getMailHost());
                    t3.setMailPassword(Templates_old2.get(name).getMailPassword());
                    t3.setMailPort(Templates_old2.get(name).getMailPort());
                    t3.setMailSubject(Templates_old2.get(name).getMailSubject());
                    t3.setMailUser(Templates_old2.get(name).getMailUser());
                    t3.setReceiverAddresses(Templates_old2.get(name)
                            .getReceiverAddresses());
                    t3.setSenderAddress(Templates_old2.get(name)
                            .getSenderAddress());
                    // Unlike the first step, this one also carries over the HTML flag, the body
                    // file, the body and the name.
                    t3.setmUseHTML(Templates_old2.get(name).ismUseHTML());
                    t3.setBodyFile(Templates_old2.get(name).getBodyFile());
                    t3.setMailBody(Templates_old2.get(name).getMailBody());
                    t3.setName(Templates_old2.get(name).getName());
                    Templates.put(name, t3);

                    Log.v("sendsilentmail", "Item added " + name);
                    templateitems.add(name);
                }

                ois.close();
                fis.close();
                SaveTemplates();
                file.delete();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Reads the stored templates if the file templates3.dat exists.
     */

    private void ReadTemplates() {

        // The two conversions must run in this order so that a templates.dat can pass through
        // templates2.dat to templates3.dat in a single start. Any exception, including a missing
        // templates3.dat, is swallowed, and Templates keeps whatever the conversions left in it,
        // otherwise its empty initial map.
        try {
            // Reading the object from a file
            ConvertTemplates();
            ConvertTemplates2();

            Log.v("sendsilentmail", "ReadTemplates");
            FileInputStream fis = openFileInput("templates3.dat");

            ObjectInputStream ois = new ObjectInputStream(fis);


            Templates = (Hashtable<String, CMailTemplate3>) ois
                    .readObject();
            ois.close();
            fis.close();


        } catch (Exception e) {

        }
    }

    /*
    Saves all stored templates to the file templates3.dat
     */

    private void SaveTemplates() {
        // Writes the whole Templates map by Java serialization. MODE_PRIVATE replaces the file, so
        // each save stores exactly the current map; failures are printed and not reported to the
        // user.
        try {
            Log.v("sendsilentmail", "SaveTemplates");
            FileOutputStream fo = openFileOutput("templates3.dat",
                    Context.MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fo);
            oos.writeObject(Templates);
            oos.close();
            fo.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes Templates_old2 to templates2.dat; called only from ConvertTemplates as the middle
     * step of migration.
     */
    private void SaveTemplates2() {
        try {
            Log.v("sendsilentmail", "SaveTemplates");
            FileOutputStream fo = openFileOutput("templates2.dat",
                    Context.MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fo);
            oos.writeObject(Templates_old2);
            oos.close();
            fo.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // ADD_ATTACHMENT comes from the attachment picker. A path that is already in the list is
        // not added a second time. SELECT_BODY_FILE fills the body-file field.
        switch (requestCode) {
            // The path arrives in the SelectedFile extra; RESULT_OK is checked first, so a
            // cancelled chooser changes nothing.
            case Constants.ADD_ATTACHMENT:
                if (resultCode == RESULT_OK) {
                    Log.v("SendSilentMail",
                            "File selected:"
                                    + data.getStringExtra("SelectedFile"));
                    if (!listItems.contains(data.getStringExtra("SelectedFile"))) {
                        listItems.add(data.getStringExtra("SelectedFile")
                                .toString());
                        Log.v("sendsilentmail",
                                "Items:" + String.valueOf(listItems.size()));
                        for (String item : listItems) {
                            Log.v("sendsilentmail", item);
                        }
                        lva.notifyDataSetChanged();
                    }

                }
                break;
            case Constants.SELECT_BODY_FILE:
                if (resultCode == RESULT_OK) {
                    EditText edBodyFile = (EditText) findViewById(R.id.txtMailBodyFilet);
                    edBodyFile.setText(data.getStringExtra("SelectedFile"));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

		/*
		 * Back saves the settings just like the save menu item.
		 */
        mIsCancelled = false;
        // With mIsCancelled false, finish() returns RESULT_OK with the form packed into the result
        // Intent.
        finish();
    }

    /**
     * Sets the title to the calling package's application label. If the lookup throws
     * NameNotFoundException, the label stays null and the default title is kept.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupTitleApi11() {
        CharSequence callingApplicationLabel = null;
        try {
            callingApplicationLabel =
                    getPackageManager()
                            .getApplicationLabel(
                                    getPackageManager().getApplicationInfo(
                                            getCallingPackage(),
                                            0));

        } catch (final NameNotFoundException e) {

        }

        if (callingApplicationLabel != null) {
            setTitle(callingApplicationLabel);

        }
    }

    /**
     * Every way out of the activity goes through here. When not cancelled, the current form is
     * packed into a plug-in bundle and returned with RESULT_OK, so saving does not depend on which
     * control closed the activity.
     */
    @Override
    public void finish() {

		/*
		 * If this Activity has been cancelled, then return RESULT_CANCELED.
		 */
        if (mIsCancelled) {
            setResult(RESULT_CANCELED);
        } else {
            final Intent resultIntent = new Intent();

			/*
			 * This extra is the data to ourselves: either for the Activity or the BroadcastReceiver.
			 * Can use the extras to store anything we want.
			 */

            final Bundle resultBundle = new Bundle();

            EditText edUsername = (EditText) findViewById(R.id.txtusername);
            EditText edPassword = (EditText) findViewById(R.id.txtpassword);
            EditText edsmtphost = (EditText) findViewById(R.id.txtsmtphost);
            EditText edsender = (EditText) findViewById(R.id.txtsender);
            EditText edreceiver = (EditText) findViewById(R.id.txtreceiver);
            EditText edreceiverCC = (EditText) findViewById(R.id.txtreceiverCC);
            EditText edreceiverBCC = (EditText) findViewById(R.id.txtreceiverBCC);
            EditText edsmtpport = (EditText) findViewById(R.id.txtsmtpport);
            EditText edsubject = (EditText) findViewById(R.id.txtsubject);
            EditText edbody = (EditText) findViewById(R.id.txtmessage);
            EditText edBodyFile = (EditText) findViewById(R.id.txtMailBodyFilet);
            CheckBox needsAuthentication = (CheckBox) findViewById(R.id.checkBox1);
            CheckBox useHTML = (CheckBox) findViewById(R.id.checkBoxUseHTML);

            // Each path gets a trailing '>', so ["a.jpg", "b.pdf"] becomes "a.jpg>b.pdf>" and an
            // empty list gives "". The readers split on '>' and skip empty pieces.
            String attachedfiles = "";
            for (String item : listItems) {
                attachedfiles += item + ">";
            }

            // The plug-in version code from Constants.getVersionCode is stored alongside the
            // settings.
            resultBundle.putInt(
                    PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE,
                    Constants.getVersionCode(this));

            // The keys written here are the ones onCreate reads back from a forwarded bundle, so
            // renaming one means changing both places.
            resultBundle.putString("username", edUsername.getText().toString());
            resultBundle.putString("password", edPassword.getText().toString());
            resultBundle.putString("smtphost", edsmtphost.getText().toString());

            resultBundle.putString("sender", edsender.getText().toString());

            resultBundle
                    .putString("receiver", edreceiver.getText().toString());
            resultBundle.putString("cc", edreceiverCC.getText().toString());
            resultBundle.putString("bcc", edreceiverBCC.getText().toString());
            resultBundle.putString("smtpport", edsmtpport.getText().toString());

            resultBundle.putString("subject", edsubject.getText().toString());
            resultBundle.putString("message", edbody.getText().toString());
            // Stored as the string "true" or "false", which is exactly what onCreate compares
            // against.
            resultBundle.putString("auth", String.valueOf(needsAuthentication
                    .isChecked()));

            resultBundle.putString("attachedfiles", attachedfiles);
            resultBundle.putString("bodyfile", edBodyFile.getText().toString());
            resultBundle.putBoolean("useHTML", useHTML.isChecked());

			/*
			 * This extra is the data to ourselves: either for the Activity or the BroadcastReceiver.
			 * Can use the extras to store anything we want.
			 */
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

			/*
			 * An Intent extra called VARIABLE_REPLACE_KEYS can specify the Variable names
			 * that should be replaced.
			 */
            resultIntent.putExtra(
                    "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS",
                    "username password smtphost sender receiver smtpport message subject attachedfiles bodyfile cc bcc");

			/*
			 * This String may show up in the Locale UI, so it needs to be kept short.
			 */
            resultIntent
                    .putExtra(
                            "com.twofortyfouram.locale.intent.extra.BLURB",
                            edsender.getText().toString()
					+ " / " + edreceiver.getText().toString()
					+ " / " + edsubject.getText().toString());

            setResult(RESULT_OK, resultIntent);
        }

        // super.finish() runs last so the result set above is the one delivered.
        super.finish();
    }

    /**
     * Action bar changes depend on API level: the breadcrumb subtitle from API 11, and the up
     * arrow and caller's icon from API 14.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setupActionBarApi11();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupActionBarApi14();
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBarApi11() {
        final String breadcrumbTitle =
                BreadCrumber.generateBreadcrumb(
                        getApplicationContext(),
                        getIntent(),
                        getString(R.string.plugin_name));

        getActionBar().setSubtitle(breadcrumbTitle);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBarApi14() {
        // If the caller's icon cannot be found, the exception is ignored and the default icon
        // stays.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            getActionBar().setIcon(
                    getPackageManager().getApplicationIcon(getCallingPackage()));
        } catch (final NameNotFoundException e) {
        }
    }

    /**
     * Home and Save both leave mIsCancelled as it is, false unless set, and so return the form;
     * Don't save sets it first, making finish() return RESULT_CANCELED. Other ids go to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        boolean result = true;

        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.twofortyfouram_locale_menu_help) {
            // The help item is consumed without further action
        } else if (id == R.id.twofortyfouram_locale_menu_dontsave) {
            mIsCancelled = true;
            finish();
        } else if (id == R.id.twofortyfouram_locale_menu_save) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Shows the username and password labels and fields when authentication is checked and hides
     * them with GONE otherwise. Their text is kept and is still read by the test send and
     * finish().
     */
    private OnCheckedChangeListener needsauthListener = new OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int iVisible = View.GONE;
            if (isChecked) {
                iVisible = View.VISIBLE;
            }

            TextView tvUsername = (TextView) findViewById(R.id.textViewUsername);
            EditText edUsername = (EditText) findViewById(R.id.txtusername);
            TextView tvPassword = (TextView) findViewById(R.id.TextViewPassword);
            EditText edPassword = (EditText) findViewById(R.id.txtpassword);

            tvUsername.setVisibility(iVisible);
            edUsername.setVisibility(iVisible);
            tvPassword.setVisibility(iVisible);
            edPassword.setVisibility(iVisible);

        }
    };


    // Called when the delete template button is clicked
    private OnClickListener deleteTemplateListener = new OnClickListener() {
        public void onClick(View v) {
            Log.v("sendsilentmail", "deleteTemplateListener");


            // The no_template entry cannot be deleted, so clicks while it is selected do nothing.
            if (!spinner.getSelectedItem().toString().equals(getString(R.string.no_template))) {

                AlertDialog.Builder alert = new AlertDialog.Builder(
                        EditActivity.this);
                alert.setTitle(getString(R.string.deletetemplate));
                alert.setMessage(getString(R.string.deletetemplatemsg));

                alert.setPositiveButton(R.string.ok_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The selected name is read from the spinner again here, so both
                                // removals must come before setSelection(0) turns the selection
                                // into no_template. SaveTemplates runs right after the map change
                                // so templates3.dat matches it.
                                Templates.remove(spinner.getSelectedItem().toString());
                                SaveTemplates();
                                templateitems.remove(spinner.getSelectedItem().toString());
                                spinner.setSelection(0);
                                templateslva.notifyDataSetChanged();

                                dialog.dismiss();


                            }
                        });

                alert.setNegativeButton(R.string.cancel_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                dialog.dismiss();
                            }
                        });

                alert.show();


            }

        }
    };


    /**
     * Text-entry dialog for attachment paths, seeded with def. On OK a non-empty def is treated as
     * the path being edited: its first occurrence is removed and the typed text appended, so edits
     * move to the end. With the "" default it only appends, and Cancel changes nothing.
     */
    private void getUserInput(String title, String msg, final String def) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title);
        alert.setMessage(msg);

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setText(def);

        alert.setView(input);
        alert.setPositiveButton(R.string.ok_string,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if ((def != "") && (listItems.contains(def))) {
                            listItems.remove(def);

                        }
                        listItems.add(input.getText().toString());
                        lva.notifyDataSetChanged();
                        dialog.dismiss();


                    }

                });

        alert.setNegativeButton(R.string.cancel_string,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }

                });

        alert.show();

    }

}
