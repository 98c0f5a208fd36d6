/*
 * Stores, per animal, a progress value (none, in progress, finished) for a questionnaire or
 * section identified by a string id, as rows of the data_status table. An instance turns its
 * fields into ContentValues for insert and update through the DbStorage instance. Insert copies
 * the new row id into mId, so a later update on the same object targets that row. Reading goes
 * through the static getStatus, which looks up a row by data id, type and animal and returns its
 * status, or STATUS_NONE when none is found.
 */
package fr.cyvarex.chiensetchats.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import fr.cyvarex.chiensetchats.database.DbStorage;

import java.util.Locale;

public class DataStatus {

    public static final String COL_ID = "id";
    public static final String TABLE_NAME = "data_status";


    public static final String COL_DATA_TYPE = "data_type";
    /**
     * Values stored in COL_DATA_TYPE and passed as getStatus's dataType.
     */
    public static final int TYPE_QUESTIONNAIRE = 0;
    public static final int TYPE_SECTION = 1;

    public static final String COL_DATA_ID = "data_id";

    public static final String COL_DATA_STATUS = "data_status";
    /**
     * Values stored in COL_DATA_STATUS; STATUS_NONE is also what getStatus returns when no row
     * matches or the query fails.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_FINISHED = 2;

    public static final String COL_ANIMAL_ID = "animal_id";


    /**
     * Row id; getValues never writes it, so it only reaches the database through update's where
     * clause.
     */
    private long mId;
    private int mDataType;
    private String mDataId;
    private int mDataStatus;
    private long mAnimalId;

    public DataStatus(long id, int dataType, String dataId, int dataStatus, long animalId) {
        mId = id;
        mDataType = dataType;
        mDataId = dataId;
        mDataStatus = dataStatus;
        mAnimalId = animalId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getDataType() {
        return mDataType;
    }

    public void setDataType(int dataType) {
        mDataType = dataType;
    }

    public String getDataId() {
        return mDataId;
    }

    public void setDataId(String dataId) {
        mDataId = dataId;
    }

    public int getDataStatus() {
        return mDataStatus;
    }

    public void setDataStatus(int dataStatus) {
        mDataStatus = dataStatus;
    }

    public long getAnimalId() {
        return mAnimalId;
    }

    public void setAnimalId(long animalId) {
        mAnimalId = animalId;
    }









    /**
     * Column names are wrapped in backticks, the same quoting the where clauses use; the id column
     * is left out, and insert's return value fills mId instead.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("`"+COL_DATA_TYPE+"`", mDataType);
        values.put("`"+COL_DATA_ID+"`", mDataId);
        values.put("`"+COL_DATA_STATUS+"`", mDataStatus);
        values.put("`"+COL_ANIMAL_ID+"`", mAnimalId);
        return values;
    }

    public long insert(Context context) {
        DbStorage db = DbStorage.getInstance(context);
        // When no DbStorage instance is available, -1 is returned and mId keeps its previous
        // value.
        long id = -1;
        if (db != null) {
            id = db.insert(TABLE_NAME, null, getValues());
            mId = id;
        } return id;
    }

    public int update(Context context) {
        DbStorage db = DbStorage.getInstance(context);
        int updated = -1;
        if (db != null) {
            // The numeric mId is concatenated into the where clause, so the row is matched only if
            // mId came from insert or fromCursor.
            updated = db.update(TABLE_NAME, getValues(), "`"+COL_ID+"`="+mId, null);
        } return updated;
    }

    public static int deleteAll(Context context) {
        DbStorage db = DbStorage.getInstance(context);
        int deleted = -1;
        if (db != null) {
            // A null where clause removes every row for every animal and type; -1 means no
            // DbStorage instance was available.
            deleted = db.delete(TABLE_NAME, null, null);
        }
        return deleted;
    }

    /////////// Methods to read database

    private static DataStatus fromCursor(Cursor cursor) {
        // Columns are looked up by their plain names because the query selects every column.
        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        long animalId = cursor.getLong(cursor.getColumnIndex(COL_ANIMAL_ID));
        String dataId = cursor.getString(cursor.getColumnIndex(COL_DATA_ID));
        int dataStatus = cursor.getInt(cursor.getColumnIndex(COL_DATA_STATUS));
        int dataType = cursor.getInt(cursor.getColumnIndex(COL_DATA_TYPE));
        return new DataStatus(id, dataType, dataId, dataStatus, animalId);
    }

    public static int getStatus(Context context, String dataId, int dataType, long animalId) {
        int dataStatus = STATUS_NONE;
        Cursor cursor = null;
        DbStorage db = DbStorage.getInstance(context);
        try {
            // Only dataId, a string, goes through a ? placeholder; the two numbers are formatted
            // with Locale.US so their digits stay ASCII. Example: dataId "s3", type 1, animal 7
            // gives "`data_id`=? AND `data_type`=1 AND `animal_id`=7" with args {"s3"}.
            String whereClause = String.format(Locale.US, "`%s`=? AND `%s`=%d AND `%s`=%d",
                    COL_DATA_ID, COL_DATA_TYPE, dataType, COL_ANIMAL_ID, animalId);
            String[] whereArgs = new String[] {dataId};
            cursor = db.query(TABLE_NAME, null, whereClause, whereArgs, null, null, null, null);
            // Only the first row returned is read; any further matching rows are ignored.
            if (cursor.moveToNext()) {
                dataStatus = fromCursor(cursor).getDataStatus();
            }
        } catch (Exception ex) {
            // db is not null-checked here, unlike insert, so a missing instance throws inside the
            // try and lands here, leaving STATUS_NONE.
            ex.printStackTrace();
        }
        // Runs on both the success and exception paths; cursor is still null if the query never
        // ran.
        DbStorage.closeCursor(cursor);
        return dataStatus;
    }




}
