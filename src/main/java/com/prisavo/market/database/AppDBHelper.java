/*
 * Creates and versions the local SQLite database file that stores catalog entries, app tags and
 * installed-app records. The SQLiteOpenHelper base calls onCreate once, when the file is first
 * opened, and onCreate builds all three tables from the column-name constants in the nested
 * classes. When the stored version is below 2, onUpgrade drops the tables and rebuilds them empty.
 * The nested classes are the shared source of table and column names for the code that reads and
 * writes these tables.
 */
package com.prisavo.market.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDBHelper extends SQLiteOpenHelper {

    /**
     * These hold the CREATE TABLE statements; they stay empty until CreateDatabase runs and are
     * overwritten each time it does.
     */
    public static String _createAppInfoTableSql = "";// 表appInfo
    public static String _createCatalogTableSql = "";
    public static String _createAppTagsTableSql = "";

    public static String DB_NAME = "prisavo_appinfo.db";

    public AppDBHelper(Context context) {
        // Version 2 is passed to the base helper; raising it sends existing databases through
        // onUpgrade, which discards every stored row.
        super(context, DB_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CreateDatabase(db);
    }

    private void CreateDatabase(SQLiteDatabase db) {
        // Catalog rows are keyed by the integer identity column, so a second row with the same
        // identity is rejected.
        _createCatalogTableSql = "Create TABLE " + AppCatalog.TableName + "( ["
                + AppCatalog.Identity + "] integer," + "[" + AppCatalog.Title
                + "] varchar(50)," + "[" + AppCatalog.Description
                + "] varchar(128), Primary Key(" + AppCatalog.Identity + "));";
        db.execSQL(_createCatalogTableSql);

        _createAppTagsTableSql = "Create TABLE " + AppTags.TableName + "( ["
                + AppTags.Tag + "] varchar(50)," + "[" + AppTags.PkName
                + "] varchar(128));";
        db.execSQL(_createAppTagsTableSql);

        // The package name column is UNIQUE and NOT NULL, so one package can hold only one row
        // whatever its version code. An insert lacking the package name or the install time is
        // rejected.
        _createAppInfoTableSql = "Create  TABLE " + AppInfo.TableName + "( ["
                + AppInfo.Category + "] varchar(10)," + "[" + AppInfo.Title
                + "] varchar(128)," + "[" + AppInfo.PackageName
                + "] varchar(128) UNIQUE NOT NULL," + "[" + AppInfo.VersionCode
                + "] integer," + "[" + AppInfo.VersionName
                + "] varchar(128)," + "[" + AppInfo.ImagePath
                + "] varchar(512)," + "[" + AppInfo.Description
                + "] varchar(512)," + "[" + AppInfo.InstallTime
                + "] bigint NOT NULL,"
                + " Primary Key(packagename,versioncode));";
        Log.d("Test", _createAppInfoTableSql);

        db.execSQL(_createAppInfoTableSql);
    }

    public static class AppCatalog {
        public static final String TableName = "cataloginfo";
        public static final String Identity = "identity_cata";
        public static final String Title = "title_cata";
        public static final String Description = "description_cata";
    }

    public static class AppInfo {
        public static final String TableName = "appinfo";
        public static final String Category = "category";
        public static final String Title = "title";
        public static final String PackageName = "packagename";
        public static final String VersionCode = "versioncode";
        public static final String VersionName = "versionname";
        public static final String ImagePath = "imagepath";
        public static final String Description = "description";
        public static final String InstallTime = "installtime";
    }

    public static class AppTags {
        public static final String TableName = "apptag";
        public static final String Tag = "tag";
        public static final String PkName = "pkname";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All three tables are dropped before onCreate rebuilds them, so any upgrade loses every
        // stored row; the default catalog rows are written back by AppDBServer's constructor, not
        // here.
        db.execSQL("DROP TABLE IF EXISTS " + AppInfo.TableName);
        db.execSQL("DROP TABLE IF EXISTS " + AppCatalog.TableName);
        db.execSQL("DROP TABLE IF EXISTS " + AppTags.TableName);
        onCreate(db);
    }
}
