/*
 * Wraps one SQLite database for the whole process: getInstance opens it once and keeps both the
 * helper and the writable connection in static fields, and the instance methods pass calls
 * straight to that connection. getInstance must have run before any query, insert, delete, update
 * or transaction call, because those use the static connection even on an instance built with the
 * public constructor. onCreate builds five tables when the database file is new. Every table but
 * animal has a unique index, and insert replaces any row that clashes with one.
 */
package fr.cyvarex.chiensetchats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.cyvarex.chiensetchats.commons.Constants;

public class DbStorage extends SQLiteOpenHelper implements Constants {

    private static DbStorage instance;
    private static SQLiteDatabase database;
    private static final String DATABASE_NAME = "CEC";
    private static final int DATABASE_VERSION = 1;

    public DbStorage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot both open the database. The first call creates the helper
     * and opens the connection, which runs onCreate if the file is new; later calls return the
     * cached helper and ignore the context they are given.
     */
    public static synchronized DbStorage getInstance(Context context) {
        if (instance == null || database == null) {
            instance = new DbStorage(context);
            database = instance.getWritableDatabase();
        }
        return instance;
    }

    /**
     * Straight pass-through; the returned cursor belongs to the caller, who closes it, for example
     * with closeCursor.
     */
    public Cursor query(String table, String fields[], String where,
                        String[] args, String groupBy, String havingClause, String sortBy,
                        String limit) {
        return database.query(table, fields, where, args, groupBy, havingClause, sortBy,
                limit);
    }

    /**
     * With CONFLICT_REPLACE, a row that matches an existing one on a unique index replaces it. For
     * example, inserting an answer for animal 3 and question Q1 when one already exists deletes
     * the old row and adds the new one under a fresh id. Returns the new row id, or -1 on error.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A null where clause deletes every row; the result is the number of rows removed.
     */
    public int delete(String table, String where, String[] args) {

        return database.delete(table, where, args);
    }

    public int update(String table, ContentValues values, String where, String[] args) {

        return database.update(table, values, where, args);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Marks the transaction successful and ends it in one step; ending without that mark would
     * roll it back. Every beginTransaction has to be matched by this call, or the shared
     * connection stays inside the transaction.
     */
    public void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Called once by SQLiteOpenHelper when the database file does not exist yet. Later opens skip
     * it, so changes here reach only fresh installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableAnimal(db);
        createTableAnswer(db);
        createTableDataStatus(db);
        createTableSectionStat(db);
        createTableContribution(db);
    }

    /**
     * Each builder assembles SQL from literal names quoted in backticks; this one yields CREATE
     * TABLE `contribution` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`key` TEXT,`file_path`
     * TEXT,`animal_id` INTEGER,`is_sent` BOOLEAN). SQLite has no boolean type, so BOOLEAN columns
     * get numeric affinity.
     */
    private void createTableContribution(SQLiteDatabase db) {
        final StringBuilder myTable = new StringBuilder();
        myTable.append("CREATE TABLE ");
        myTable.append(String.format("`%s` ", "contribution"));
        myTable.append("(");
        myTable.append(String.format("`%s` INTEGER PRIMARY KEY AUTOINCREMENT", "id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "key"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "file_path"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "animal_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` BOOLEAN", "is_sent"));
        myTable.append(")");
        db.execSQL(myTable.toString());

        // Unique on key and animal_id, so each animal holds at most one contribution per key, and
        // a repeat insert replaces the old row.
        StringBuffer createIndex = new StringBuffer();
        createIndex.append("CREATE UNIQUE INDEX ");
        createIndex.append("CK_AI ");
        createIndex.append("ON ");
        createIndex.append(String.format("%s", "contribution"));
        createIndex.append("(");
        createIndex.append(String.format("%s ASC", "key"));
        createIndex.append(",");
        createIndex.append(String.format("%s ASC", "animal_id"));
        createIndex.append(")");
        db.execSQL(createIndex.toString());
    }

    private void createTableSectionStat(SQLiteDatabase db) {
        final StringBuilder myTable = new StringBuilder();
        myTable.append("CREATE TABLE ");
        myTable.append(String.format("`%s` ", "section_stat"));
        myTable.append("(");
        myTable.append(String.format("`%s` INTEGER PRIMARY KEY AUTOINCREMENT", "id"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "animal_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` BOOLEAN", "is_specific"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "section_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "graph_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "graph_title"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "bar_key"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "bar_value"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "bar_legend"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "position"));
        myTable.append(")");
        db.execSQL(myTable.toString());

        // section_id is not part of this key, so two rows with the same animal, graph, bar key and
        // is_specific replace each other even when their sections differ.
        StringBuffer createIndex = new StringBuffer();
        createIndex.append("CREATE UNIQUE INDEX ");
        createIndex.append("AID_GI_BK_IS ");
        createIndex.append("ON ");
        createIndex.append(String.format("%s", "section_stat"));
        createIndex.append("(");
        createIndex.append(String.format("%s ASC", "animal_id"));
        createIndex.append(",");
        createIndex.append(String.format("%s ASC", "graph_id"));
        createIndex.append(",");
        createIndex.append(String.format("%s ASC", "bar_key"));
        createIndex.append(",");
        createIndex.append(String.format("%s ASC", "is_specific"));
        createIndex.append(")");
        db.execSQL(createIndex.toString());
    }

    private void createTableDataStatus(SQLiteDatabase db) {
        final StringBuilder myTable = new StringBuilder();
        myTable.append("CREATE TABLE ");
        myTable.append(String.format("`%s` ", "data_status"));
        myTable.append("(");
        myTable.append(String.format("`%s` INTEGER PRIMARY KEY AUTOINCREMENT", "id"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "data_type"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "data_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "data_status"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "animal_id"));
        myTable.append(")");
        db.execSQL(myTable.toString());

        // At most one status row per data type, data id and animal.
        StringBuffer createIndex = new StringBuffer();
        createIndex.append("CREATE UNIQUE INDEX ");
        createIndex.append("DT_DI_AI ");
        createIndex.append("ON ");
        createIndex.append(String.format("%s", "data_status"));
        createIndex.append("(");
        createIndex.append(String.format("%s ASC", "data_type"));
        createIndex.append(",");
        createIndex.append(String.format("%s ASC", "data_id"));
        createIndex.append(",");
        createIndex.append(String.format("%s ASC", "animal_id"));
        createIndex.append(")");
        db.execSQL(createIndex.toString());
    }

    private void createTableAnswer(SQLiteDatabase db) {
        final StringBuilder myTable = new StringBuilder();
        myTable.append("CREATE TABLE ");
        myTable.append(String.format("`%s` ", "answer"));
        myTable.append("(");
        myTable.append(String.format("`%s` INTEGER PRIMARY KEY AUTOINCREMENT", "id"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "animal_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "questionnaire_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "section_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "question_id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "answer"));
        myTable.append(",");
        myTable.append(String.format("`%s` BOOLEAN", "is_sent"));
        myTable.append(",");
        myTable.append(String.format("`%s` BOOLEAN", "is_validated"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "group_priority"));
        myTable.append(")");
        db.execSQL(myTable.toString());

        // Keyed on animal and question only: an answer to the same question id for the same animal
        // replaces the earlier one, whatever its questionnaire or section.
        StringBuffer createIndex = new StringBuffer();
        createIndex.append("CREATE UNIQUE INDEX ");
        createIndex.append("AI_QI ");
        createIndex.append("ON ");
        createIndex.append(String.format("%s", "answer"));
        createIndex.append("(");
        createIndex.append(String.format("%s ASC", "animal_id"));
        createIndex.append(",");
        createIndex.append(String.format("%s ASC", "question_id"));
        createIndex.append(")");
        db.execSQL(createIndex.toString());
    }

    /**
     * No unique index besides id, so each insert without an id adds a new animal row;
     * AUTOINCREMENT ids are never reused after a delete.
     */
    private void createTableAnimal(SQLiteDatabase db) {
        final StringBuilder myTable = new StringBuilder();
        myTable.append("CREATE TABLE ");
        myTable.append(String.format("`%s` ", "animal"));
        myTable.append("(");
        myTable.append(String.format("`%s` INTEGER PRIMARY KEY AUTOINCREMENT", "id"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "name"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "image"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "main_race"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "secondary_race"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "genre"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "birth_year"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "weight"));
        myTable.append(",");
        myTable.append(String.format("`%s` TEXT", "type"));
        myTable.append(",");
        myTable.append(String.format("`%s` INTEGER", "embrittlement"));
        myTable.append(",");
        myTable.append(String.format("`%s` BOOLEAN", "has_sent_embrittlement"));
        myTable.append(",");
        myTable.append(String.format("`%s` BOOLEAN", "is_sent"));
        myTable.append(")");
        db.execSQL(myTable.toString());
    }

    /**
     * With version 1 this never runs. Raising DATABASE_VERSION would call it, and since it does
     * nothing, existing databases would keep their old tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
