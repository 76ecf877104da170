/*
 * Reads and writes the request history table through a writable database obtained from
 * DatabaseHelper. Callers must call open() before any query or write, since mDatabase stays null
 * until then, and close() when done. Lookups and updates match rows by the guid column, while
 * getAll orders by the _id key that SQLite assigns on insert, so the newest rows come first. Every
 * read passes through cursorToHistory to build History objects.
 */
package br.zalmemex.pedido.manauarataxi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess,unused")
public class HistoryDataSource {

    // Database fields
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mHelper;

    public HistoryDataSource(Context context) {
        mHelper = new DatabaseHelper(context);
    }

    /**
     * Any SQLiteException from creating or opening the file propagates to the caller, leaving
     * mDatabase as it was.
     */
    public void open() throws SQLiteException {
        mDatabase = mHelper.getWritableDatabase();
    }

    /**
     * Closes the helper's database; mDatabase still references it, so open() must be called again
     * before further use.
     */
    public void close() {
        mHelper.close();
    }

    /**
     * The guid is bound through the ? placeholder rather than formatted into the SQL; only the
     * first matching row is returned, and null when none match.
     */
    public History get(String guid){
        final String sql = String.format("select * from %s where %s = ?", HistoryContract.TABLE_NAME,
                HistoryContract.HistoryEntry.COLUMN_NAME_GUID);

        Cursor cursor = mDatabase.rawQuery(sql, new String[]{ guid });
        History history = cursor.moveToFirst() ? cursorToHistory(cursor) : null;
        cursor.close();
        return history;
    }

    /**
     * On an empty table moveToFirst leaves the cursor after the last row, so the loop never runs
     * and an empty list is returned. Descending _id puts the most recently inserted row first.
     */
    public List<History> getAll() {
        final String sql = String.format("select * from %s order by %s desc", HistoryContract.TABLE_NAME,
                HistoryContract.HistoryEntry._ID);
        Cursor cursor = mDatabase.rawQuery(sql, null);

        cursor.moveToFirst();
        List<History> historyList = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            History history = cursorToHistory(cursor);
            historyList.add(history);
            cursor.moveToNext();
        }

        cursor.close();
        return historyList;
    }

    /**
     * Changes the caller's object: when agendada is false, dataAgendamento is overwritten with an
     * empty string, which cursorToHistory later reads back as not scheduled. The new _id is
     * assigned by SQLite and is not copied into history.id.
     */
    public void insert(History history) {
        if (!history.agendada)
            history.dataAgendamento = "";

        ContentValues values = new ContentValues();
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_GUID, history.guid);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_ENDERECO, history.endereco);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_REFERENCIA, history.referencia);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_OBSERVACAO, history.observacao);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_PAGAMENTO, history.pagamento);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_AGENDAMENTO, history.dataAgendamento);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_MOTORISTA, history.motorista);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_TEL_MOTORISTA, history.telefoneMotorista);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_VEICULO, history.veiculo);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_PLACA, history.placa);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_MODELO_VEICULO, history.modeloVeiculo);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_STATUS, history.status);
        mDatabase.insert(HistoryContract.TABLE_NAME, null, values);
    }

    /**
     * Rewrites only the driver, vehicle and status columns; address, payment and scheduling stay
     * as inserted. Every row sharing the guid is changed, and an unknown guid changes nothing.
     */
    public void update(History history) {
        ContentValues values = new ContentValues();
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_MOTORISTA, history.motorista);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_TEL_MOTORISTA, history.telefoneMotorista);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_VEICULO, history.veiculo);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_PLACA, history.placa);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_MODELO_VEICULO, history.modeloVeiculo);
        values.put(HistoryContract.HistoryEntry.COLUMN_NAME_STATUS, history.status);
        mDatabase.update(HistoryContract.TABLE_NAME, values, "guid=?", new String[]{ history.guid });
    }

    public void clear() {
        // Removes every row but keeps the table; the table name is written out here and must match
        // TABLE_NAME.
        mDatabase.execSQL("delete from historico");
    }

    /**
     * Maps the cursor's current row by column name, so the column order in the query does not
     * matter; the caller must already have positioned the cursor on a valid row.
     */
    private History cursorToHistory(Cursor cursor) {
        History history = new History();
        history.id =
                cursor.getInt(cursor.getColumnIndex(HistoryContract.HistoryEntry._ID));
        history.guid =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_GUID));
        history.endereco =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_ENDERECO));
        history.referencia =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_REFERENCIA));
        history.observacao =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_OBSERVACAO));
        history.pagamento =
                cursor.getInt(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_PAGAMENTO));
        String dataAgendamento =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_AGENDAMENTO));
        // For example, a stored empty string or a NULL column gives agendada false, while any
        // non-empty text gives true.
        history.agendada = dataAgendamento != null && !dataAgendamento.equals("");
        history.dataAgendamento = dataAgendamento;
        history.veiculo =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_VEICULO));
        history.motorista =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_MOTORISTA));
        history.status =
                cursor.getInt(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_STATUS));
        history.telefoneMotorista =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_TEL_MOTORISTA));
        history.placa =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_PLACA));
        history.modeloVeiculo =
                cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryEntry.COLUMN_NAME_MODELO_VEICULO));
        return history;
    }
}
