/*
 * Walks through the plug-in by printing, with no assertions. It starts a GreenMail SMTP server on
 * a free port and prints the main screen's fields. It then opens EditActivity the way the Locale
 * host would, types a mail setup pointing at that server, and saves it. Next it fakes a connected
 * Wi-Fi network and broadcasts FIRE_SETTING with the saved bundle, so the app's receiver sends the
 * mail. Finally it prints what the server received.
 */
package com.privanor.sendsilentmail;

import static com.privanor.sendsilentmail.ui.Ui.type;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.privanor.sendsilentmail.ui.EditActivity;
import com.privanor.sendsilentmail.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import jakarta.mail.internet.MimeMessage;

/**
 * The start: Android is played by Robolectric, Locale/Tasker (served nowhere) by this example,
 * and GreenMail on a local port is the mail server. Run: mvn -B test -Dtest=LocaleHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleHostExample {
    /**
     * The extra key under which the host passes the plug-in's settings bundle, both in the edit
     * result and in the fire broadcast.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    @Test
    public void run() {
        // dynamicPort picks a free port, which is read back below for the port field.
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== Main screen");
            // Prints each field's hint next to its current value.
            for (int id : new int[] {R.id.txtsmtphost, R.id.txtsmtpport, R.id.txtsender, R.id.txtreceiver, R.id.txtsubject}) {
                EditText field = main.findViewById(id);
                System.out.println(field.getHint() + ": " + field.getText());
            }

            Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
            // Asks the package manager which activity handles EDIT_SETTING, then targets that
            // activity explicitly.
            ResolveInfo target = context.getPackageManager().resolveActivity(edit, 0);
            edit.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, edit);
            // Set before setup so the activity already sees the Locale host as its caller while it
            // is created.
            shadowOf(controller.get()).setCallingPackage("com.twofortyfouram.locale");
            EditActivity editor = controller.setup().get();
            type(editor, R.id.txtsmtphost, "127.0.0.1");
            type(editor, R.id.txtsmtpport, String.valueOf(server.getSmtp().getPort()));
            type(editor, R.id.txtsender, "phone@example.test");
            type(editor, R.id.txtreceiver, "me@example.test");
            type(editor, R.id.txtsubject, "Battery low");
            type(editor, R.id.txtmessage, "Sent silently by the plug-in.");
            // Saving through the menu sets the result intent whose blurb and bundle are printed
            // below.
            shadowOf(editor).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
            Intent result = shadowOf(editor).getResultIntent();
            Bundle bundle = result.getBundleExtra(BUNDLE);
            System.out.println("== Saved action (result " + shadowOf(editor).getResultCode() + ")");
            System.out.println("blurb: " + result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
            for (String key : bundle.keySet()) {
                System.out.println(key + " = " + bundle.get(key));
            }

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi connected and mobile disconnected; mTypeName is set by reflection because the
            // receivers compare type names.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, true);
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, false);
            ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            // The receiver runs only when the main looper is idled on the next line.
            context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle));
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to 30 seconds for one message; the result is ignored, so a timeout simply
            // prints no mail.
            server.waitForIncomingEmail(30000, 1);

            System.out.println("== Mail received by the server");
            for (MimeMessage mail : server.getReceivedMessages()) {
                System.out.println(GreenMailUtil.getWholeMessage(mail));
            }
        } finally {
            // Stops the server even when a step throws.
            server.stop();
        }
    }
}
