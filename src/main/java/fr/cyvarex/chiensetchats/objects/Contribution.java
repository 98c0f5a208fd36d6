/*
 * Stores rows made of a key, a file path string, an animal id and a sent flag in the contribution
 * table. getValues and fromCursor convert between Contribution objects and rows; insert, update
 * and delete act on one row, and getAllNotSent and getByKeyAndAnimalId read rows back. insert
 * copies the returned id into mId, which update and delete then use to locate the row. Query
 * methods print exceptions and return null or the list built so far.
 */
package fr.cyvarex.chiensetchats.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import fr.cyvarex.chiensetchats.database.DbStorage;

import java.util.ArrayList;
import java.util.Locale;

public class Contribution {

    public static final String TABLE_NAME = "contribution";
    public static final String COL_ID = "id";
    public static final String COL_IS_SENT = "is_sent";
    /**
     * Wherever this column appears in a clause or a ContentValues key it is wrapped in backticks,
     * so SQLite reads it as a column name.
     */
    public static final String COL_KEY = "key";
    public static final String COL_FILE_PATH = "file_path";
    public static final String COL_ANIMAL_ID = "animal_id";

    private long mId;

    private String mKey;

    private String mFilePath;

    private long mAnimalId;

    private boolean mIsSent;

    public Contribution(long id, String key, String filePath, long animalId, boolean isSent) {
        mId = id;
        mKey = key;
        mFilePath = filePath;
        mAnimalId = animalId;
        mIsSent = isSent;
    }

    public long getId() {
        return mId;
    }

    @SuppressWarnings("unused")
    public void setId(long id) {
        mId = id;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public long getAnimalId() {
        return mAnimalId;
    }

    public void setAnimalId(long animalId) {
        mAnimalId = animalId;
    }

    public boolean isSent() {
        return mIsSent;
    }

    public void setSent(boolean isSent) {
        mIsSent = isSent;
    }

    /**
     * id is left out, so it comes only from insert's result, and the boolean is stored as 1 or 0,
     * which getAllNotSent's =0 test relies on.
     */
    protected ContentValues getValues() {
        ContentValues ret = new ContentValues();

        ret.put("`" + COL_KEY + "`", mKey);
        ret.put("`" + COL_FILE_PATH + "`", mFilePath);
        ret.put("`" + COL_ANIMAL_ID + "`", mAnimalId);
        ret.put("`" + COL_IS_SENT + "`", mIsSent);

        return ret;
    }

    /**
     * Returns -1 and leaves mId untouched without a DbStorage; otherwise db.insert's return value
     * becomes mId.
     */
    public long insert(Context context) {
        long ret = -1;
        DbStorage db = DbStorage.getInstance(context);
        if (db != null) {
            mId = db.insert(TABLE_NAME, null, getValues());
            ret = mId;
        }
        return ret;
    }

    public int update(Context context) {
        int ret = -1;
        DbStorage db = DbStorage.getInstance(context);
        if (db != null) {
            ret = db.update(TABLE_NAME, getValues(), "`" + COL_ID + "`=" + mId, null);
        }
        return ret;
    }

    /**
     * Removes only the row whose id equals mId, for example `id`=5; returns -1 without a
     * DbStorage.
     */
    public int delete(Context context) {
        int ret = -1;
        DbStorage db = DbStorage.getInstance(context);
        if (db != null) {
            ret = db.delete(TABLE_NAME, "`" + COL_ID + "`=" + mId, null);
        }
        return ret;
    }

    public static int deleteAll(Context context) {
        DbStorage db = DbStorage.getInstance(context);
        int ret = -1;
        if (db != null) {
            ret = db.delete(TABLE_NAME, null, null);
        }
        return ret;
    }

    private static Contribution fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        String key = cursor.getString(cursor.getColumnIndex(COL_KEY));
        String filePath = cursor.getString(cursor.getColumnIndex(COL_FILE_PATH));
        long animalId = cursor.getLong(cursor.getColumnIndex(COL_ANIMAL_ID));
        boolean isSent = cursor.getInt(cursor.getColumnIndex(COL_IS_SENT)) != 0;
        return new Contribution(id, key, filePath, animalId, isSent);
    }

    public static ArrayList<Contribution> getAllNotSent(Context context) {
        ArrayList<Contribution> objects = new ArrayList<>();
        DbStorage db = DbStorage.getInstance(context);
        Cursor cursor = null;
        try {
            // Matches rows whose sent flag is stored as 0, that is, false.
            String selection = String.format(Locale.US, "`%s`=0", COL_IS_SENT);
            cursor = db.query(TABLE_NAME, null, selection, null, null, null, null, null);
            while (cursor.moveToNext()) {
                objects.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DbStorage.closeCursor(cursor);
        return objects;
    }

    public static Contribution getByKeyAndAnimalId(Context context, String key, long animalId) {
        DbStorage db = DbStorage.getInstance(context);
        Contribution contribution = null;
        Cursor cursor = null;
        try {
            // The key is bound as an argument and the animal id is formatted in; for animal 3 the
            // clause reads `key`=? AND `animal_id`=3, and only the first matching row is returned.
            String selection = String.format(Locale.US, "`%s`=? AND `%s`=%d", COL_KEY, COL_ANIMAL_ID, animalId);
            cursor = db.query(TABLE_NAME, null, selection, new String[]{key}, null, null, null, null);
            if (cursor.moveToNext()) {
                contribution = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DbStorage.closeCursor(cursor);
        return contribution;
    }
}
