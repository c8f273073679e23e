/*
 * Handles a Locale fire-setting broadcast by sending an email described by the plug-in bundle, or
 * by serializing it to a queue file on external storage when no allowed network is connected or
 * the send fails. onReceive first moves itself off the main thread through runOffMainThread, then
 * holds a partial wake lock, reads network preferences, scrubs and validates the bundle, and runs
 * the mail work on a second thread that it joins. That thread compares connected Wi-Fi, mobile and
 * Ethernet networks with the preferences and either builds and sends a Mail with recipients and
 * attachments, or writes a CMailTemplate3 queue file. The fields carry preferences, the context
 * and the success flag between onReceive and that thread; bSuccess, read after the join, decides
 * whether a second queue write runs.
 */
package com.privanor.sendsilentmail.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.privanor.sendsilentmail.CMailTemplate3;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.R;
import com.privanor.sendsilentmail.bundle.BundleScrubber;
import com.privanor.sendsilentmail.bundle.PluginBundleManager;
import com.privanor.sendsilentmail.ui.Mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 * <p>
 * Sends the mail described by the plug-in bundle when an allowed network is
 * connected; otherwise, or if sending fails, the mail is written to the queue
 * directory on external storage.
 *
 * @see PluginBundleManager
 */
public final class FireReceiver extends BroadcastReceiver {
    /**
     * Filled in onReceive before the mail thread starts, and read again after the join for the
     * "usemailqueue" and "allowuntrustedssl" flags.
     */
    SharedPreferences prefs;
    Boolean bSendOnWiFi;
    Boolean bSendOnDataPlan;
    Boolean bSendOnEthernet;
    /**
     * Written only by the mail thread and read by onReceive after th.join(); the join makes that
     * write visible to the reading thread.
     */
    Boolean bSuccess = false;

    /**
     * Kept so ShowStatusMessage can reach the notification service; it must be assigned before the
     * mail thread first posts a status.
     */
    Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // On the main thread this returns true after starting a worker that calls onReceive again,
        // so everything below runs only on that worker.
        if (runOffMainThread(this, context, intent)) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SendSilentMail");
        // Held until the mail thread's finally block or the isHeld check after the join releases
        // it, so the device stays awake while a slow server or file write runs.
        wl.acquire();
        this.context = context;

        // Both "sendonwifi"-style flags and "usemailqueue" default to true when the key is
        // missing, so a fresh install sends on any network and queues on failure.
        prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));

        bSendOnWiFi = prefs.getBoolean("sendonwifi", true);
        bSendOnDataPlan = prefs.getBoolean("sendondataplan", true);
        bSendOnEthernet = prefs.getBoolean("sendonethernet", true);

        Log.v("sendsilentmail", "Send on WiFi: " + bSendOnWiFi);
        Log.v("sendsilentmail", "Send on data-plan: " + bSendOnDataPlan);

        /*
         * Only the Locale fire-setting action is handled.
         */
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            Log.v("SendSilentMail", "Release Wake-Lock");
            wl.release();
        } else {
            // Scrubbing first makes the unparcel happen here; a Bundle that cannot be read is
            // cleared, and the validity check below then rejects it for lacking the version-code
            // key.
            BundleScrubber.scrub(intent);
            // The nested plug-in bundle is scrubbed separately because reading the outer extras
            // does not unparcel bundles stored inside them.
            BundleScrubber.scrub(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

            final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

            // Validity only needs the int version-code key; mail keys such as "username" or
            // "attachedfiles" are read later without this check.
            if (PluginBundleManager.isBundleValid(bundle)) {
                // The mail work runs on its own thread that onReceive joins straight away, so
                // onReceive still returns only after sending or queuing ends.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String edUsername = bundle.getString("username");
                        final String edPassword = bundle.getString("password");
                        final String edsmtphost = bundle.getString("smtphost");
                        final String edsender = bundle.getString("sender");
                        final String edreceiver = bundle.getString("receiver");
                        // CC and BCC start as empty strings rather than null, so the contains(";")
                        // checks below work when the bundle has no such keys.
                        String edreceiverCC = "";
                        String edreceiverBCC = "";
                        final String edsmtpport = bundle.getString("smtpport");
                        final String edsubject = bundle.getString("subject");
                        final String edbody = bundle.getString("message");
                        // Attachment paths are joined by '>'; "/sdcard/a.txt>docs" splits into the
                        // two entries "/sdcard/a.txt" and "docs".
                        final String[] attachedFiles = bundle.getString("attachedfiles").split(">");
                        String edbodyfile = "";
                        // HTML is the default; only a "useHTML" key in the bundle turns it off.
                        Boolean useHTML = true;

                        if (bundle.containsKey("bodyfile")) {
                            edbodyfile = bundle.getString("bodyfile");
                        }

                        if (bundle.containsKey("useHTML")) {
                            useHTML = bundle.getBoolean("useHTML");
                        }

                        if (bundle.containsKey("cc")) {
                            edreceiverCC = bundle.getString("cc");
                        }

                        if (bundle.containsKey("bcc")) {
                            edreceiverBCC = bundle.getString("bcc");
                        }

                        final List<String> listItems = new ArrayList<>();
                        boolean haveConnectedWifi = false;
                        boolean haveConnectedMobile = false;
                        boolean haveEthernetConnection = false;

                        // Each connectivity kind is scanned separately so the three preferences
                        // below can allow or forbid it on its own.
                        ConnectivityManager conMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo[] netInfo = conMngr.getAllNetworkInfo();
                        for (NetworkInfo ni : netInfo) {
                            if (ni.getTypeName().equalsIgnoreCase("WIFI")) if (ni.isConnectedOrConnecting() && ni.isConnected())
                                haveConnectedWifi = true;
                            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                                if (ni.isConnectedOrConnecting() && ni.isConnected())
                                    haveConnectedMobile = true;
                            // Ethernet is matched by type constant, while Wi-Fi and mobile are
                            // matched by type name ignoring case.
                            if (ni.getType() == ConnectivityManager.TYPE_ETHERNET)
                                if (ni.isConnectedOrConnecting() && ni.isConnected())
                                    haveEthernetConnection = true;
                        }

                        Log.v("sendsilentmail", "Have WiFi connected:" + String.valueOf(haveConnectedWifi));

                        Log.v("sendsilentmail", "Have Dataplan connected:" + String.valueOf(haveConnectedMobile));

                        // Builds a cumulative status such as "true/true/true/false" (Wi-Fi
                        // allowed, data allowed, Wi-Fi up, mobile down); later steps append
                        // suffixes like "/AUC:false/Success".
                        String NotificationMessage = bSendOnWiFi + "/" + bSendOnDataPlan + "/" + String.valueOf(haveConnectedWifi) + "/" + String.valueOf(haveConnectedMobile);
                        // Every call uses notification id 1, so each status replaces the previous
                        // one instead of stacking.
                        ShowStatusMessage("SendSilentMail", NotificationMessage);

                        // Sending is allowed if any connected network kind has its preference on;
                        // with only mobile up and "sendondataplan" false, bSend stays false and
                        // the mail goes to the queue path.
                        Boolean bSend = false;

                        if (haveConnectedWifi) {
                            if (bSendOnWiFi) bSend = true;
                        }
                        if (haveConnectedMobile) {
                            if (bSendOnDataPlan) bSend = true;
                        }

                        if (haveEthernetConnection) {
                            if (bSendOnEthernet) bSend = true;
                        }

                        if (!bSend) {
                            NotificationMessage += "/No allowed network found.";
                            ShowStatusMessage("SendSilentMail", NotificationMessage);

                            // When queuing is disabled the mail is only logged as lost, and the
                            // outer queue block after the join is skipped for the same reason.
                            if (prefs.getBoolean("usemailqueue", true)) {
                                Log.v("sendsilentmail", "Mail delayed.");
                                NotificationMessage += "/UMQ:";
                                ShowStatusMessage("SendSilentMail", NotificationMessage);
                                // The template holds the raw '>'-joined attachment string and the
                                // unsplit receiver strings, so a later queue run has to split them
                                // again.
                                CMailTemplate3 template = new CMailTemplate3();
                                template.setMailAttachments(bundle.getString("attachedfiles"));
                                template.setMailUser(edUsername);
                                template.setMailPassword(edPassword);
                                template.setMailHost(edsmtphost);
                                template.setSenderAddress(edsender);
                                template.setReceiverAddresses(edreceiver);
                                template.setReceiverAddressesCC(edreceiverCC);
                                template.setReceiverAddressesBCC(edreceiverBCC);
                                template.setMailPort(edsmtpport);
                                template.setMailSubject(edsubject);
                                template.setMailBody(edbody);
                                template.setBodyFile(edbodyfile);
                                template.setmUseHTML(useHTML);
                                // A random UUID name keeps queue files from overwriting one
                                // another, which matters because the stream below opens with
                                // append set to false.
                                String FILENAME = UUID.randomUUID().toString() + ".queue";
                                try {
                                    // The directory is created even when storage is not mounted,
                                    // since the mount check only guards the write itself.
                                    File rootPath = new File(Environment.getExternalStorageDirectory(), "sendsilentmail");
                                    if (!rootPath.exists()) {
                                        rootPath.mkdirs();
                                    }
                                    File dataFile = new File(rootPath, FILENAME);

                                    // ObjectOutputStream uses Java serialization, so writeObject
                                    // throws unless CMailTemplate3 is Serializable; that exception
                                    // lands in the catch below.
                                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                        FileOutputStream fos = new FileOutputStream(dataFile, false);

                                        // Write object with ObjectOutputStream
                                        ObjectOutputStream obj_out = new ObjectOutputStream(fos);

                                        // Write object out to disk
                                        obj_out.writeObject(template);

                                        obj_out.close();
                                        // Marks the mail as handled, so the outer queue block
                                        // after the join does not write a second file.
                                        bSuccess = true;

                                    } else {
                                        Log.v("sendsilentmail", "Cannot use storage.");
                                        NotificationMessage += "/Cannot use storage";
                                        ShowStatusMessage("SendSilentMail", NotificationMessage);
                                        // Leaves run with bSuccess still false, so after the join
                                        // the outer block tries to queue the same mail again.
                                        return;
                                    }
                                } catch (Exception e) {
                                    // On a write error bSuccess also stays false, which again
                                    // leads to the outer queue attempt.
                                    e.printStackTrace();
                                    NotificationMessage += "/Cannot use storage";
                                    ShowStatusMessage("SendSilentMail", NotificationMessage);
                                }

                            } else {
                                Log.v("sendsilentmail", "No appropriate network connection, queue disabled. Mail is lost.");
                            }

                        }else{
                            try {

                                // The SMTP login is built from the bundle's username and password;
                                // host and port are set further down before send().
                                final Mail m = new Mail(edUsername, edPassword);

                                String[] toArr;

                                // Recipients are separated by ';': "a@x;b@y" yields toArr of
                                // length 2, and since split drops trailing empty strings "a@x;"
                                // yields one entry.
                                if (edreceiver.contains(";")) {
                                    Log.v("sendsilentmail", "More than 1 receiver");

                                    int id = 0;

                                    // split(";") runs twice, once to size the array and once to
                                    // fill it, so both produce the same count.
                                    toArr = new String[edreceiver.split(";").length];
                                    for (final String item : edreceiver.split(";")) {
                                        toArr[id] = item;
                                        id++;
                                    }

                                } else {
                                    Log.v("sendsilentmail", "Just one receiver");
                                    toArr = new String[1];
                                    toArr[0] = edreceiver;
                                }

                                String[] toCC;

                                // With no CC key edreceiverCC is "", which falls to the else
                                // branch and yields a one-element array holding an empty string.
                                if (edreceiverCC.contains(";")) {
                                    Log.v("sendsilentmail", "More than 1 CC receiver");

                                    int id = 0;

                                    toCC = new String[edreceiverCC.split(";").length];
                                    for (final String item : edreceiverCC.split(";")) {
                                        toCC[id] = item;
                                        id++;
                                    }

                                } else {
                                    toCC = new String[1];
                                    Log.v("sendsilentmail", "Just one CC receiver");
                                    toCC[0] = edreceiverCC;
                                }

                                String[] toBCC;

                                // BCC follows the same rule as CC: no ';' gives a single-entry
                                // array, possibly holding "".
                                if (edreceiverBCC.contains(";")) {
                                    Log.v("sendsilentmail", "More than 1 BCC receiver");

                                    int id = 0;

                                    toBCC = new String[edreceiverBCC.split(";").length];
                                    for (final String item : edreceiverBCC.split(";")) {
                                        toBCC[id] = item;
                                        id++;
                                    }

                                } else {
                                    toBCC = new String[1];
                                    toBCC[0] = edreceiverBCC;
                                }

                                // These setters run before the attachment loops because the
                                // warning text below is appended to the body already set here.
                                m.setSendHTML(useHTML);
                                m.setContext(context);
                                m.setTo(toArr);
                                m.setCC(toCC);
                                m.setBCC(toBCC);
                                m.setFrom(edsender);
                                m.setSubject(edsubject);
                                m.setBody(edbody);
                                m.setsmtphost(edsmtphost);
                                m.setport(edsmtpport);
                                m.setBodyFile(edbodyfile);

                                // Certificate handling comes only from the app preference, default
                                // false; the chosen value is also added to the status as "/AUC:".
                                if (prefs.getBoolean("allowuntrustedssl", false)) m.AcceptUnsecurecert(true);
                                NotificationMessage += "/AUC:" + String.valueOf(prefs.getBoolean("allowuntrustedssl", false));
                                ShowStatusMessage("SendSilentMail", NotificationMessage);

                                Log.v("SendSilentMail", "Anhänge übertragen");
                                // Copies the split attachment entries into listItems, which is
                                // later extended with files found in listed directories.
                                for (final String att : attachedFiles) {
                                    listItems.add(att);
                                    Log.v("SendSilentMail", att);
                                }

                                // Found files are collected in a separate list because adding to
                                // listItems while iterating it with a for-each loop would throw
                                // ConcurrentModificationException.
                                final List<String> toAdd = new ArrayList<>();

                                // Files inside listed directories are attached as well
                                Log.v("SendSilentMail", "Prüfe auf Verzeichnisse");
                                // Expands only one level: plain files inside a listed directory
                                // are added, while its subdirectories are skipped.
                                for (final String item : listItems) {
                                    if (!"".equals(item)) {
                                        try {
                                            File file = new File(item);
                                            if (file.isDirectory()) {
                                                Log.v("SendSilentMail", "Verzeichnis gefunden");
                                                File[] files = file.listFiles();
                                                // listFiles is called only after isDirectory returns
                                                // true; any I/O error for one entry is caught and
                                                // logged without stopping the other entries.
                                                for (final File child : files) {
                                                    if (child.isDirectory()) {
                                                    } else {
                                                        toAdd.add(String.valueOf(child.getCanonicalFile()));
                                                        Log.v("SendSilentMail", "Datei aus Verzeichnis hinzufügen: " + child.getCanonicalFile());
                                                    }
                                                }
                                            }
                                        } catch (final Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                Log.v("SendSilentMail", "Neue Dateien hinzufügen");
                                // Appending after the scan means directory entries stay in
                                // listItems; the attach loop below skips them because of its
                                // isDirectory checks.
                                if (toAdd.size() > 0) {
                                    for (final String add : toAdd) {
                                        listItems.add(add);
                                        Log.v("SendSilentMail", add);
                                    }
                                }

                                // Each entry is tried first as given, then relative to external
                                // storage, so "Download/x.pdf" resolves under the storage root.
                                for (final String item : listItems) {
                                    if (!"".equals(item)) {
                                        try {
                                            File file = new File(item);
                                            if ((file.exists()) && (!file.isDirectory())) {
                                                m.addAttachment(item);
                                            } else if (new File(Environment.getExternalStorageDirectory() + "/" + item).exists() && !new File(Environment.getExternalStorageDirectory() + "/" + item).isDirectory()) {
                                                // Relative paths are resolved against external storage
                                                m.addAttachment(Environment.getExternalStorageDirectory() + "/" + item);
                                            } else if (!file.isDirectory()) {
                                                // A missing file does not stop the mail; a warning
                                                // naming the path is appended to the body instead.
                                                m.setBody(m.getBody() + "\n *** Warning: Couldn't find file " + item);
                                            }
                                        } catch (final Exception e) {
                                            // An exception while checking one entry is also turned
                                            // into a body warning, including its message, and the
                                            // loop continues.
                                            m.setBody(m.getBody() + "\n *** Warning: Couldn't find file " + item + "\n" + e.getLocalizedMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Only a true result counts as sent; a false return or an
                                // exception leaves bSuccess false so the outer block can queue the
                                // mail.
                                if (m.send()) {
                                    Log.e("SendSilentMail", "Email was sent successfully.");
                                    NotificationMessage += "/Success";
                                    ShowStatusMessage("SendSilentMail", NotificationMessage);
                                    bSuccess = true;
                                } else {
                                    Log.e("SendSilentMail", "Email was not sent.");
                                    NotificationMessage += "/failed";
                                    ShowStatusMessage("SendSilentMail", NotificationMessage);
                                    bSuccess = false;
                                }
                            } catch (final Exception e) {
                                // Any exception from building or sending the mail, including a
                                // missing receiver string, ends up here as a failed send.
                                bSuccess = false;
                                Log.e("sendsilentmail", "Could not send email", e);
                            }finally {
                                // Releases on every send-path outcome; the queue path skips this,
                                // and the isHeld check after the join covers it.
                                Log.v("SendSilentMail", "Release Wake-Lock");
                                wl.release();
                            }
                        }
                    }
                });
                // Start and join together make onReceive wait for the mail work, which keeps the
                // wake lock and bSuccess result in a known state afterwards.
                th.start();
                try {
                    // If interrupted, the join returns early and bSuccess may not yet reflect the
                    // mail thread's result.
                    th.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The queue path of the worker thread does not release the wake lock
                if (wl.isHeld()) {
                    // isHeld guards against releasing twice, which would throw once the send path
                    // has already released the lock.
                    wl.release();
                }

                // Runs when sending returned false or threw, or when the queue write on the
                // no-network path did not complete.
                if (bSuccess == false && prefs.getBoolean("usemailqueue", true)) {
                    Log.v("sendsilentmail", "send failed, mail added to queue");

                    // The mail fields are read from the bundle again because the values in the
                    // mail thread were locals of its run method.
                    final String edUsername = bundle.getString("username");
                    final String edPassword = bundle.getString("password");
                    final String edsmtphost = bundle.getString("smtphost");
                    final String edsender = bundle.getString("sender");
                    final String edreceiver = bundle.getString("receiver");
                    String edreceiverCC = "";
                    String edreceiverBCC = "";
                    final String edsmtpport = bundle.getString("smtpport");
                    final String edsubject = bundle.getString("subject");
                    final String edbody = bundle.getString("message");
                    bundle.getString("attachedfiles").split(">");
                    Boolean useHTML = true;
                    String edbodyfile = "";

                    if (bundle.containsKey("bodyfile")) {
                        edbodyfile = bundle.getString("bodyfile");
                    }

                    if (bundle.containsKey("useHTML")) {
                        useHTML = bundle.getBoolean("useHTML");
                    }

                    if (bundle.containsKey("cc")) {
                        edreceiverCC = bundle.getString("cc");
                    }

                    if (bundle.containsKey("bcc")) {
                        edreceiverBCC = bundle.getString("bcc");
                    }

                    // Unlike the earlier template, this one sets useHTML first; the same fields
                    // are copied in a different order.
                    CMailTemplate3 template = new CMailTemplate3();
                    template.setmUseHTML(useHTML);
                    template.setMailAttachments(bundle.getString("attachedfiles"));
                    template.setMailUser(edUsername);
                    template.setMailPassword(edPassword);
                    template.setMailHost(edsmtphost);
                    template.setSenderAddress(edsender);
                    template.setReceiverAddresses(edreceiver);
                    template.setMailPort(edsmtpport);
                    template.setMailSubject(edsubject);
                    template.setMailBody(edbody);
                    template.setBodyFile(edbodyfile);
                    template.setReceiverAddressesCC(edreceiverCC);
                    template.setReceiverAddressesBCC(edreceiverBCC);
                    // A fresh UUID name gives this queue file its own name even if an earlier
                    // attempt left a partial file behind.
                    String FILENAME = UUID.randomUUID().toString() + ".queue";
                    try {
                        File rootPath = new File(Environment.getExternalStorageDirectory(), "sendsilentmail");
                        if (!rootPath.exists()) {
                            rootPath.mkdirs();
                        }
                        File dataFile = new File(rootPath, FILENAME);

                        // The file is written only while external storage is mounted; otherwise
                        // the mail is only logged and not stored.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            FileOutputStream fos = new FileOutputStream(dataFile, false);

                            // Write object with ObjectOutputStream
                            ObjectOutputStream obj_out = new ObjectOutputStream(fos);

                            // Write object out to disk
                            obj_out.writeObject(template);

                            obj_out.close();

                        } else {
                            // Nothing is retried here; onReceive ends and the mail is not stored.
                            Log.v("sendsilentmail", "Cannot use storage.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // An invalid bundle sends nothing, so the wake lock is released straight away.
                wl.release();
            }
        }
    }

    /**
     * On the main thread, runs the receiver's onReceive again on a worker thread and returns true;
     * goAsync keeps the broadcast open until it is done, so a slow server does not hold the main
     * thread. On the worker it returns false.
     */
    static boolean runOffMainThread(final BroadcastReceiver receiver, final Context context, final Intent intent) {
        // A worker calling back into onReceive has no main looper, so this returns false and the
        // work goes on without starting another thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        // goAsync must be called on the main thread during onReceive; the returned result keeps
        // the broadcast pending until finish is called.
        final PendingResult pendingResult = receiver.goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This nested call returns only after the mail thread is joined, so finish below
                // signals the end of the whole send or queue step.
                receiver.onReceive(context, intent);
                pendingResult.finish();
            }
        }).start();
        return true;
    }

    /**
     * Posts the status text as a notification using the context stored by onReceive; it is called
     * from the mail thread, so that field must already be set.
     */
    private void ShowStatusMessage(String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each call update the same notification, so only the latest
        // cumulative status stays visible.
        nm.notify(1, new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(text).build());
    }
}
