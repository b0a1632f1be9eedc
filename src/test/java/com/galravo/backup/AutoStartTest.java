package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RadioButton;

import com.galravo.backup.DispLogic.HomeActivity;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** On the car phone the home menu offers automatic backup at start-up, which is saved for the next boot. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    private static final String PHONE = "0541234567";
    private Host host;

    @Before
    public void boot() throws Exception {
        ShadowBuild.setModel("cp200_orange");
        host = Host.boot();
        // a car phone's number is registered with the service before the car gets to its user
        post("cmdID=1&mobile=" + PHONE);
        post("cmdID=1&get_agr_text=1&logintype=2&subscribe=1&mobile=" + PHONE + "&password=" + host.server.lastCode(PHONE));
    }

    @After
    public void shutDown() {
        host.shutDown();
    }

    private static void post(String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + Host.SERVER_PORT + "/mobile/command.ashx").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private RadioButton choice(int label) {
        return ((ViewGroup) Home.text(host, "textView_lang", host.app.getString(label)).getParent()).findViewById(Home.id(host, "btn_lang_radio"));
    }

    @Test
    public void autoStartIsSaved() throws Exception {
        SignIn.launch(host);
        SignIn.enterLogin(host, PHONE);
        host.type("et_password", host.server.lastCode(PHONE));
        host.tap("btn_next");
        assertTrue(host.waitFor(() -> host.find("simple_textual_button_left") != null, 20000));
        host.tap("simple_textual_button_left"); // the car phone's own terms
        Home.boarded(host);

        Home.menu(host);
        host.tap("Settings");
        assertTrue(choice(R.string.CarPhone_AutoStartUp_Disable).isChecked());
        host.tap(choice(R.string.CarPhone_AutoStartUp_Enable));
        host.tap("dialog_leftButton");

        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("properties.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("isStartUpAutoStartSync=\"true\""));
        assertNotNull(host.waitForActivity(HomeActivity.class, 1000));
        host.tap("menu_main_settings");
        assertTrue(choice(R.string.CarPhone_AutoStartUp_Enable).isChecked());
    }
}
