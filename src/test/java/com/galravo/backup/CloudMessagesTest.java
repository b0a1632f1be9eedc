package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galravo.backup.DispLogic.SmsCloudWebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The drawer's Messages opens the server's messages page in a web view, with the session cookie;
 * that page, for that cookie, lists the backed-up SMS. (A web view under Robolectric only records
 * what it is asked to load, so the page is fetched here as the web view would.)
 */
public class CloudMessagesTest extends HostedTest {

    @Test
    public void messagesShowsTheServersPageOfTheBackedUpSms() throws Exception {
        CloudBackup.backUp(host);
        CloudBackup.openCloud(host);

        host.tap("Menu");
        assertTrue(host.waitFor(() -> host.findText("Messages") != null, 5000));
        host.tap("Messages");

        SmsCloudWebViewActivity messages = host.waitForActivity(SmsCloudWebViewActivity.class, 10000);
        ShadowWebView web = shadowOf(CloudBackup.first(messages.getWindow().getDecorView(), WebView.class));
        String url = web.getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost:8480/mobile/wap/orange/messages?lang="));
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertTrue(String.valueOf(headers), headers.get("Cookie").contains("SID="));

        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", headers.get("Cookie"));
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Messages (1)") && html.contains(CloudBackup.SMS_FROM) && html.contains(CloudBackup.SMS_TEXT));
        }
    }
}
