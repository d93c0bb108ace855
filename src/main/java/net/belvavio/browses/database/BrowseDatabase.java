/*
 * Stores browsing history and per-host login autofill records in two SQLite tables, history and
 * autos, and keeps RequestCache's per-host flag in step with the autos table. Before any autos
 * lookup, the host is cut from the URL with AdBlockDatabase.hostPattern. The save and block
 * methods keep one row per origin by calling hasAutos first and then inserting or updating.
 * getAutoFillScript reads a row that is not block-listed, decrypts its stored values with
 * AesCipher and returns a JavaScript snippet that fills the page's login fields. History is paged
 * 30 rows at a time, newest first, and countHistory gives the total for a title search.
 */
package net.belvavio.browses.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.model.SiteIcon;
import net.belvavio.browses.utils.AesCipher;
import net.belvavio.browses.web.RequestCache;

public class BrowseDatabase extends SQLiteOpenHelper {

    public BrowseDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Shared by onCreate and by onUpgrade from version 1, so both paths build the same autos
     * table; block_list is 1 for a blocked site and 0 for one with saved fields.
     */
    private StringBuffer buildAutosSchema(StringBuffer sb) {
        sb.append(" CREATE TABLE autos ( ");
        sb.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" origin TEXT, ");
        sb.append(" u_element TEXT, ");
        sb.append(" u_value TEXT, ");
        sb.append(" p_element TEXT, ");
        sb.append(" p_value TEXT, ");
        sb.append(" day Long, ");
        sb.append(" block_list INTEGER) ");
        return sb;
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal; null becomes an
     * empty string.
     */
    private String escapeQuote(String value) {
        if (value == null) return "";
        return value.replace("'", "''");
    }

    /**
     * Like escapeQuote, but also drops every % so the text can't add wildcards inside the
     * surrounding '%...%' pattern; for example "50% off" searches for "50 off".
     */
    private String escapeLike(String value) {
        if (value == null) return "";
        return value.replace("'", "''").replace("%", "");
    }

    /**
     * Escapes a value for a single-quoted JavaScript string literal. Backslashes go first so later
     * escapes aren't doubled, then quotes, line breaks and the two Unicode line separators. '<'
     * becomes \x3c so a '</script>' sequence can't end an enclosing tag. String.valueOf turns null
     * into "null".
     */
    private String escapeJs(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3c")
                .replace(String.valueOf((char) 0x2028), "\\u2028").replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * Returns a page of at most 30 history rows, newest _ID first. SQLite reads 'limit a, b' as
     * skip a then take b, so offset 30 gives the 31st to 60th newest rows. Column indices follow
     * the schema order _ID, title, url, day.
     */
    public ArrayList<SiteIcon> getHistory(int offset) {
        ArrayList<SiteIcon> tickets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM history order by _ID desc limit " + offset + ", 30", null);
        if(c != null) {
            if(c.getCount() > 0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    SiteIcon t = new SiteIcon();
                    t.setId(c.getInt(0));
                    t.setName(c.getString(1));
                    t.setUrl(c.getString(2));
                    t.setTime(c.getLong(3));
                    tickets.add(t);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return tickets;
    }

    /**
     * Same paging as getHistory, limited to titles that contain the search text; a null search
     * becomes '' and so matches every non-null title.
     */
    public ArrayList<SiteIcon> searchHistory(String search, int offset){
        ArrayList<SiteIcon> tickets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM history WHERE title LIKE '%" + escapeLike(search) + "%' "
                + "order by _ID desc limit " + offset + ", 30", null);
        if(c != null) {
            if(c.getCount() > 0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    SiteIcon t = new SiteIcon();
                    t.setId(c.getInt(0));
                    t.setName(c.getString(1));
                    t.setUrl(c.getString(2));
                    t.setTime(c.getLong(3));
                    tickets.add(t);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return tickets;
    }

    public void clearHistory(){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM history");
        // VACUUM after the delete returns the freed pages to the file system.
        db.execSQL("VACUUM");
    }

    /**
     * A null title or url is ignored; the row gets an auto-assigned _ID and the current time in
     * milliseconds as day.
     */
    public void addHistory(String title, String url){
        if(title == null || url == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO history "
                + "VALUES(null, "
                + "'" + escapeQuote(title) + "', "
                + "'" + escapeQuote(url) + "', "
                + "'" + System.currentTimeMillis() + "');");
    }

    /**
     * Only the host part of url is stored as origin, and a URL the host pattern can't match is
     * dropped. The values are bound as parameters, and String.valueOf stores a null value as the
     * text "null". getAutoFillScript reads them back through AesCipher.decrypt. The update path
     * leaves block_list as it was.
     */
    public void saveAutoFill(String url, String uE, String uV, String pE, String pV){
        if(url == null || uE == null || pE == null) return;
        Matcher matcher = AdBlockDatabase.hostPattern.matcher(url);
        String host;
        if(matcher.find()) host = matcher.group();
        else return;
        // Drops the cached flag for this host so the next isBlocked or getAutoFillScript call sees
        // the new row.
        RequestCache.removeBlock(host);
        String day = String.valueOf(System.currentTimeMillis());
        boolean exists = hasAutos(host);
        SQLiteDatabase db = getWritableDatabase();
        if(!exists)
            db.execSQL("insert into autos values(null, ?, ?, ?, ?, ?, ?, 0)",
                    new Object[]{host, uE, String.valueOf(uV), pE, String.valueOf(pV), day});
        else
            db.execSQL("update autos set u_element = ?, u_value = ?, p_element = ?, p_value = ?, day = ? where origin = ?",
                    new Object[]{uE, String.valueOf(uV), pE, String.valueOf(pV), day, host});
    }

    /**
     * The argument is compared with the numeric _ID column, not with the title.
     */
    public void deleteHistory(String title){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM history WHERE _ID=?;", new Object[]{title});
    }

    /**
     * Returns null when url is null, has no host, or its host has no row with block_list 0. When a
     * row is found the host's cache flag is set to true, otherwise to false. Decryption failures
     * propagate as the declared exceptions.
     */
    public String getAutoFillScript(String url) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String uE, pE, uV, pV;
        if(url != null) {
            Matcher matcher = AdBlockDatabase.hostPattern.matcher(url);
            if(matcher.find()) {
                String host = matcher.group();
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery("SELECT * FROM autos where origin = ? and block_list = 0", new String[]{host});
                if (c != null && c.moveToFirst()) {
                    // Columns 2 to 5 are u_element, u_value, p_element and p_value, in schema
                    // order.
                    uE = c.getString(2);
                    pE = c.getString(4);
                    uV = AesCipher.getInstance().decrypt(c.getString(3));
                    pV = AesCipher.getInstance().decrypt(c.getString(5));
                    c.close();
                    RequestCache.putBlock(host, true);
                    // Fills every element named uE with the user value, or else the first email
                    // input. Fills the first element named pE, or else the first password input.
                    return "(function() {var id=document.getElementsByName('" + escapeJs(uE) + "');var pw=document.getElementsByName('" + escapeJs(pE) + "');" +
                            "var ti='" + escapeJs(uV) + "';var tp='" + escapeJs(pV) + "';if(id.length>0){for(var i=0;i<id.length;i++){id[i].value=ti;}}else{var i2=document.querySelector('input[type=\"email\"]');if(i2){i2.value=ti;}}if(pw.length>0){pw[0].value=tp;}else{document.querySelector('input[type=\"password\"]').value=tp;}})();";
                }
                RequestCache.putBlock(host, false);
            }
        }
        return null;
    }

    public void clearAutos(){
        // The cache is cleared first so no per-host flags outlive the emptied table.
        RequestCache.clearBlocks();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM autos");
        db.execSQL("VACUUM");
    }

    /**
     * Answers from RequestCache when it holds a flag for the host. Otherwise it calls hasAutos, so
     * any autos row, whether saved or block-listed, gives true, and it caches that answer. A null
     * url or one without a host gives false.
     */
    public boolean isBlocked(String url){
        if(url == null) return false;
        Matcher matcher = AdBlockDatabase.hostPattern.matcher(url);
        String host;
        if(matcher.find()) host = matcher.group();
        else return false;
        Boolean isBlk = RequestCache.getBlock(host);
        if(isBlk == null){
            isBlk = hasAutos(host);
            RequestCache.putBlock(host, isBlk);
        }
        return isBlk;
    }

    public boolean isBlockListed(String origin) {
        SQLiteDatabase db = getReadableDatabase();
        // String.valueOf turns a null origin into "null", which binds as that text.
        Cursor c = db.rawQuery("SELECT 1 FROM autos WHERE origin = ? and block_list = 1", new String[]{String.valueOf(origin)});
        int result = 0;
        if (c.moveToFirst()) result = c.getInt(0);
        c.close();
        return result == 1;
    }

    /**
     * True when any autos row has this origin, whatever its block_list; SELECT 1 yields 1 on a
     * hit, and the default 0 remains when no row matches.
     */
    public boolean hasAutos(String origin) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT 1 FROM autos WHERE origin = ?", new String[]{String.valueOf(origin)});
        int result = 0;
        if (c.moveToFirst()) result = c.getInt(0);
        c.close();
        return result == 1;
    }

    public void deleteAuto(String origin){
        RequestCache.removeBlock(origin);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM autos WHERE origin=?;", new Object[]{String.valueOf(origin)});
    }

    /**
     * Total for the same filter searchHistory uses, without the 30-row limit.
     */
    public int countHistory(String search) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM history WHERE title LIKE '%" + escapeLike(search) + "%'");
        return (int) statement.simpleQueryForLong();
    }

    /**
     * Marks origin as block-listed and erases its stored fields, inserting a row if none exists;
     * the cache flag becomes false before the write. origin is used as given, with no host
     * extraction.
     */
    public void blockSite(String origin) {
        if(origin == null) return;
        RequestCache.putBlock(origin, false);
        String day = String.valueOf(System.currentTimeMillis());
        boolean exists = hasAutos(origin);
        SQLiteDatabase db = getWritableDatabase();
        if(!exists)
            db.execSQL("insert into autos values(null, ?, null, null, null, null, ?, 1)",
                    new Object[]{origin, day});
        else
            db.execSQL("update autos set u_element = null, u_value = null, p_element = null, p_value =null, day = ?, block_list = 1 where origin = ?",
                    new Object[]{day, origin});
    }

    /**
     * Each link's title is the origin, and its url field holds "1" for a row with saved fields
     * (block_list 0) or "0" for a block-listed row; the most recently saved come first.
     */
    public ArrayList<NamedLink> getAutoList() {
        ArrayList<NamedLink> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT origin,block_list FROM autos ORDER BY day desc", null);
        if(c != null) {
            if(c.getCount() > 0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    NamedLink link = new NamedLink();
                    link.setTitle(c.getString(0));
                    link.setUrl(String.valueOf(c.getInt(1) == 0 ? 1 : 0));
                    items.add(link);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return items;
    }

    /**
     * Creates the history and autos tables in a fresh database.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuffer sb = new StringBuffer();
        sb.append(" CREATE TABLE history ( ");
        sb.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" title TEXT, ");
        sb.append(" url TEXT, ");
        sb.append(" day Long ) ");
        sqLiteDatabase.execSQL(sb.toString());
        sb.setLength(0);
        buildAutosSchema(sb);
        sqLiteDatabase.execSQL(sb.toString());
    }

    /**
     * A database below version 2 has only the history table, so autos is added; later versions
     * need no change here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        StringBuffer sb;
        if(oldV < 2){
            sb = new StringBuffer();
            buildAutosSchema(sb);
            db.execSQL(sb.toString());
        }
    }
}
