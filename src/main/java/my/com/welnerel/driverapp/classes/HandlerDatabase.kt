/*
 * Manages the SQLite file welnerel.db at schema version 2, which holds a user table and a vehicle
 * table. onCreate builds both tables and seeds the user table with one blank row marked IS_LOGIN
 * "NO". The other methods take the table name from the caller and run generic inserts, queries,
 * updates and deletes on it. Query methods return open cursors that the caller must close.
 */
package my.com.welnerel.driverapp.classes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Version 2 is the schema version. A device holding a different stored version runs onUpgrade,
 * which wipes the tables.
 */
class HandlerDatabase(context: Context): SQLiteOpenHelper(context, HandlerDatabase.DATABASE_NAME, null, 2){

    companion object {
        val DATABASE_NAME = "welnerel.db"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS user ( ID INTEGER  PRIMARY KEY ASC, USERID VARCHAR default '',  USERNAME VARCHAR default '',  PASSWORD VARCHAR default '',  SESSION VARCHAR default '',  FULLNAME VARCHAR default '',  GENDER VARCHAR default '',  EMAIL VARCHAR default '',  CONTACT VARCHAR default '',  GROUPING VARCHAR default '',  POSITION VARCHAR default '',  IS_LOGIN VARCHAR default 'NO' );")

        // The blank row is inserted only when the table is empty. This means later updates can
        // overwrite a row that already exists instead of inserting a new one.
        val c = db.rawQuery("SELECT * FROM user", null)
        if (!c.moveToFirst()) {
            val contentValues = ContentValues()
            contentValues.put("USERID", "")
            contentValues.put("USERNAME", "")
            contentValues.put("FULLNAME", "")
            contentValues.put("PASSWORD", "")
            contentValues.put("SESSION", "")
            contentValues.put("GENDER", "")
            contentValues.put("EMAIL", "")
            contentValues.put("CONTACT", "")
            contentValues.put("GROUPING", "")
            contentValues.put("POSITION", "")
            contentValues.put("IS_LOGIN", "NO")
            db.insert("user", null, contentValues)
        }
        c.close()

        db.execSQL("CREATE TABLE IF NOT EXISTS vehicle ( ID INTEGER  PRIMARY KEY ASC, CODE VARCHAR default '',  VEHICLE_NO VARCHAR default '' );")

    }

    /**
     * On any version change, both tables are dropped, so all stored user and vehicle rows are
     * lost. The tables are then rebuilt through onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS user")
        db.execSQL("DROP TABLE IF EXISTS vehicle")
        onCreate(db)
    }

    fun insertData(dataValue: ContentValues, tableName:String) {
        val db = this.writableDatabase
        db.insert(tableName, null, dataValue)
    }

    /**
     * Returns every row of tableName as an open Cursor. The caller must close it.
     */
    fun getAllData(tableName:String): Cursor {
        val db = this.writableDatabase
        val res = db.rawQuery("select * from ${tableName} ", null)
        return res
    }

    /**
     * whereCls is pasted into the SQL text as written. The caller must pass valid SQL with quoted
     * literals, for example "CODE = 'A1'".
     */
    fun getData(whereCls: String, tableName:String): Cursor {
        val db = this.writableDatabase
        val res = db.rawQuery("select * from ${tableName} where ${whereCls} ", null)
        return res
    }

    /**
     * Updates only the row whose ID matches. It returns true however many rows changed, including
     * none.
     */
    fun updateData(dataValue: ContentValues, tableName:String, id: String): Boolean {
        val db = this.writableDatabase
        db.update(tableName, dataValue, "ID = ?", arrayOf(id))
        return true
    }

    /**
     * With no where clause, every row in the table is updated. In the user table that is the
     * single seeded row.
     */
    fun updateData(dataValue: ContentValues, tableName:String): Boolean {
        val db = this.writableDatabase
        db.update(tableName, dataValue, null, null)
        return true
    }

    /**
     * Returns the number of rows removed, or 0 when no row has that ID.
     */
    fun deleteData(id: String, tableName:String): Int {
        val db = this.writableDatabase
        return db.delete(tableName, "ID = ?", arrayOf(id))
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    fun deleteAll(tableName:String) {
        val db = this.writableDatabase
        db?.execSQL("delete from ${tableName}")
    }

}
