package com.galravo.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galravo.backup.DispLogic.HomeActivity;
import com.galravo.backup.DispLogic.HomePage.HomeCloudActivityWrapper;
import com.galravo.backup.DispLogic.PSettingsActivity;

import host.Host;

/** Test helper: a signed-in person's ways around the home screens. */
public final class Home {

    private Home() {
    }

    /** A new number signed in, boarding answered with contacts only and saved; the home cloud screen is on top. */
    public static void signedIn(Host host, String phone) {
        SignIn.byPhone(host, phone);
        boarded(host);
    }

    /** Boarding answered with contacts only and saved; the home cloud screen is on top. */
    public static void boarded(Host host) {
        for (String type : new String[]{"Images", "Video", "Audio", "My calendar"})
            boarding(host, type, false);
        assertNotNull(host.waitForActivity(PSettingsActivity.class, 10000));
        host.tap("p_settings_btn_more");
        host.tap("dialog_leftButton");
        assertTrue(host.waitFor(() -> host.top() instanceof HomeCloudActivityWrapper, 20000));
    }

    /** Accepts or declines the type the boarding page on screen offers. */
    public static void boarding(Host host, String type, boolean accept) {
        assertTrue(host.waitFor(() -> text(host, "on_boarding_item_page_type", type) != null, 10000));
        View page = (View) text(host, "on_boarding_item_page_type", type).getParent();
        host.tap(page.findViewById(id(host, accept ? "on_boarding_item_page_button" : "on_boarding_item_page_dismiss")));
    }

    /** The home menu: the home cloud screen's Home button opens the main screen, whose menu button opens it. */
    public static void menu(Host host) {
        if (!(host.top() instanceof HomeActivity)) {
            host.tap("Home");
            assertNotNull(host.waitForActivity(HomeActivity.class, 10000));
        }
        host.tap("ll_menu_more");
    }

    /** The drawer of the home cloud screen, opened with its Menu button. */
    public static void drawer(Host host) {
        host.tap("Menu");
        assertTrue(host.waitFor(() -> host.findText("Sign out") != null, 5000));
    }

    /** From the main screen: backup settings, image files added to the choice, and Backup tapped. */
    public static void backUpImages(Host host) {
        host.tap(text(host, "home_item_title", "Backup"));
        assertNotNull(host.waitForActivity(PSettingsActivity.class, 10000));
        toggle(host, "Image files");
        host.tap("p_settings_btn_backup");
    }

    /** Taps the check box on the settings row of that content type. */
    public static void toggle(Host host, String row) {
        host.tap(checkBox(host, row));
    }

    /** The check box on the settings row of that content type. */
    public static CheckBox checkBox(Host host, String row) {
        TextView label = text(host, "set_text_view", row);
        return ((ViewGroup) label.getParent()).findViewById(id(host, "set_check_box"));
    }

    /** The text view with that id name and text a finger can reach, or null. */
    public static TextView text(Host host, String idName, String text) {
        int id = id(host, idName);
        return (TextView) host.find(view -> view.getId() == id && view instanceof TextView && ((TextView) view).getText().toString().equals(text));
    }

    static int id(Host host, String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }
}
