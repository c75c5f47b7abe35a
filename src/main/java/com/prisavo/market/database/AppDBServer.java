/*
 * Wraps the database helper behind URI-based query, insert, update and delete calls, in the shape
 * a content provider uses. A static UriMatcher maps each path under the provider authority to one
 * of the ID constants, and each method switches on that ID to pick the table. For an unmatched
 * URI, insert, delete and update do nothing and return 0, while query falls back to the app table.
 * Building an instance also fills the catalog table from a fixed map of category IDs to titles
 * when the table is empty. The appinfoorder path returns a join of apps with their catalog row
 * instead of a single-table query.
 */
package com.prisavo.market.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.prisavo.market.database.AppDBHelper.AppCatalog;
import com.prisavo.market.database.AppDBHelper.AppInfo;
import com.prisavo.market.database.AppDBHelper.AppTags;
import com.prisavo.market.provider.AppContentProviderHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AppDBServer {

    /**
     * These are the match codes sUriMatcher returns; AppinfoOrder is handled only by query.
     */
    public static final int CatagoryInfo_ID = 1;
    public static final int AppInfo_ID = 2;
    public static final int AppinfoOrder = 3;
    public static final int AppTags_ID = 4;

    private static final String TAG = "TalmefenMarketPlugin";
    /**
     * Default catalog entries written by DeafultCataLog: integer identities 0 and 9 through 16,
     * each paired with a display title.
     */
    private static Map<Integer, String> _keyAndContent = null;
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AppContentProviderHelper.AUTHORITY,
                AppInfo.TableName, AppInfo_ID);
        sUriMatcher.addURI(AppContentProviderHelper.AUTHORITY,
                AppCatalog.TableName, CatagoryInfo_ID);
        sUriMatcher.addURI(AppContentProviderHelper.AUTHORITY,
                AppTags.TableName, AppTags_ID);
        // This path has no table of its own; query answers it with the join built by
        // GetSqlByOrder.
        sUriMatcher.addURI(AppContentProviderHelper.AUTHORITY, "appinfoorder", AppinfoOrder);
        _keyAndContent = new HashMap<Integer, String>();
        _keyAndContent.put(0, "全部");
        _keyAndContent.put(9, "影音");
        _keyAndContent.put(10, "图像");
        _keyAndContent.put(11, "资讯");
        _keyAndContent.put(12, "工具");
        _keyAndContent.put(13, "社区");
        _keyAndContent.put(14, "游戏");
        _keyAndContent.put(15, "阅读");
        _keyAndContent.put(16, "其他");

    }

    private AppDBHelper _dbHelper;

    /**
     * Opening the helper and then filling the catalog means each construction runs a catalog query
     * on the calling thread, and on first use that query also creates the database file.
     */
    public AppDBServer(Context context) {
        _dbHelper = new AppDBHelper(context);
        DeafultCataLog();
    }

    /**
     * Fills the catalog only when the catalog query returns no cursor or no rows. Once any row
     * exists the defaults are left alone, so edited or extra catalog rows survive later
     * constructions.
     */
    private void DeafultCataLog() {
        // QUERY_CATE is the authority plus /cataloginfo, which sUriMatcher maps to
        // CatagoryInfo_ID, so this reads the catalog table.
        Uri uri = Uri.parse("content://" + AppContentProviderHelper.QUERY_CATE);
        Cursor rowId = query(uri, null, null, null, null);
        if (rowId != null && rowId.getCount() > 0) {
            Log.d("Test", "Catalog Inserted:");
            rowId.close();
        } else {
            if (rowId != null) rowId.close();
            SQLiteDatabase db = null;
            try {
                db = _dbHelper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // HashMap iteration order is unspecified, so the default rows may be inserted in any
            // order; each row is told apart only by its own identity key.
            Set<Map.Entry<Integer, String>> set = _keyAndContent.entrySet();
            Iterator<Map.Entry<Integer, String>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, String> itent = it.next();
                Integer key = itent.getKey();
                String val = itent.getValue();
                ContentValues contents = new ContentValues();
                contents.put(AppCatalog.Identity, key);
                contents.put(AppCatalog.Title, val);
                // A repeated identity would break the primary key; SQLiteDatabase.insert reports
                // that by returning -1 rather than throwing.
                db.insert(AppCatalog.TableName, null, contents);
                Log.d("Test", "Catalog New Inserted:" + key + val);
            }
        }
    }

    /**
     * Resolves the URI to a table and runs a plain query with the caller's projection, selection,
     * arguments and sort order. For example, a URI ending in /apptag reads the apptag table.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] slec,
                        String sortOrder) {
        // Because of this default, an unmatched URI still queries appinfo rather than returning
        // null.
        String tableName = AppInfo.TableName;
        String sql = "";
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
            case CatagoryInfo_ID:
                tableName = AppCatalog.TableName;
                break;
            case AppInfo_ID:
                tableName = AppInfo.TableName;
                break;
            case AppTags_ID:
                tableName = AppTags.TableName;
                break;
            case AppinfoOrder:
                sql = GetSqlByOrder();
                Log.i("Test", "sql=" + sql);
                // The join ignores projection, selection and sortOrder; only slec is passed, as
                // its bind arguments.
                Cursor specialRowId = db.rawQuery(sql, slec);
                Log.i("Test", "cursor=" + specialRowId.toString());
                return specialRowId;
            default:
                break;
        }
        Log.d("Test", tableName + "  " + selection);
        Cursor rowId = db.query(tableName, projection, selection, slec, null,
                null, sortOrder);
        return rowId;
    }

    /**
     * Returns the new row ID from SQLiteDatabase.insert. That ID is -1 on a constraint failure,
     * such as a repeated package name, and the method returns 0 when the URI matches none of the
     * three tables.
     */
    public long insert(Uri url, ContentValues initialValues) {
        Set<Entry<String, Object>> entries = initialValues.valueSet();
        Log.v("DB>>>", "insert -->" + url.toString() + "--->" + entries.toString());
        long rowId = 0;
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(url)) {
            case CatagoryInfo_ID:
                rowId = db.insert(AppCatalog.TableName, null, initialValues);
                break;
            case AppInfo_ID:
                Log.d(">>>>>>>>>>>>", "matched");
                rowId = db.insert(AppInfo.TableName, null, initialValues);
                break;
            case AppTags_ID:
                rowId = db.insert(AppTags.TableName, null, initialValues);
                break;
            default:
                break;
        }
        Log.v("DB>>>", "insert=" + rowId);
        return rowId;
    }

    /**
     * Deletes only from appinfo or apptag; catalog, join and unmatched URIs delete nothing and
     * return 0. A null where clause deletes every row of the chosen table.
     */
    public int delete(Uri uri, String where, String[] slec) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        int rtnid = 0;
        switch (sUriMatcher.match(uri)) {
            case AppInfo_ID:
                rtnid = db.delete(AppInfo.TableName, where, slec);
                break;
            case AppTags_ID:
                rtnid = db.delete(AppTags.TableName, where, slec);
                break;
            default:
                break;
        }
        return rtnid;
    }

    /**
     * Returns the number of rows changed, or 0 for the join URI or an unmatched one.
     */
    public int update(Uri uri, ContentValues initialValues, String where,
                      String[] selec) {
        Set<Entry<String, Object>> entries = initialValues.valueSet();
        Log.v("DB>>>", "update -->" + uri.toString() + "--->" + entries.toString());
        int rtn = 0;
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case CatagoryInfo_ID:
                rtn = db.update(AppCatalog.TableName, initialValues, where, selec);
                break;
            case AppInfo_ID:
                rtn = db.update(AppInfo.TableName, initialValues, where, selec);
                break;
            case AppTags_ID:
                rtn = db.update(AppTags.TableName, initialValues, where, selec);
                break;
            default:
                break;
        }
        Log.d("DB>>>", "update database --->" + rtn);
        return rtn;
    }

    /**
     * Builds an inner join that pairs each app row with the catalog row whose identity equals the
     * app's category, sorted by that identity, so an app whose category matches no identity is
     * left out. Category is varchar and identity is integer, and SQLite's numeric affinity lets a
     * category of 9 match identity 9.
     */
    public String GetSqlByOrder() {
        String sql = String
                .format("Select * From %s,%s WHERE  %s.[%s] = %s.[%s] order by %s.[%s]",
                        AppInfo.TableName, AppCatalog.TableName,
                        AppInfo.TableName, AppInfo.Category,
                        AppCatalog.TableName, AppCatalog.Identity,
                        AppCatalog.TableName, AppCatalog.Identity);
        return sql;
    }
}
