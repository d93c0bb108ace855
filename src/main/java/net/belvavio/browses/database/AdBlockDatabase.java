/*
 * Decides whether a browser request should be blocked, using a bundled SQLite list of hosts plus a
 * separate per-user database of allowed and custom entries. Building an AdBlockDatabase copies the
 * bundled database from the app assets into the databases folder when it is missing or outdated,
 * opens it into the static database field, and creates the static customHelper. shouldBlock and
 * isListedHost read both statics, so one AdBlockDatabase must be built before they are called.
 * shouldBlock runs cheap checks first (content type, page allow list, URL patterns) and then falls
 * through to host lookups, whose answers RequestCache keeps per host. BrowserFragment.adCount sets
 * the blocking level, which picks the table and cut-off those lookups use.
 */
package net.belvavio.browses.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.RequestCache;

public class AdBlockDatabase extends SQLiteOpenHelper {
    /**
     * Folder holding the app's databases, with a trailing slash so that a file name can be
     * appended directly.
     */
    private String dbDir;
    private String name;
    private Context context;
    /**
     * Replaced on every constructor call and shared statically; shouldBlock and isListedHost use
     * it without a null check.
     */
    private static AllowCustomDatabase customHelper;
    private static final Pattern domainPattern = Pattern.compile("^http[s]?://[a-z0-9_\\-]*\\.?([a-z0-9_\\-]{2,}\\.?[a-z]{0,2}\\.[a-z]{2,3})");
    /**
     * Loose name pattern for hosts that look ad-related; only a match here leads shouldBlock to
     * compare the request's domain with the page's.
     */
    private static final Pattern adPattern = Pattern.compile("^http[s]?://([^o\\s]*+ad\\..*|ad[^d]..*|.*\\.ad.*\\.[a-z]{2,3})/");
    public static final Pattern hostPattern = Pattern.compile("^http[s]?://([a-z0-9_\\-.]+)/");
    /**
     * Connection to the copied bundled list, opened by initDatabase; it is static so the static
     * lookups can reach it.
     */
    private static SQLiteDatabase database;
    /**
     * Separate database file for the user's own entries: allow holds page hosts that turn blocking
     * off, and custom holds full URLs to block. Both tables have a single text column, aduri.
     */
    public final class AllowCustomDatabase extends SQLiteOpenHelper {
        private SQLiteDatabase db;
        public AllowCustomDatabase(Context context, String title, int version) {
            super(context, title, null, version);
            // Opened once here and reused by every method below except getPage.
            db = getReadableDatabase();
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE allow ( aduri TEXT )");
            db.execSQL("CREATE TABLE custom ( aduri TEXT )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
        /**
         * Looks up the escaped URL, so it matches rows written by addCustom, which applies the
         * same escaping.
         */
        private boolean isInCustom(String url) {
            String query = "select 1 from custom where aduri = '" + escape(url) + "'";
            Cursor cursor = db.rawQuery(query, null);
            int result = 0;
            // The query yields a row holding 1 only when a match exists; with no row, result stays
            // 0.
            if (cursor.moveToFirst()) result = cursor.getInt(0);
            cursor.close();
            return result == 1;
        }
        /**
         * Returns up to 30 rows of the named table, starting at offset index, in the reverse of
         * the order the query returned them; only the first column is read, into each link's
         * title.
         */
        public ArrayList<NamedLink> getPage(String view, int index) {
            ArrayList<NamedLink> result = new ArrayList<>();
            SQLiteDatabase database = getReadableDatabase();
            String query = "SELECT * FROM " + view + " limit " + index + ", 30";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        NamedLink link = new NamedLink();
                        link.setTitle(cursor.getString(0));
                        result.add(link);
                        cursor.moveToNext();
                    }
                    Collections.reverse(result);
                }
                cursor.close();
            }
            return result;
        }
        public void clearAllow() {
            String query = "delete from allow";
            db.execSQL(query);
            // VACUUM after the delete rebuilds the file so that the freed space is released.
            String vacuum = "VACUUM";
            db.execSQL(vacuum);
        }
        public void deleteAllow(String url) {
            String query = "delete from allow where aduri=?";
            db.execSQL(query, new Object[]{String.valueOf(url)});
        }
        public void deleteCustom(String url) {
            String query = "delete from custom where aduri=?";
            db.execSQL(query, new Object[]{String.valueOf(url)});
        }
        public void clearCustom() {
            String query = "delete from custom";
            db.execSQL(query);
            String vacuum = "VACUUM";
            db.execSQL(vacuum);
        }
        public void addAllow(String url) {
            String query = "insert into allow values(?)";
            db.execSQL(query, new Object[]{String.valueOf(url)});
        }
        public void addCustom(String url) {
            // The escape keeps quotes intact in the stored value but drops every '%', the same
            // form that isInCustom and containsCustom look up.
            String query = "insert into custom values('" + escape(url) + "')";
            db.execSQL(query);
        }
        /**
         * Returns 1 if the host is on the allow list and 0 otherwise; the limit stops at the first
         * match.
         */
        public final int allowCount(String url) {
            String query = "select 1 from allow where aduri=? limit 1";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(url)});
            int result = 0;
            if (cursor.moveToFirst()) result = cursor.getInt(0);
            cursor.close();
            return result;
        }
        public boolean containsCustom(String url) {
            // A null URL counts as already present.
            if (url == null) return true;
            String query = "SELECT 1 FROM custom WHERE aduri = '" + escape(url) + "' limit 1";
            Cursor cursor = db.rawQuery(query, null);
            int result = 0;
            if (cursor.moveToFirst()) result = cursor.getInt(0);
            cursor.close();
            return result == 1;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * customHelper and dbDir are set before initDatabase, which needs dbDir to find and copy the
     * file.
     */
    public AdBlockDatabase(Context context, String title, int version) {
        super(context, title, null, version);
        customHelper = new AllowCustomDatabase(context, "allowCustom", 1);
        this.context = context;
        this.name = title;
        // Same folder that getDatabasePath uses, so the copied file is the one that
        // getReadableDatabase opens by name.
        dbDir = context.getDatabasePath(name).getParent() + "/";
        initDatabase(version);
    }
    // Maps a value in the range 0..80 onto the letters 'a'..'z'.
    private static char toLetter(float escape) {
        return (char) ((int) ((escape / 80.0F) * 25.0F) + 97);
    }
    /**
     * Reuses the existing copy when the stored adVersion is at least nowVersion; otherwise it
     * records the new version, deletes the file and copies a fresh one from the assets. If opening
     * an existing copy throws, that file is also deleted and copied again.
     */
    private void initDatabase(int nowVersion) {
        if (MainActivity.settings.getInt("adVersion", 1) >= nowVersion) {
            if (databaseExists()) {
                try {
                    database = getReadableDatabase();
                    // The customTable flag makes the custom-table check run only once per install.
                    if (MainActivity.settings.getInt("customTable", 0) == 0) {
                        MainActivity.settings.putInt("customTable", 1);
                        createCustomTable();
                    }
                    return;
                } catch (Exception ignore) {}
                context.deleteDatabase(name);
            }
        } else {
            // If the copy below fails, no file is left, so the next start takes the databaseExists
            // branch and copies again.
            MainActivity.settings.putInt("adVersion", nowVersion);
            context.deleteDatabase(name);
        }
        copyAsset(context, name);
        openDatabase();
    }
    /**
     * Streams the named asset into dbDir in 1 KB chunks, overwriting any file already there; IO
     * errors are only printed, which can leave a partial file or none.
     */
    private void copyAsset(Context context, String title) {
        File folder = new File(dbDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        InputStream input;
        OutputStream output;
        try {
            input = context.getAssets().open(title);
            output = new FileOutputStream(dbDir + title, false);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();
            output.close();
            input.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    private boolean databaseExists() {
        return new File(dbDir, name).exists();
    }
    /**
     * Pattern rules used only at the strongest levels: below adCount 99 nothing is flagged here.
     * On pages of one video site, only its video-info requests are flagged; on other pages, paths
     * with an ads or banners segment and two fixed path prefixes are flagged, except for one image
     * host.
     */
    private static final boolean isAdUrl(String baseUrl, String url) {
        if (BrowserFragment.adCount < 99) return false;
        if (baseUrl.contains(".youtube.com/")) {
            return url.contains("/get_video_info?");
        }
        if (url.matches("(?i)(.*/ad[s]?[/.].*|.*/banner[s]?/.*)|^https://(ssl\\.pstatic\\.net/tveta/libs/|img\\.ruliweb\\.com/view/).*"))
            return !url.contains("adimg3.search");
        return false;
    }
    /**
     * Matches the host only when it is listed and also sorts before the cut-off letter, so a
     * larger extraDate lets in hosts further along the alphabet. Example: adCount 50 gives
     * extraDate 30, 30/80*25 = 9.375, letter 'j', so a listed "ads.example" matches but a listed
     * "tracker.example" does not.
     */
    private static final boolean isListedSince(String tabName, String uri, int extraDate) {
        char date = toLetter(extraDate);
        int chk = 0;
        String query = "select 1 from " + tabName + " where aduri = ? and aduri < ? limit 1";

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(uri), String.valueOf(date)});
        if (cursor.moveToFirst()) chk = cursor.getInt(0);

        cursor.close();
        return chk == 1;
    }
    /**
     * Returns true to block. JSON responses always pass; the page's host is then checked against
     * the allow list, the pattern rules follow, and the host lists come last.
     */
    public static final boolean shouldBlock(String url, String baseUrl, String contentType) {
        if (contentType.contains("application/json")) return false;
        // Check once per page whether the page's host is on the allow list.
        if(BrowserFragment.pageMode == 0) {
            // pageMode becomes 2 when the host is allowed and 1 otherwise; only the value 0
            // triggers this lookup, so later calls skip it, and only the call that finds the host
            // allowed returns false early.
            Matcher matcher = AdBlockDatabase.hostPattern.matcher(baseUrl);
            if (matcher.find() && customHelper.allowCount(matcher.group(1)) > 0) {
                BrowserFragment.pageMode = 2;
                return false;
            } else {
                BrowserFragment.pageMode = 1;
            }
        }
        if (isAdUrl(baseUrl, url)) return true;
        // When the URL's host looks ad-related, requests on the page's own domain pass. Requests
        // to other domains are blocked, except on one fixed site, where they fall through to the
        // host lists.
        if (adPattern.matcher(url).find()) {
            final Matcher urlMatch = domainPattern.matcher(url);
            final Matcher baseMatch = domainPattern.matcher(baseUrl);
            if (baseMatch.find() && urlMatch.find() && baseMatch.group(1).equals(urlMatch.group(1)))
                return false;
            else if(!baseUrl.contains("danawa.com/"))
                return true;
        } else if (
            url.matches("^http[s]?://([a-z0-9_\\-.]*gstatic\\.com/|imasdk\\.googleapis\\.com/js/|log\\.mmstat\\.com/eg\\.js).*") ||
            baseUrl.matches("^https://(www|m)\\.dcinside\\.com.*") && url.equals("=")
        ) return false;
        return isListedHost(url);
    }
    /** The host lists alone: the user's custom entries, then the block or basic list at the user's ad-block level. */
    public static final boolean isListedHost(String url) {
        // Custom entries are full URLs and are checked before the cache, so they also take effect
        // for a host cached as not listed.
        if (customHelper.isInCustom(url)) return true;
        Matcher matcher = hostPattern.matcher(url);
        if(matcher.find()) {
            String host = matcher.group(1);
            // A cached answer is returned even if adCount has changed since it was stored.
            Boolean cache = RequestCache.getFlag(host);
            if (cache != null) return cache;
            boolean isAd;
            // Exactly 100 uses the whole block table, 21 to 99 uses it with the letter cut-off
            // from adCount - 20 (1 to 79), and 20 or below uses the basic table.
            if (BrowserFragment.adCount == 100) {
                isAd = isListed("block", host);
            } else if (BrowserFragment.adCount > 20) {
                isAd = isListedSince("block", host, BrowserFragment.adCount - 20);
            } else {
                isAd = isListed("basic", host);
            }
            RequestCache.putFlag(host, isAd);
            return isAd;
        }
        return false;
    }
    /**
     * Package-level entry to escapeSql for the inner helper's string-built queries.
     */
    static String escape(String raw) {
        return escapeSql(raw);
    }
    private static final boolean isListed(String tabName, String uri) {
        int chk = 0;
        String query = "select 1 from " + tabName + " where aduri = ?";

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(uri)});
        if (cursor.moveToFirst()) chk = cursor.getInt(0);

        cursor.close();
        return chk == 1;
    }
    /**
     * Doubles single quotes so the value stays one SQL string literal, and removes every '%':
     * "a'b%c" becomes "a''bc", and null becomes the empty string.
     */
    private static final String escapeSql(String raw){
        if (raw == null) return "";
        raw = raw.replace("'", "''");
        return raw.replace("%", "");
    }
    public static AllowCustomDatabase getCustomHelper() {
        return customHelper;
    }
    /**
     * CREATE_IF_NECESSARY opens the path even when no copy is there, creating an empty database.
     */
    private void openDatabase() {
        String path = dbDir + name;
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }
    /**
     * Adds the custom table to the bundled database when its table list lacks one, and with it one
     * fixed host in the block table; if the table already exists, nothing changes.
     */
    private void createCustomTable() {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if(cursor.getString(0).equals("custom")) return;
                cursor.moveToNext();
            }
        }
        String query = "CREATE TABLE custom (aduri TEXT)";
        database.execSQL(query);
        query = "insert into block values('api.popin.cc')";
        database.execSQL(query);
    }
}
