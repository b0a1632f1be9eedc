package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.AppLogic.Language;
import com.galravo.backup.DispLogic.HomeActivity;
import com.galravo.backup.DispLogic.HomePage.HomeCloudActivityWrapper;
import com.galravo.backup.DispLogic.SignInActivity;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A language picked in the home menu restarts the app in that language: Hebrew words, laid out right to left. */
public class LanguageTest extends HostedTest {

    /** The main screen's entries, in the order they stand (left to right, row by row). */
    private String mainEntries() {
        StringBuilder entries = new StringBuilder();
        for (String line : host.texts().split("\n"))
            if (line.startsWith("home_item_title: "))
                entries.append(line.substring(17)).append('|');
        return entries.toString();
    }

    @Test
    public void hebrewTurnsTheMainScreen() throws Exception {
        Home.signedIn(host, "0541234567");
        host.tap("Home");
        assertNotNull(host.waitForActivity(HomeActivity.class, 10000));
        assertEquals("Backup|Back up media|Restore|Settings|", mainEntries());
        Home.menu(host);
        host.tap("Language");
        host.tap(Home.text(host, "textView_lang", host.app.getString(Language.Hebrew.resourceId)));

        // the choice is saved for the next run; the app ended itself and starts again, signed in with the saved session
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("properties.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("currentLanguage=\"Hebrew\""));
        assertTrue(host.waitFor(() -> host.activities().size() > 0 && host.activities().get(0) instanceof SignInActivity, 10000));
        assertTrue(host.waitFor(() -> host.top() instanceof HomeCloudActivityWrapper, 30000));
        host.tap("Home");
        assertNotNull(host.waitForActivity(HomeActivity.class, 10000));
        assertEquals("he", Language.getByName(host.top().getResources().getConfiguration().getLocales().get(0).getLanguage()).getName());
        assertEquals("גיבוי מדיה|גיבוי|הגדרות|שחזור|", mainEntries());
    }
}
