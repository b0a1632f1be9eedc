package com.galravo.backup;

import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.galravo.backup.ReceiversServices.SyncService;

import host.Device;
import host.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/**
 * The car phone: its home menu turns automatic backup at start-up on, and then it restores on its
 * own once the phone restarts: BOOT_COMPLETED, then the alarm it sets, then the restore.
 */
public class BootRestoreTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Before
    @Override
    public void boot() throws Exception {
        ShadowBuild.setModel("cp200_orange");
        host = Host.boot();
    }

    @Test
    public void carPhoneRestoresTheContactsAfterBoot() throws Exception {
        // the car phone keeps its own contacts in its local phone account
        ContentValues account = new ContentValues();
        account.put(RawContacts.ACCOUNT_NAME, "PHONE");
        account.put(RawContacts.ACCOUNT_TYPE, "com.android.localphone");
        host.app.getContentResolver().update(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                Device.contact(host.app.getContentResolver(), "Dana", "Levi", "0541111111")), account, null, null);
        // a car phone signs in only with a number the service already knows: it was signed up
        // beforehand, from another phone
        HttpClient web = HttpClient.newHttpClient();
        String command = "http://localhost:" + Host.SERVER_PORT + "/mobile/command.ashx?cmdID=1&mobile=" + PHONE;
        web.send(HttpRequest.newBuilder(URI.create(command)).POST(BodyPublishers.noBody()).build(), BodyHandlers.discarding());
        web.send(HttpRequest.newBuilder(URI.create(command + "&get_agr_text=1&logintype=2&subscribe=1&password="
                + host.server.lastCode(PHONE))).POST(BodyPublishers.noBody()).build(), BodyHandlers.discarding());
        SignIn.launch(host);
        SignIn.enterLogin(host, PHONE);
        host.type("et_password", host.server.lastCode(PHONE));
        host.tap("btn_next");
        assertTrue(host.waitFor(() -> host.find("simple_textual_button_left") != null, 20000));
        host.tap("simple_textual_button_left");                   // the car phone's terms
        Home.boarded(host);

        // the home menu's Settings: start backup automatically, saved for the next boot
        Home.menu(host);
        host.tap("Settings");
        assertTrue(choice(R.string.CarPhone_AutoStartUp_Disable).isChecked());
        host.tap(choice(R.string.CarPhone_AutoStartUp_Enable));
        host.tap("dialog_leftButton");
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("properties.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("isStartUpAutoStartSync=\"true\""));

        host.push("[{\"cmd\":2,\"at\":{\"prof\":\"9F00000000000000\"}}]"); // back up contacts
        assertTrue(host.waitFor(() -> !host.server.items(PHONE, 1).isEmpty() && !SyncService.isServiceRunning(), 60000));
        host.app.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
        assertTrue(names().isEmpty());

        host.reboot();
        assertTrue(host.waitFor(() -> names().contains("Dana Levi"), 60000));
    }

    private RadioButton choice(int label) {
        return ((ViewGroup) Home.text(host, "textView_lang", host.app.getString(label)).getParent()).findViewById(Home.id(host, "btn_lang_radio"));
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        try (Cursor c = host.app.getContentResolver().query(Data.CONTENT_URI, new String[]{StructuredName.GIVEN_NAME,
                StructuredName.FAMILY_NAME}, Data.MIMETYPE + "=?", new String[]{StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext())
                names.append(c.getString(0)).append(' ').append(c.getString(1)).append('\n');
        }
        return names.toString();
    }
}
