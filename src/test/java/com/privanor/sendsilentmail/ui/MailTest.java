/*
 * Sends mail through the app's Mail class to an in-process GreenMail SMTP server under
 * Robolectric, then checks the messages that arrive or the reasons left in lasterrors. Every test
 * calls the mail helper once before doing anything else. The helper starts a server, keeps it in
 * the shared field, and returns a Mail aimed at it; the @After method then stops that server. The
 * tests cover a multi-receiver HTML send with a body file and an attachment, failure on a wrong
 * password or no receiver, SMTPS with a self-signed certificate, and confirmation headers switched
 * by stored options.
 */
package com.privanor.sendsilentmail.ui;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.privanor.sendsilentmail.ObscuredSharedPreferences;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileWriter;

/**
 * Turns Robolectric's Conscrypt provider off, so TLS for the SMTPS test runs on the JVM's own
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {
    /**
     * The server of the running test, assigned by mail and stopped by stop.
     */
    private GreenMail server;

    /**
     * The receivers in to reach setTo as given, so tests can pass padded or empty entries to see
     * how Mail handles them.
     */
    private Mail mail(ServerSetup setup, String user, String password, String... to) {
        server = new GreenMail(setup);
        server.start();
        Mail m = new Mail(user, password);
        m.setsmtphost("127.0.0.1");
        // A dynamic setup binds a port chosen at start, so the port is read from the running SMTP
        // service; the fixed SMTPS setup uses its configured 465.
        m.setport(String.valueOf(setup.isDynamicPort() ? server.getSmtp().getPort() : setup.getPort()));
        m.setFrom("me@sender.test");
        m.setTo(to);
        m.setSubject("Subject");
        m.setBody("Body");
        return m;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sendsHtmlWithBodyFileAndAttachmentToEveryReceiver() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        try (FileWriter w = new FileWriter(new File(storage, "body.txt"))) {
            w.write("from the body file");
        }
        File attachment = new File(storage, "report.txt");
        try (FileWriter w = new FileWriter(attachment)) {
            w.write("attached");
        }
        Mail m = mail(ServerSetupTest.SMTP.dynamicPort(), "", "", "a@a.test", " b@b.test", "");
        m.setCC(new String[] {"c@c.test"});
        m.setBCC(new String[] {"d@d.test"});
        m.setSendHTML(true);
        m.setBodyFile("body.txt");
        m.addAttachment(attachment.getPath());

        assertTrue(m.lasterrors.toString(), m.send());

        MimeMessage[] received = server.getReceivedMessages();
        assertEquals(4, received.length);
        // The BCC receiver got a copy, but the Bcc header is not in what was delivered.
        assertNull(received[0].getHeader("Bcc"));
        assertEquals("a@a.test, b@b.test", received[0].getHeader("To", ", "));
        // Removing CR lets the checks use "\n" alone; "\n\n" is the blank line that ends a part's
        // headers.
        String raw = GreenMailUtil.getWholeMessage(received[0]).replace("\r", "");
        assertTrue(raw, raw.contains("Content-Type: text/html; charset=UTF-8"));
        // The setBody text comes first and the body file's content follows on the next line.
        assertTrue(raw, raw.contains("\n\nBody\nfrom the body file\n"));
        assertTrue(raw, raw.contains("filename=report.txt"));
        assertTrue(raw, raw.contains("\n\nattached\n"));
    }

    @Test
    public void failsWithReasonOnWrongPasswordOrNoReceiver() {
        // The Mail is built with password "wrong" and the server then expects "right", so login
        // fails and the SMTP 535 reply ends up in lasterrors.
        Mail m = mail(ServerSetupTest.SMTP.dynamicPort(), "user", "wrong", "a@a.test");
        server.setUser("user@a.test", "user", "right");
        assertFalse(m.send());
        assertTrue(m.lasterrors.toString(), m.lasterrors.toString().contains("535"));

        // A single empty receiver counts as none. The exact match shows that the earlier 535 entry
        // was cleared by this send.
        m.setTo(new String[] {""});
        assertFalse(m.send());
        assertEquals("[No receiver given.]", m.lasterrors.toString());
        assertEquals(0, server.getReceivedMessages().length);
    }

    @Test
    public void smtpsTrustsSelfSignedCertificateOnlyWhenAllowed() {
        // SMTPS on fixed port 465 with GreenMail's self-signed certificate: the first send fails
        // on the SSL check.
        Mail m = mail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS), "", "", "a@a.test");
        assertFalse(m.send());
        assertTrue(m.lasterrors.toString(), m.lasterrors.toString().contains("SSL"));

        // The same Mail then succeeds, so the accept flag takes effect at the next send.
        m.AcceptUnsecurecert(true);
        assertTrue(m.lasterrors.toString(), m.send());
        assertEquals(1, server.getReceivedMessages().length);
    }

    @Test
    public void confirmationHeadersFollowTheOptions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opens the same "sendsilentmail.cfg" preferences through the obscuring wrapper, so that
        // the booleans written below are the ones the Mail with this context reads.
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(context,
                context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
        Mail m = mail(ServerSetupTest.SMTP.dynamicPort(), "", "", "a@a.test");
        m.setContext(context);
        // One send before the options are set and one after; received[0] and received[1] hold them
        // in that order.
        assertTrue(m.send());
        prefs.edit().putBoolean("cbRequestReceiveConfirmation", true).putBoolean("cbRequestReadConfirmation", true).commit();
        assertTrue(m.send());

        MimeMessage[] received = server.getReceivedMessages();
        assertNull(received[0].getHeader("Return-Receipt-To"));
        assertNull(received[0].getHeader("Disposition-Notification-To"));
        // Both confirmation headers carry the From address.
        assertEquals("me@sender.test", received[1].getHeader("Return-Receipt-To", null));
        assertEquals("me@sender.test", received[1].getHeader("Disposition-Notification-To", null));
    }
}
