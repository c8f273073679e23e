/*
 * Drives the app's broadcast receivers end to end under Robolectric. Each test chooses which
 * network is connected, writes options into the encrypted settings, and fires a Locale
 * FIRE_SETTING or a connectivity change. It then checks the mails at a local GreenMail server, the
 * .queue files in the sendsilentmail folder, and the status notification text. setUp mounts
 * external storage and creates the queue folder plus an empty report.txt that each bundle
 * attaches. fire and networkChanged both deliver the broadcast and then wait for the receivers'
 * background work, so the asserts see finished results.
 */
package com.privanor.sendsilentmail.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;
import com.privanor.sendsilentmail.bundle.PluginBundleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail server;
    private File queue;
    private File attachment;

    @Before
    public void setUp() throws Exception {
        server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Queued mails are files ending in .queue in this folder; queued() counts them.
        queue = new File(Environment.getExternalStorageDirectory(), "sendsilentmail");
        queue.mkdirs();
        // Named by the bundle's attachedfiles as a relative path, so it is found under external
        // storage.
        attachment = new File(Environment.getExternalStorageDirectory(), "report.txt");
        attachment.createNewFile();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Only the given type is connected; each network carries the type name the receivers compare. */
    private void connected(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Parallel arrays: names[i] is the type name for types[i].
        String[] names = {"MOBILE", "WIFI", "ETHERNET"};
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        for (int i = 0; i < types.length; i++) {
            // Exactly one of the three is connected; connected(TYPE_WIFI), for example, leaves
            // MOBILE and ETHERNET disconnected.
            boolean on = types[i] == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, types[i], 0, true, on);
            ReflectionHelpers.setField(info, "mTypeName", names[i]);
            shadowOf(cm).setNetworkInfo(types[i], info);
        }
    }

    private void option(String key, boolean value) {
        // Written through the wrapper so the receivers read it as an encrypted boolean.
        new ObscuredSharedPreferences(context, context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE))
                .edit().putBoolean(key, value).commit();
    }

    private Bundle bundle(int port) {
        Bundle bundle = new Bundle();
        bundle.putInt(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE, 1);
        // An empty username with auth "false" sends without login. One receiver, one cc and one
        // bcc give three deliveries. attachedfiles lists paths, each ended by '>'.
        String[][] values = {{"username", ""}, {"password", ""}, {"smtphost", "127.0.0.1"},
                {"smtpport", String.valueOf(port)}, {"sender", "me@x.test"}, {"receiver", "a@x.test"},
                {"cc", "c@x.test"}, {"bcc", "d@x.test"}, {"subject", "Fired"}, {"message", "Text"},
                {"auth", "false"}, {"attachedfiles", "report.txt>"}, {"bodyfile", ""}};
        for (String[] value : values) {
            bundle.putString(value[0], value[1]);
        }
        return bundle;
    }

    private static Intent fireIntent(Bundle bundle) {
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
    }

    private void deliver(Intent intent) {
        context.sendBroadcast(intent);
        // Idling the main looper runs onReceive; work a receiver moved off the main thread may
        // still be running, and finished() waits for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until each receiver of the intent has finished the work it took off the main thread. */
    private void finished(Intent intent) throws Exception {
        for (BroadcastReceiver receiver : shadowOf((Application) context).getReceiversForIntent(intent)) {
            ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
            // The original pending result completes when the receiver calls finish; get waits up
            // to 60 seconds and throws TimeoutException if it doesn't.
            result.getFuture().get(60, TimeUnit.SECONDS);
        }
    }

    private void fire(Bundle bundle) throws Exception {
        Intent intent = fireIntent(bundle);
        deliver(intent);
        finished(intent);
    }

    private void fire(int port) throws Exception {
        fire(bundle(port));
    }

    private void networkChanged() throws Exception {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        deliver(intent);
        finished(intent);
    }

    /** Takes the receiver's connection to a server that never answers: true while the client still waits on it. */
    private static boolean stillWaiting(ServerSocket silent) throws Exception {
        // accept waits, up to the caller's socket timeout, for the receiver's SMTP client to
        // connect.
        try (Socket client = silent.accept()) {
            client.setSoTimeout(500);
            // A byte means the client sent data and -1 means it closed the connection. A 500 ms
            // timeout means it is still connected and silent, which also counts as waiting.
            return client.getInputStream().read() >= 0;
        } catch (SocketTimeoutException waiting) {
            return true;
        }
    }

    private int queued() {
        return queue.listFiles((dir, name) -> name.endsWith(".queue")).length;
    }

    private String status(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Text of the notification with the given id; these tests read id 1 after a fire and id 2
        // after the queue is sent.
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void fireOnAllowedWifiSendsToEveryReceiverWithTheAttachment() throws Exception {
        connected(ConnectivityManager.TYPE_WIFI);
        fire(server.getSmtp().getPort());
        // GreenMail keeps one message per recipient: receiver, cc and bcc make 3.
        assertEquals(3, server.getReceivedMessages().length);
        assertTrue(GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]).contains("filename=report.txt"));
        assertEquals(0, queued());
        assertTrue(status(1), status(1).endsWith("/Success"));

        // Without cc and bcc only one more message arrives: 3 + 1 = 4.
        Bundle withoutCopies = bundle(server.getSmtp().getPort());
        withoutCopies.remove("cc");
        withoutCopies.remove("bcc");
        fire(withoutCopies);
        assertEquals(4, server.getReceivedMessages().length);
        assertEquals(0, queued());
    }

    @Test
    public void fireWithoutAnAllowedNetworkQueuesOnlyWhileTheQueueIsOn() throws Exception {
        connected(ConnectivityManager.TYPE_MOBILE);
        // With sending over mobile data off, a mobile-only connection is not an allowed network.
        option("sendondataplan", false);
        option("usemailqueue", false);
        // With the queue off, the mail is neither queued nor sent; with it on, one .queue file
        // appears and still no mail goes out.
        fire(server.getSmtp().getPort());
        assertEquals(0, queued());
        option("usemailqueue", true);
        fire(server.getSmtp().getPort());
        assertEquals(1, queued());
        assertEquals(0, server.getReceivedMessages().length);
    }

    @Test
    public void networkChangeSendsTheQueueOnWifiAndOnEthernet() throws Exception {
        connected(ConnectivityManager.TYPE_MOBILE);
        option("sendondataplan", false);
        // usemailqueue is not set here, yet the fire on mobile queues the mail.
        fire(server.getSmtp().getPort());
        connected(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        // Once Wi-Fi is connected, the change broadcast sends the queued mail to its three
        // recipients and empties the queue; notification 2 names the sent file.
        assertEquals(3, server.getReceivedMessages().length);
        assertEquals(0, queued());
        assertTrue(status(2), status(2).contains("/send file:"));

        connected(ConnectivityManager.TYPE_MOBILE);
        fire(server.getSmtp().getPort());
        connected(ConnectivityManager.TYPE_ETHERNET);
        networkChanged();
        // Ethernet counts as allowed too: three more messages, 6 in all.
        assertEquals(6, server.getReceivedMessages().length);
        assertEquals(0, queued());
    }

    @Test
    public void aMailThatCannotGoOutStaysQueued() throws Exception {
        int port = server.getSmtp().getPort();
        // The port is read before stopping, so the bundle points at a closed port and the send
        // fails.
        server.stop();
        connected(ConnectivityManager.TYPE_WIFI);
        fire(port);
        assertEquals(1, queued());
        assertTrue(status(1), status(1).endsWith("/failed"));
        // The retry on a network change fails again, and the file stays in the queue.
        networkChanged();
        assertEquals(1, queued());
    }

    @Test
    public void aSlowServerHoldsNeitherBroadcast() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // accept waits up to 60 s for the receiver's connection, which is longer than the mail
            // timeouts.
            silent.setSoTimeout(60000);
            connected(ConnectivityManager.TYPE_WIFI);
            Intent fire = fireIntent(bundle(silent.getLocalPort()));
            deliver(fire);
            // Checked after deliver returned: the broadcast's main-thread part is done while the
            // SMTP client still waits for a greeting.
            assertTrue(stillWaiting(silent));
            finished(fire);
            // After the send times out, the mail stays queued.
            assertEquals(1, queued());

            Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            deliver(changed);
            // The queue retry on a network change connects to the same silent server and must also
            // leave the main thread free.
            assertTrue(stillWaiting(silent));
            finished(changed);
            assertEquals(1, queued());
        }
    }

    @Test
    public void aQueuedMailNamingAFolderUnderStorageGoesOutWithAWarning() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "folder").mkdirs();
        connected(ConnectivityManager.TYPE_MOBILE);
        option("sendondataplan", false);
        Bundle bundle = bundle(server.getSmtp().getPort());
        // A folder instead of a file as the attachment.
        bundle.putString("attachedfiles", "folder>");
        fire(bundle);
        connected(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        assertEquals(0, queued());
        // The queued mail goes out without the folder, and its text mentions the folder it
        // couldn't attach.
        assertTrue(GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]).contains("find file folder"));
    }

    @Test
    public void aQueueThatCannotBeWrittenIsReported() throws Exception {
        // Replacing the queue folder with a plain file of the same name makes queueing fail.
        queue.delete();
        queue.createNewFile();
        connected(ConnectivityManager.TYPE_MOBILE);
        option("sendondataplan", false);
        fire(server.getSmtp().getPort());
        assertTrue(status(1), status(1).endsWith("/Cannot use storage"));
    }
}
