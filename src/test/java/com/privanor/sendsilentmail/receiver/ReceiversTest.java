package com.privanor.sendsilentmail.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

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
        queue = new File(Environment.getExternalStorageDirectory(), "sendsilentmail");
        queue.mkdirs();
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
        String[] names = {"MOBILE", "WIFI", "ETHERNET"};
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        for (int i = 0; i < types.length; i++) {
            boolean on = types[i] == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, types[i], 0, true, on);
            ReflectionHelpers.setField(info, "mTypeName", names[i]);
            shadowOf(cm).setNetworkInfo(types[i], info);
        }
    }

    private void option(String key, boolean value) {
        new ObscuredSharedPreferences(context, context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE))
                .edit().putBoolean(key, value).commit();
    }

    private void fire(int port) {
        Bundle bundle = new Bundle();
        String[][] values = {{"username", ""}, {"password", ""}, {"smtphost", "127.0.0.1"},
                {"smtpport", String.valueOf(port)}, {"sender", "me@x.test"}, {"receiver", "a@x.test"},
                {"cc", "c@x.test"}, {"bcc", "d@x.test"}, {"subject", "Fired"}, {"message", "Text"},
                {"auth", "false"}, {"attachedfiles", "report.txt>"}, {"bodyfile", ""}};
        for (String[] value : values) {
            bundle.putString(value[0], value[1]);
        }
        context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void networkChanged() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int queued() {
        return queue.listFiles((dir, name) -> name.endsWith(".queue")).length;
    }

    private String status(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void fireOnAllowedWifiSendsToEveryReceiverWithTheAttachment() {
        connected(ConnectivityManager.TYPE_WIFI);
        fire(server.getSmtp().getPort());
        assertEquals(3, server.getReceivedMessages().length);
        assertTrue(GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]).contains("filename=report.txt"));
        assertEquals(0, queued());
        assertTrue(status(1), status(1).endsWith("/Success"));
    }

    @Test
    public void fireWithoutAnAllowedNetworkQueuesOnlyWhileTheQueueIsOn() {
        connected(ConnectivityManager.TYPE_MOBILE);
        option("sendondataplan", false);
        option("usemailqueue", false);
        fire(server.getSmtp().getPort());
        assertEquals(0, queued());
        option("usemailqueue", true);
        fire(server.getSmtp().getPort());
        assertEquals(1, queued());
        assertEquals(0, server.getReceivedMessages().length);
    }

    @Test
    public void networkChangeSendsTheQueueOnWifiAndOnEthernet() {
        connected(ConnectivityManager.TYPE_MOBILE);
        option("sendondataplan", false);
        fire(server.getSmtp().getPort());
        connected(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        assertEquals(3, server.getReceivedMessages().length);
        assertEquals(0, queued());
        assertTrue(status(2), status(2).contains("/send file:"));

        connected(ConnectivityManager.TYPE_MOBILE);
        fire(server.getSmtp().getPort());
        connected(ConnectivityManager.TYPE_ETHERNET);
        networkChanged();
        assertEquals(6, server.getReceivedMessages().length);
        assertEquals(0, queued());
    }

    @Test
    public void aMailThatCannotGoOutStaysQueued() {
        int port = server.getSmtp().getPort();
        server.stop();
        connected(ConnectivityManager.TYPE_WIFI);
        fire(port);
        assertEquals(1, queued());
        assertTrue(status(1), status(1).endsWith("/failed"));
        networkChanged();
        assertEquals(1, queued());
    }
}
