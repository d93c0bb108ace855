/*
 * Keeps an ordered list of home-screen entries in one SQLite table, home, where place sets the
 * display order, folder groups entries and fn marks folder rows. New entries go after the current
 * highest place and are skipped when their URL already exists. movePlace shifts neighbouring
 * places so a dragged row lands at its target. A fresh database is seeded from the settings'
 * "favor" list, and an upgrade from below version 3 with language ko replaces or adds one fixed
 * entry. getReadableDatabase is overridden so helpers called during onCreate or onUpgrade reuse
 * the database being set up.
 */
package net.belvavio.browses.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.model.TabState;
import net.belvavio.browses.utils.BrowserViewUtils;

public class HomeDatabase extends SQLiteOpenHelper {

    /**
     * Set by onCreate and onUpgrade to the database they receive; null until then.
     */
    private SQLiteDatabase database = null;
    /**
     * Folder that filters reads and tags inserts; nothing in this class changes it from the empty
     * string.
     */
    private String folder = "";

    public HomeDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    // While onCreate/onUpgrade run, reuse the database they were given instead of opening it again
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return database == null ? super.getReadableDatabase() : database;
    }

    /**
     * Moves the row just inserted on this connection to one past the current highest place; that
     * MAX includes the new row's own placeholder 0.
     */
    private void updateLastPlace(SQLiteDatabase db){
        db.execSQL("UPDATE home set place=(SELECT MAX(place)+1 from home) where _ID=last_insert_rowid()");
    }

    private String escapeQuote(String value) {
        if (value == null) return "";
        return value.replace("'", "''");
    }

    /**
     * Returns the new row's _ID, or 0 when a row with the same URL already exists. The row is
     * inserted at place 0 and then moved last. With places 0 to 4 present it ends at 5; in an
     * empty table it ends at 1.
     */
    public int addHomeItem(TabState favor) {
        int rowId = 0;
        String url = favor.getPageUrl();
        if(countByUrl(url) == 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("INSERT INTO home "
                    + "VALUES("
                    + "null, "
                    + "0,"
                    + "'" + escapeQuote(favor.getTitle()) + "', "
                    + "'" + escapeQuote(url) + "', "
                    + "'" + escapeQuote(folder) + "', "
                    + "0);");
            // Read before updateLastPlace; an UPDATE doesn't change last_insert_rowid, so both
            // refer to the same row.
            SQLiteStatement statement = db.compileStatement("select last_insert_rowid()");
            rowId = (int) statement.simpleQueryForLong();
            updateLastPlace(db);
        }
        return rowId;
    }

    /**
     * Rows of the current folder, folder rows (fn > 0) first and then by ascending place; column
     * indices follow the home schema order.
     */
    public ArrayList<TabState> getHomeItems(){
        ArrayList<TabState> loads = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM home WHERE folder = '" + folder + "' "
                + "order by fn desc, place asc", null);
        if(c != null) {
            if(c.getCount() > 0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    TabState load = new TabState();
                    load.setId(c.getInt(0));
                    load.setPlace(c.getInt(1));
                    load.setTitle(c.getString(2));
                    load.setPageUrl(c.getString(3));
                    load.setParentFolder(c.getString(4));
                    load.setFolder(c.getInt(5) > 0);
                    loads.add(load);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return loads;
    }

    public void deleteHome(int pos){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE from home where _ID=" + pos);
    }

    /**
     * pos is the moved row's _ID. Moving down with places 0..3, from 1 and to 3, every place up to
     * 3 drops by one (giving -1, 0, 1, 2), and the moved row is then set to 3. The resulting order
     * is the original 0, 2, 3, 1. Moving up, rows at or above to rise by one, which frees to for
     * the moved row.
     */
    public void movePlace(int pos, int from, int to){
        SQLiteDatabase db = getWritableDatabase();
        String sql = (to > from) ? "UPDATE home set place = place-1 where place <= " : "UPDATE home set place = place+1 where place >= ";
        db.execSQL(sql + to);
    	db.execSQL("UPDATE home set place=" + to + " where _ID=" + pos);
    }

    /**
     * pos is an _ID; simpleQueryForLong throws SQLiteDoneException when no row has it.
     */
    public int getPlace(int pos){
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement statement = db.compileStatement("select place from home where _ID=" + pos);
        return (int) statement.simpleQueryForLong();
    }

    /**
     * Used by addHomeItem to skip duplicate URLs and by onUpgrade to find the entry to replace.
     */
    public int countByUrl(String url) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM home WHERE url = '" + escapeQuote(url) + "'");
        return (int) statement.simpleQueryForLong();
    }

    /**
     * Rewrites the title and URL of the row with favor's _ID; place, folder and fn are kept.
     */
    public void updateHomeItem(TabState favor) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE home set title='" + escapeQuote(favor.getTitle()) + "', "
                + "url='" + escapeQuote(favor.getPageUrl()) + "' where _ID=" + favor.getId());
    }

    /**
     * Same query as getPlace; SQLite treats _id and _ID as one column.
     */
    public int getPlaceById(int pos){
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement statement = db.compileStatement("SELECT place FROM home WHERE _id=" + pos);
        return (int) statement.simpleQueryForLong();
    }

    public void clearHome(){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE from home");
    }

    public int countHome(){
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM home");
        return (int) statement.simpleQueryForLong();
    }

    /**
     * Seeds the new table with the settings' "favor" list, numbering places from 0 in list order,
     * all with folder '' and fn 0.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        database = sqLiteDatabase;
        StringBuffer sb = new StringBuffer();
        sb.append(" CREATE TABLE home ( ");
        sb.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" place INTEGER, ");
        sb.append(" title TEXT, ");
        sb.append(" url TEXT, ");
        sb.append(" folder TEXT, ");
        sb.append(" fn INTEGER) ");
        sqLiteDatabase.execSQL(sb.toString());
        ArrayList<TabState> loads = MainActivity.settings.getSearchEngineArray("favor");
        for(int i=0;i<loads.size();i++){
            sb.setLength(0);
            sb.append("INSERT INTO home ");
            sb.append("VALUES(");
            sb.append("null, ");
            sb.append(i + ", ");
            sb.append("'" + escapeQuote(loads.get(i).getTitle()) + "', ");
            sb.append("'" + escapeQuote(loads.get(i).getPageUrl()) + "', ");
            sb.append("'', ");
            sb.append("0) ");
            sqLiteDatabase.execSQL(sb.toString());
        }
    }

    /**
     * For language ko and a database older than version 3, gives the row that holds one fixed URL
     * a new title and URL and sets its folder to ''. If that URL is absent, it inserts the entry
     * at place 4 instead. countByUrl goes through getReadableDatabase, which is why database is
     * assigned first.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldV, int newV) {
        database = sqLiteDatabase;
        TabState home;
        int count;
        if(BrowserViewUtils.locale.getLanguage().equals("ko") && oldV < 3) {
            home = new TabState();
            home.setTitle("쿠팡");
            home.setPageUrl("https://link.coupang.com/re/AFFHOME?lptag=YOUR_AFFILIATE_TAG&traceid=YOUR_TRACE_ID");
            count = countByUrl("https://www.gamezop.com/?id=YOUR_GAMEZOP_ID");
            if(count > 0) sqLiteDatabase.execSQL("update home set title='" + escapeQuote(home.getTitle()) + "', "
                    + "url='" + escapeQuote(home.getPageUrl()) + "', folder=''"
                    + " where url='" + escapeQuote("https://www.gamezop.com/?id=YOUR_GAMEZOP_ID") + "'");
            else sqLiteDatabase.execSQL("INSERT INTO home "
                    + "VALUES("
                    + "null, "
                    + "4,"
                    + "'" + escapeQuote(home.getTitle()) + "', "
                    + "'" + escapeQuote(home.getPageUrl()) + "', "
                    + "'" + escapeQuote(home.getParentFolder()) + "', "
                    + "0);");
        }
    }
}
