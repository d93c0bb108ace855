package net.belvavio.browses.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.model.SiteIcon;
import net.belvavio.browses.utils.AesCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Rules of the history and password stores (history.db) that the history page and autofill rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseDatabaseStoreTest {
    private BrowseDatabase db;

    /**
     * Robolectric gives each test a new application, so history.db starts empty, and the history
     * count of two below depends on it.
     */
    @Before
    public void open() {
        // As MainActivity opens it.
        db = new BrowseDatabase(RuntimeEnvironment.getApplication(), "history.db", 2);
    }

    @Test
    public void historyTitlesWithQuotesAreStoredSearchedAndCounted() {
        // Titles and searches go into the SQL text; a quote must neither break nor widen them.
        db.addHistory("Bob's page", "https://example.org/bob");
        db.addHistory("Other page", "https://example.org/other");
        // The apostrophe in the search must match literally, or "Bob's" would also find nothing or
        // break the query.
        ArrayList<SiteIcon> found = db.searchHistory("Bob's", 0);
        assertEquals(1, found.size());
        assertEquals("Bob's page", found.get(0).getName());
        assertEquals("https://example.org/bob", found.get(0).getUrl());
        assertEquals(1, db.countHistory("Bob's"));
        // If the text were pasted into the SQL, this condition would match every row and count
        // two.
        assertEquals(0, db.countHistory("' OR '1'='1"));
        assertEquals(2, db.getHistory(0).size());
    }

    @Test
    public void oneLoginPerSiteFilledInUnlessTheSiteIsNeverSaved() throws Exception {
        // The page's save dialog encrypts the login this way before storing it.
        AesCipher.getInstance();
        db.saveAutoFill("https://mail.example.org/login", "user", AesCipher.encrypt("ann"), "pass", AesCipher.encrypt("old"));
        db.saveAutoFill("https://mail.example.org/again", "user", AesCipher.encrypt("ann"), "pass", AesCipher.encrypt("new"));
        ArrayList<NamedLink> logins = db.getAutoList();
        assertEquals("saving again replaces the site's login", 1, logins.size());
        // Logins are kept per scheme and host with a trailing slash, so /login and /again share
        // one entry and the second save replaces the first.
        assertEquals("https://mail.example.org/", logins.get(0).getTitle());
        // A saved login lists as "1"; a blocked site lists as "0".
        assertEquals("1", logins.get(0).getUrl());
        String script = db.getAutoFillScript("https://mail.example.org/inbox");
        assertTrue(script, script.contains("getElementsByName('user')") && script.contains("'ann'") && script.contains("'new'"));
        // isBlocked is true while the host has a saved login and false again once that login is
        // deleted.
        assertTrue(db.isBlocked("https://mail.example.org/inbox"));

        // "Never for this site": listed, but nothing is filled in.
        db.blockSite("https://shop.example.org/");
        assertTrue(db.isBlockListed("https://shop.example.org/"));
        assertNull(db.getAutoFillScript("https://shop.example.org/cart"));
        // With both sites stored, the blocked one comes first in the list.
        assertEquals("0", db.getAutoList().get(0).getUrl());
        // A host that was neither saved nor blocked also gets no script.
        assertNull(db.getAutoFillScript("https://other.example.org/"));

        db.deleteAuto("https://mail.example.org/");
        assertFalse(db.isBlocked("https://mail.example.org/inbox"));
        assertNull(db.getAutoFillScript("https://mail.example.org/inbox"));

        // a login holding a quote or a backslash stays one string in the script
        db.saveAutoFill("https://quote.example.org/", "user", AesCipher.encrypt("o'neil"), "pass", AesCipher.encrypt("a\\b"));
        // In the expected text, "o\\'neil" reads o\'neil and "a\\\\b" reads a\\b, so the quote and
        // the backslash each gain one escaping backslash.
        script = db.getAutoFillScript("https://quote.example.org/");
        assertTrue(script, script.contains("var ti='o\\'neil';var tp='a\\\\b';"));
    }
}
