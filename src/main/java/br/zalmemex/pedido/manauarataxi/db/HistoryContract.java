/*
 * Holds the table name, the column names and the create and drop statements that DatabaseHelper
 * runs and HistoryDataSource uses to build its queries. The create statement is built by
 * concatenating the HistoryEntry constants. Renaming a constant therefore changes the schema only
 * for fresh installs, unless DATABASE_VERSION is raised so that onUpgrade rebuilds the table.
 */
package br.zalmemex.pedido.manauarataxi.db;

import android.provider.BaseColumns;

@SuppressWarnings("WeakerAccess,unused")
public abstract class HistoryContract {
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    public static final String TABLE_NAME = "historico";
    /**
     * Every column except the _id key is declared TEXT, including pagamento and status, which
     * HistoryDataSource writes as ints; SQLite's TEXT affinity stores them as text, and
     * Cursor.getInt converts them back when reading.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" + HistoryEntry._ID + " INTEGER PRIMARY KEY," +
                    HistoryEntry.COLUMN_NAME_GUID + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_ENDERECO + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_REFERENCIA + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_OBSERVACAO + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_PAGAMENTO + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_AGENDAMENTO + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_MOTORISTA + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_TEL_MOTORISTA + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_VEICULO + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_PLACA + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_MODELO_VEICULO + TEXT_TYPE + COMMA_SEP +
                    HistoryEntry.COLUMN_NAME_STATUS + TEXT_TYPE + " )";

    /**
     * Used by DatabaseHelper.onUpgrade; IF EXISTS lets it run even when the table was never
     * created.
     */
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /* Inner class that defines the table contents */
    public static class HistoryEntry implements BaseColumns {
        public static final String COLUMN_NAME_GUID = "guid";
        public static final String COLUMN_NAME_ENDERECO = "endereco";
        public static final String COLUMN_NAME_OBSERVACAO = "observacao";
        public static final String COLUMN_NAME_PAGAMENTO = "pagamento";
        /**
         * Column for the scheduled date text; an empty string here means the request was not
         * scheduled.
         */
        public static final String COLUMN_NAME_AGENDAMENTO = "agendamento";
        public static final String COLUMN_NAME_REFERENCIA = "referencia";
        public static final String COLUMN_NAME_MOTORISTA = "motorista";
        public static final String COLUMN_NAME_TEL_MOTORISTA = "tel_motorista";
        public static final String COLUMN_NAME_VEICULO = "veiculo";
        public static final String COLUMN_NAME_PLACA = "placa";
        public static final String COLUMN_NAME_MODELO_VEICULO = "modelo_veiculo";
        public static final String COLUMN_NAME_STATUS = "status";
    }
}
