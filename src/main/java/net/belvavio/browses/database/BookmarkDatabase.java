/*
 * Stores browser bookmarks and folders in one SQLite table, where each row is a link (fn 0) or a
 * folder (fn 1) and folder holds the slash-separated path of its parent, empty at the root. Lists
 * show one folder's rows with folders first and then by place, highest first, so new items are
 * pushed to the top by giving them the largest place. Moving or renaming a folder rewrites the
 * path prefix of every row beneath it, using substr-based SQL from replaceFolder and
 * replaceCFolder. currentFolder is instance state read by addBookmark, addFolderHere, listCurrent
 * and renameItem, so callers set it through setCurrentFolder before using those.
 */
package net.belvavio.browses.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.model.TabState;
import net.belvavio.browses.utils.BrowserViewUtils;

public class BookmarkDatabase extends SQLiteOpenHelper {
    /**
     * Path of the folder the caller is working in; the empty string is the root.
     */
    private String currentFolder = "";
    /**
     * SQL expression that keeps the first oLength characters of the column, inserts target, and
     * skips the next pLength characters. Example: folder "a/old/x" with oLength 2, pLength 3 and
     * target "new" gives "a/" || 'new' || "/x" = "a/new/x".
     */
    private String replaceFolder(String name, int oLength, int pLength, String target) {
        return " substr(" + name + ", 1, " + oLength + ") || '" + escapeQuote(target) + "' || substr(" + name + ", " + (oLength + pLength + 1) + ") ";
    }
    /**
     * SQL expression that puts target in front of the column's text from position oLength on;
     * renaming the root folder "old" with oLength 4 turns "old/x" into "new/x" and "old" into
     * "new".
     */
    private String replaceCFolder(String name, int oLength, String target) {
        return "'" + escapeQuote(target) +"' || substr(" + name + ", " + oLength + ") ";
    }
    /**
     * Relies on last_insert_rowid, so it must run straight after the INSERT on the same
     * connection; the new row gets one more than the current highest place and lists first.
     */
    private void toTop(SQLiteDatabase database) {
        String queryTop = "UPDATE bookMark set place=(SELECT MAX(place)+1 from bookMark) where _ID=last_insert_rowid()";
        database.execSQL(queryTop);
    }
    /**
     * Gives the last inserted row one less than the lowest place, so it lists last.
     */
    private void toLast(SQLiteDatabase database) {
        String queryTop = "UPDATE bookMark set place=(SELECT MIN(place)-1 from bookMark) where _ID=last_insert_rowid()";
        database.execSQL(queryTop);
    }
    public BookmarkDatabase(Context context, String title, int version) {
        super(context, title, null, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer query = new StringBuffer();
        query.append(" CREATE TABLE bookmark ( ");
        query.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append(" place INTEGER, ");
        query.append(" title TEXT, ");
        query.append(" url TEXT, ");
        query.append(" folder TEXT, ");
        query.append(" fn INTEGER) ");
        db.execSQL(query.toString());

        // Seeds the table from the stored "favor" list. Reversing first gives the list's first
        // entry the highest place: [A,B,C] becomes C=0, B=1, A=2, which lists as A, B, C.
        ArrayList<TabState> tabData = MainActivity.settings.getSearchEngineArray("favor");
        Collections.reverse(tabData);
        for (int i = 0; i < tabData.size(); i++) {
            query.setLength(0);
            query.append("INSERT INTO bookmark ");
            query.append("VALUES(");
            query.append("null, ");
            query.append(i + ", ");
            query.append("'" + escapeQuote(tabData.get(i).getTitle()) + "', ");
            query.append("'" + escapeQuote(tabData.get(i).getPageUrl()) + "', ");
            query.append("'', ");
            query.append("0) ");
            db.execSQL(query.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the target version is exactly 2; it adds one preset game link at the
        // root, titled by the device language and placed last by toLast.
        if(newVersion == 2) {
            String lang = BrowserViewUtils.locale.getLanguage();
            TabState ts = new TabState();
            ts.setTitle(lang.equals("ko") ? "게임" : "Gamezop");
            ts.setPageUrl("https://www.gamezop.com/?id=YOUR_PARTNER_ID");
            ts.setParentFolder("");
            db.execSQL("INSERT INTO bookMark VALUES(null, 0,'" + escapeQuote(ts.getTitle()) + "', '" + escapeQuote(ts.getPageUrl()) + "', '" + escapeQuote(ts.getParentFolder()) + "', 0);");
            toLast(db);
        }
    }

    /**
     * Replaces any link with the same URL in the same folder and inserts the item at the top;
     * returns 1 when an old one was replaced and 0 when the URL was new to that folder.
     */
    public int saveBookmark(TabState item) {
        int state = 0;
        String url = item.getPageUrl();
        SQLiteDatabase database = getWritableDatabase();
        if (countByFolderUrl(item.getParentFolder(), url) != 0) {
            database.execSQL("DELETE from bookMark where folder=? and url=?",
                    new Object[]{String.valueOf(item.getParentFolder()), url == null ? "" : url});
            state = 1;
        }
        database.execSQL("INSERT INTO bookMark VALUES(null, 0,'" + escapeQuote(item.getTitle()) + "', '" +
                escapeQuote(url) + "', '" + escapeQuote(item.getParentFolder()) + "', 0);");
        toTop(database);
        return state;
    }
    /**
     * Adds the link to currentFolder only when its URL appears nowhere in the table, and returns
     * whether it was added.
     */
    public boolean addBookmark(TabState item) {
        String url = item.getPageUrl();
        if (countByUrl(url) == 0) {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("INSERT INTO bookMark VALUES(null, 0,'" + escapeQuote(item.getTitle()) + "', '" + escapeQuote(url) + "', '" + escapeQuote(currentFolder) + "', 0);");
            toTop(database);
            return true;
        }
        return false;
    }
    /**
     * Checks for duplicates only within the item's own parent folder, so the same URL may sit in
     * other folders.
     */
    public boolean addBookmarkToFolder(TabState item) {
        String url = item.getPageUrl();
        if (countByFolderUrl(item.getParentFolder(), url) == 0) {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("INSERT INTO bookMark VALUES(null, 0,'" + escapeQuote(item.getTitle()) + "', '" + escapeQuote(url) + "', '" + escapeQuote(item.getParentFolder()) + "', 0);");
            toTop(database);
            return true;
        }
        return false;
    }
    /**
     * Folder rows get place 0 and no toTop call; they still list before links because lists sort
     * by fn first.
     */
    public boolean addFolderHere(String title) {
        String uri = title.replace("'", "").replace("%", "");
        SQLiteDatabase database = getWritableDatabase();
        if (countFolderTitle(currentFolder, uri) == 0) {
            // currentFolder already has its quotes removed by setCurrentFolder, and uri by the
            // line above, so both can go straight into the SQL text.
            database.execSQL("INSERT INTO bookMark VALUES(null,0,'" + uri + "','','" + currentFolder + "',1)");
            return true;
        }
        return false;
    }
    /**
     * Same as addFolderHere, but for a given parent path and with the values bound.
     */
    public boolean addFolder(String folder, String title) {
        String uri = title.replace("'", "").replace("%", "");
        SQLiteDatabase database = getWritableDatabase();
        if (countFolderTitle(folder, uri) == 0) {
            database.execSQL("INSERT INTO bookMark VALUES(null,0,?,'',?,1)", new Object[]{uri, String.valueOf(folder)});
            return true;
        }
        return false;
    }
    /**
     * Moves the folder named title out of folder into target, unless target already holds an item
     * with that title (returns false). next selects a move up to folder's parent; otherwise the
     * move is into target. The folder row is moved first, then every descendant path is rewritten.
     */
    public boolean moveFolder(String folder, String title, String target, boolean next) {
        SQLiteDatabase database = getWritableDatabase();
        SQLiteStatement check = database.compileStatement("SELECT COUNT(place) FROM bookMark WHERE folder = ? and title=?");
        check.bindString(1, String.valueOf(target));
        check.bindString(2, String.valueOf(title));
        if ((int) check.simpleQueryForLong() == 0) {
            if (next) {
                String parentPath = "";
                // Example: folder "a/b" and title "c" give len 4 and parentPath "a", so "a/b/c/d"
                // becomes "a" || "/c/d" = "a/c/d". At the root, folder "a" gives len 3 and
                // parentPath "", so "a/c/d" becomes "c/d".
                int len = folder.length() + 1;
                if (folder.contains("/")) {
                    parentPath = folder.substring(0, folder.lastIndexOf("/"));
                }else {
                    len++;
                }
                String replace = "UPDATE bookMark set folder = ? where fn=1 and folder =? and title = ?";
                database.execSQL(replace, new Object[]{String.valueOf(target), String.valueOf(folder), String.valueOf(title)});
                // Uses parentPath rather than target, so this branch assumes that target is
                // folder's parent.
                replace = "UPDATE bookMark set folder =(" + replaceCFolder("folder", len, parentPath) + ") where folder = ? or substr(folder, 1, length(?)) = ?";
                database.execSQL(replace, new Object[]{folder + "/" + title, folder + "/" + title + "/", folder + "/" + title + "/"});
            } else {
                // Drops the leading slash for a folder at the root, e.g. folder "" and title "b"
                // give "b".
                String _folder = (folder + "/" + title).replaceAll("^/", "");
                String replace = "UPDATE bookMark set folder = ? where fn=1 and folder =? and title = ?";
                database.execSQL(replace, new Object[]{String.valueOf(target), String.valueOf(folder), String.valueOf(title)});
                // Swaps the old prefix for target/title: with _folder "b" and target "a", "b/c"
                // becomes "a/b" || "/c" = "a/b/c".
                replace = "UPDATE bookMark set folder = ?||substr(folder, length(?) + 1) where folder = ? or substr(folder, 1, length(?)) = ?";
                database.execSQL(replace, new Object[]{target + "/" + title, _folder, _folder, _folder + "/", _folder + "/"});
            }
            return true;
        }
        return false;
    }
    /**
     * Renames row id to title, then rewrites the paths of rows under currentFolder/sb, where sb is
     * the old name.
     */
    public void renameItem(int id, String sb, String title) {
        // Strips quotes, '%' and '/', because the name goes into SQL text and a slash would add a
        // path level.
        String nName = title.replaceAll("['%/]", "");
        SQLiteDatabase database = getWritableDatabase();
        String query = "UPDATE bookMark set title='" + nName + "' where _ID=" +id;
        database.execSQL(query);
        String prefix;
        if (!currentFolder.isEmpty()) {
            // Inside a folder, the kept prefix is currentFolder plus its slash, and the length of
            // sb is the part that gets replaced.
            query = "UPDATE bookMark set folder = (" + replaceFolder("folder", (currentFolder + "/").length(), sb.length(), nName) + ") where folder = ? or substr(folder, 1, length(?)) = ?";
            prefix = currentFolder + "/" + sb;
        } else {
            query = "UPDATE bookMark set folder = (" + replaceCFolder("folder", sb.length() + 1, nName) + ") where folder = ? or substr(folder, 1, length(?)) = ?";
            prefix = sb;
        }
        // Matches the path itself and paths starting with it plus a slash, so a sibling such as
        // "old2" is left alone.
        database.execSQL(query, new Object[]{prefix, prefix + "/", prefix + "/"});
    }
    private int countByFolderUrl(String folder, String url) {
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement qr = database.compileStatement("SELECT COUNT(*) FROM bookMark " +
                "WHERE folder=? and url = ?");
        qr.bindString(1, String.valueOf(folder));
        qr.bindString(2, url == null ? "" : url);
        return (int) qr.simpleQueryForLong();
    }
    public int countFolderTitle(String folder, String title) {
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement qr = database.compileStatement("SELECT COUNT(*) FROM bookMark " +
                "WHERE fn=1 and folder=? and title=?");
        qr.bindString(1, String.valueOf(folder));
        qr.bindString(2, String.valueOf(title));
        return (int) qr.simpleQueryForLong();
    }
    public int countFolder(String folder) {
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement qr = database.compileStatement("SELECT COUNT(*) FROM bookMark WHERE fn=1 and folder=?");
        qr.bindString(1, String.valueOf(folder));
        return (int) qr.simpleQueryForLong();
    }
    /**
     * Counts across all folders.
     */
    public int countByUrl(String url) {
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement qr = database.compileStatement("SELECT COUNT(*) FROM bookMark WHERE url = '" + escapeQuote(url) + "'");
        return (int) qr.simpleQueryForLong();
    }
    public int count() {
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement qr = database.compileStatement("SELECT COUNT(*) FROM bookMark");
        return (int) qr.simpleQueryForLong();
    }
    /**
     * Searches every folder; the term is wrapped in '%' to match anywhere in the title, and any
     * '%' inside it is removed first.
     */
    public ArrayList<TabState> searchByTitle(String uri) {
        ArrayList<TabState> result = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String query = "SELECT * FROM bookMark WHERE title like '%" + escapeLike(uri) + "%' order by fn desc, place desc";
        Cursor cursor = database.rawQuery(query, null);
        queryToList(cursor, result);
        return result;
    }
    public ArrayList<TabState> listCurrent() {
        ArrayList<TabState> result = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        // currentFolder goes in as text; setCurrentFolder has already removed its single quotes.
        String query = "SELECT * FROM bookMark WHERE folder = '" + currentFolder + "' order by fn desc, place desc";
        Cursor cursor = database.rawQuery(query, null);
        queryToList(cursor, result);
        return result;
    }

    public ArrayList<TabState> listFolder(String uri) {
        ArrayList<TabState> result = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String query = "SELECT * FROM bookMark WHERE folder = ? order by fn desc, place desc";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(uri)});
        queryToList(cursor, result);
        return result;
    }
    /**
     * Reads columns by position, relying on SELECT * returning _ID, place, title, url, folder and
     * fn in the order onCreate declares them.
     */
    private void queryToList(Cursor cursor, ArrayList<TabState> result) {
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TabState item = new TabState();
                    item.setId(cursor.getInt(0));
                    item.setPlace(cursor.getInt(1));
                    item.setTitle(cursor.getString(2));
                    item.setPageUrl(cursor.getString(3));
                    item.setParentFolder(cursor.getString(4));
                    item.setFolder(cursor.getInt(5) > 0);
                    result.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }
    /**
     * Returns the place of the row with _ID index; an id with no row makes simpleQueryForLong
     * throw SQLiteDoneException.
     */
    public int getPlace(int index) {
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement qr = database.compileStatement("SELECT place FROM bookMark WHERE _id=" + index);
        return (int) qr.simpleQueryForLong();
    }
    /**
     * Moves row index to place newOffset by first shifting the places of rows across the whole
     * table, not just its folder. Example: with places 0..4 and the row at 1 moved to 3, rows at
     * 0..3 drop by one and the row is then set to 3, so the former rows at 2 and 3 now sit at 1
     * and 2 below it.
     */
    public void moveToPlace(int index, int oldOffset, int newOffset) {
        SQLiteDatabase database = getWritableDatabase();
        String query = newOffset > oldOffset ? "UPDATE bookMark set place = place-1 where place <= " + newOffset :
                "UPDATE bookMark set place = place+1 where place >= " + newOffset;
        database.execSQL(query);
        query = "UPDATE bookMark set place=" + newOffset + " where _ID=" + index;
        database.execSQL(query);
    }

    /**
     * Puts row index in newFolder at that folder's highest place, using the same shift as
     * moveToPlace; the row has already moved, so the MAX query always finds at least that row.
     */
    public void moveToFolder(int index, int oldOffset, String newFolder) {
        SQLiteDatabase database = getWritableDatabase();
        String query = "UPDATE bookMark set folder = ? where _ID =" + index;
        database.execSQL(query, new Object[]{String.valueOf(newFolder)});
        query = "SELECT MAX(place) FROM bookMark WHERE folder = ?";
        SQLiteStatement qr = database.compileStatement(query);
        qr.bindString(1, String.valueOf(newFolder));
        int newOffset = (int)qr.simpleQueryForLong();
        query = newOffset > oldOffset ? "UPDATE bookMark set place = place-1 where place <= " + newOffset :
                "UPDATE bookMark set place = place+1 where place >= " + newOffset;
        database.execSQL(query);
        query = "UPDATE bookMark set place=" + newOffset + " where _ID=" + index;
        database.execSQL(query);
    }
    public void clearAll() {
        SQLiteDatabase database = getWritableDatabase();
        String query = "DELETE from bookMark";
        database.execSQL(query);
    }
    /**
     * Restarts the _ID numbering of the bookmark table; meant for when it holds no rows.
     */
    public void resetSequence() {
        SQLiteDatabase database = getWritableDatabase();
        // sqlite_sequence keeps the table name as onCreate declares it, in lower case, and this
        // string comparison is case-sensitive, so the spelling must match.
        database.execSQL("DELETE FROM sqlite_sequence WHERE name=?", new Object[]{"bookmark"});
    }
    public void deleteByUrl(String url) {
        SQLiteDatabase database = getWritableDatabase();
        String query = "DELETE from bookMark where url='" + escapeQuote(url) + "'";
        database.execSQL(query);
    }

    public void deleteById(int index) {
        SQLiteDatabase database = getWritableDatabase();
        String query = "DELETE from bookMark where _ID=" + index;
        database.execSQL(query);
    }
    /**
     * Deletes the folder row by its id together with every row whose path is the folder or lies
     * beneath it.
     */
    public void deleteFolder(int index, String folder) {
        SQLiteDatabase database = getWritableDatabase();
        String query = "DELETE from bookMark where folder=? or substr(folder, 1, length(?)) = ? or _ID =" + index;
        database.execSQL(query, new Object[]{String.valueOf(folder), folder + "/", folder + "/"});
    }
    /**
     * Changes only title and URL; folder and place stay as they were.
     */
    public void updateBookmark(TabState item) {
        SQLiteDatabase database = getWritableDatabase();
        String query = "UPDATE bookMark set title='" + escapeQuote(item.getTitle()) + "', url='" + escapeQuote(item.getPageUrl()) + "' where _ID=" + item.getId();
        database.execSQL(query);
    }

    public void setCurrentFolder(String uri) {
        // Quotes are removed because currentFolder is later written straight into SQL text.
        this.currentFolder = uri.replace("'","");
    }
    public String getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal; null becomes the empty string.
     */
    private String escapeQuote(String raw) {
        if (raw == null) return "";
        return raw.replace("'", "''");
    }
    /**
     * Also drops '%', so a search term cannot add LIKE wildcards of that kind.
     */
    private String escapeLike(String raw) {
        if (raw == null) return "";
        raw = raw.replace("'", "''");
        return raw.replace("%", "");
    }
}
