/*
 * Opens the local SQLite database for the request history, creating the single table from
 * HistoryContract on first use and rebuilding it when the schema version changes.
 */
package br.zalmemex.pedido.manauarataxi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "PedidoTaxi.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(HistoryContract.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrades drop the table and every stored row before recreating it empty.
        sqLiteDatabase.execSQL(HistoryContract.SQL_DELETE_TABLE);
        onCreate(sqLiteDatabase);
    }
}
