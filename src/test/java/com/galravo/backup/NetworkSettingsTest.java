package com.galravo.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.galravo.backup.DispLogic.ExtendedSettingsActivity;
import com.galravo.backup.DispLogic.SettingsNetworkingInterfaceActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;

/** Network settings: with media on Wi-Fi only, a media backup on the mobile network asks first. */
public class NetworkSettingsTest extends HostedTest {

    @Before
    @Override
    public void boot() throws Exception {
        host = Host.boot(); // the phone is on the mobile network
    }

    private void openNetworkSettings() {
        host.tap("Settings");
        assertNotNull(host.waitForActivity(ExtendedSettingsActivity.class, 10000));
        host.tap("Network settings");
        assertNotNull(host.waitForActivity(SettingsNetworkingInterfaceActivity.class, 10000));
    }

    @Test
    public void wifiOnlyHoldsBackMediaOnMobileData() {
        Home.signedIn(host, "0541234567");
        host.tap("Home");
        openNetworkSettings();
        assertTrue(((RadioButton) host.find("radio_wifi_3g")).isChecked());
        host.tap("radio_wifi");
        host.tap("btn_accept");

        host.back();
        openNetworkSettings();
        assertTrue(((RadioButton) host.find("radio_wifi")).isChecked());
        assertFalse(((RadioButton) host.find("radio_wifi_3g")).isChecked());
        host.back();
        host.back();

        Home.backUpImages(host);
        assertTrue(host.waitFor(() -> host.texts().contains(host.app.getString(R.string.DIALOG_MEDIA_ELECTRIC_WARNING_MGS)), 5000));
        host.tap("Continue");
        assertTrue(host.waitFor(() -> host.texts().contains(host.app.getString(R.string.DIALOG_TITLE_BACKUP_MEDIA_3G)), 5000));
    }
}
