/*
 * Maps rows of the animal table to Animal objects and back, fetching the DbStorage instance from
 * the Context on every call. getValues turns the fields into a ContentValues row that insert and
 * update write, and fromCursor rebuilds an Animal from a query row for getAll, getByName and
 * getById. insert copies the id returned by the database into mId. update targets the row whose id
 * equals mId, so an Animal must be inserted, loaded or given an id with setId before update can
 * reach a row. Booleans are stored as integers and read back as true for any non-zero value, and
 * the read methods print exceptions and return an empty list or null.
 */
package fr.cyvarex.chiensetchats.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.database.DbStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serializable, so a whole Animal (strings, an int, a long and booleans) can be written out with
 * Java serialization.
 */
public class Animal implements Constants, Serializable {

    /**
     * Table and column names used by every query string below; fromCursor looks columns up by
     * these exact names, so the schema must use the same spelling.
     */
    public static final String TABLE_NAME = "animal";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_IMAGE = "image";
    public static final String COL_MAIN_RACE = "main_race";
    public static final String COL_SECONDARY_RACE = "secondary_race";
    public static final String COL_GENRE = "genre";
    public static final String COL_BIRTH_YEAR = "birth_year";
    public static final String COL_WEIGHT = "weight";
    public static final String COL_TYPE = "type";
    public static final String COL_EMBRITTLEMENT = "embrittlement";
    public static final String COL_HAS_SENT_EMBRITTLEMENT = "has_sent_embrittlement";
    public static final String COL_IS_SENT = "is_sent";

    /**
     * Row id, set by the constructor, by setId or by insert, and used by update's where clause and
     * by equals.
     */
    private long mId;

    private String mName;

    private String mImage;

    private String mMainRace;

    private String mSecondaryRace;

    private String mGenre;

    private String mBirthYear;

    private String mWeight;

    private String mType;

    private int mEmbrittlement;

    private boolean mHasSentEmbrittlement;

    private boolean mIsSent;

    @SuppressWarnings("SameParameterValue")
    public Animal(long id, String name, String image, String mainRace, String secondaryRace, String genre, String birthYear, String weight,
                  String type, int embrittlement, boolean hasSentEmbrittlement, boolean isSent) {
        mId = id;
        mName = name;
        mImage = image;
        mMainRace = mainRace;
        mSecondaryRace = secondaryRace;
        mGenre = genre;
        mBirthYear = birthYear;
        mWeight = weight;
        mType = type;
        mEmbrittlement = embrittlement;
        mHasSentEmbrittlement = hasSentEmbrittlement;
        mIsSent = isSent;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImage() {
        return mImage;
    }

    @SuppressWarnings("unused")
    public void setImage(String image) {
        mImage = image;
    }

    public String getMainRace() {
        return mMainRace;
    }

    @SuppressWarnings("unused")
    public void setMainRace(String race) {
        mMainRace = race;
    }

    public String getSecondaryRace() {
        return mSecondaryRace;
    }

    @SuppressWarnings("unused")
    public void setSecondaryRace(String race) {
        mSecondaryRace = race;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

    public String getBirthYear() {
        return mBirthYear;
    }

    public void setBirthYear(String year) {
        mBirthYear = year;
    }

    public String getWeight() {
        return mWeight;
    }

    @SuppressWarnings("unused")
    public void setWeight(String weight) {
        mWeight = weight;
    }

    public String getType() {
        return mType;
    }

    @SuppressWarnings("unused")
    public void setType(String type) {
        mType = type;
    }

    public int getEmbrittlement() {
        return mEmbrittlement;
    }

    @SuppressWarnings("unused")
    public void setEmbrittlement(int embrittlement) {
        mEmbrittlement = embrittlement;
    }

    @SuppressWarnings("unused")
    public boolean hasSentEmbrittlement() {
        return mHasSentEmbrittlement;
    }

    public void setHasSentEmbrittlement(boolean hasSentEmbrittlement) {
        mHasSentEmbrittlement = hasSentEmbrittlement;
    }

    public boolean isSent() {
        return mIsSent;
    }

    public void setSent(boolean isSent) {
        mIsSent = isSent;
    }

    /**
     * Builds the map written by insert and update; id is left out, so insert never supplies it and
     * update never changes it. Each key is wrapped in backticks so SQLite reads it as a quoted
     * identifier.
     */
    protected ContentValues getValues() {
        ContentValues ret = new ContentValues();

        ret.put("`" + COL_NAME + "`", mName);
        ret.put("`" + COL_IMAGE + "`", mImage);
        ret.put("`" + COL_MAIN_RACE + "`", mMainRace);
        ret.put("`" + COL_SECONDARY_RACE + "`", mSecondaryRace);
        ret.put("`" + COL_GENRE + "`", mGenre);
        ret.put("`" + COL_BIRTH_YEAR + "`", mBirthYear);
        ret.put("`" + COL_WEIGHT + "`", mWeight);
        ret.put("`" + COL_TYPE + "`", mType);
        ret.put("`" + COL_EMBRITTLEMENT + "`", mEmbrittlement);
        // Booleans end up in SQLite as the integers 1 or 0, which fromCursor turns back into
        // booleans with != 0.
        ret.put("`" + COL_HAS_SENT_EMBRITTLEMENT + "`", mHasSentEmbrittlement);
        ret.put("`" + COL_IS_SENT + "`", mIsSent);

        return ret;
    }

    /**
     * Returns -1 and leaves mId untouched when no DbStorage is available; otherwise whatever
     * db.insert returns replaces mId, including a failure value.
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
            // The id is concatenated into the clause: with mId 7 it reads `id`=7, and an mId that
            // matches no row updates nothing.
            ret = db.update(TABLE_NAME, getValues(), "`" + COL_ID + "`=" + mId, null);
        }
        return ret;
    }

    /**
     * Passing no where clause removes every row of the table; returns -1 when no DbStorage is
     * available.
     */
    public static int deleteAll(Context context) {
        DbStorage db = DbStorage.getInstance(context);
        int ret = -1;
        if (db != null) {
            ret = db.delete(TABLE_NAME, null, null);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Every instance hashes to the same value, which keeps hashCode consistent with equals
        // even when insert or setId changes mId while the object is held in a hash-based
        // collection.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two Animals are equal when their ids match, so two unsaved objects holding the same id
        // compare equal; any non-Animal argument falls back to Object's identity check.
        return o instanceof Animal ? ((Animal) o).getId() == this.mId : super.equals(o);
    }

    /**
     * Reads the cursor's current row by column name; if a column is absent from the query,
     * getColumnIndex gives -1 and the getter throws, which the calling methods catch.
     */
    private static Animal fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        String name = cursor.getString(cursor.getColumnIndex(COL_NAME));
        String genre = cursor.getString(cursor.getColumnIndex(COL_GENRE));
        String image = cursor.getString(cursor.getColumnIndex(COL_IMAGE));
        String mainRace = cursor.getString(cursor.getColumnIndex(COL_MAIN_RACE));
        String secondaryRace = cursor.getString(cursor.getColumnIndex(COL_SECONDARY_RACE));
        String weight = cursor.getString(cursor.getColumnIndex(COL_WEIGHT));
        String birthYear = cursor.getString(cursor.getColumnIndex(COL_BIRTH_YEAR));
        String type = cursor.getString(cursor.getColumnIndex(COL_TYPE));
        int embrittlement = cursor.getInt(cursor.getColumnIndex(COL_EMBRITTLEMENT));
        boolean hasSentEmbrittlement = cursor.getInt(cursor.getColumnIndex(COL_HAS_SENT_EMBRITTLEMENT)) != 0;
        boolean isSent = cursor.getInt(cursor.getColumnIndex(COL_IS_SENT)) != 0;
        return new Animal(id, name, image, mainRace, secondaryRace, genre, birthYear, weight, type, embrittlement, hasSentEmbrittlement, isSent);
    }

    public static ArrayList<Animal> getAll(Context context) {
        ArrayList<Animal> animals;
        DbStorage db = DbStorage.getInstance(context);
        animals = new ArrayList<>();
        Cursor cursor = null;
        try {
            // db is not null-checked here: a null instance makes query throw, and the catch
            // returns the list as built so far, which is empty in that case and partial if a row
            // fails midway.
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                animals.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbStorage.closeCursor(cursor);
        }
        return animals;
    }

    public static Animal getByName(Context context, String name) {
        Animal animal = null;
        DbStorage db = DbStorage.getInstance(context);
        Cursor cursor = null;
        try {
            // The name is bound as a ? argument instead of being formatted into the clause, so
            // quotes in a name cannot alter it; when several rows share a name, only the first is
            // returned.
            String selection = String.format(Locale.US, "`%s`=?", COL_NAME);
            cursor = db.query(TABLE_NAME, null, selection, new String[]{name}, null, null, null, null);
            if (cursor.moveToFirst()) {
                animal = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbStorage.closeCursor(cursor);
        }
        return animal;
    }

    public static Animal getById(Context context, long id) {
        Animal animal = null;
        DbStorage db = DbStorage.getInstance(context);
        Cursor cursor = null;
        try {
            // The id is formatted with Locale.US so its digits stay ASCII; id 42 gives `id`=42.
            String selection = String.format(Locale.US, "`%s`=%d", COL_ID, id);
            cursor = db.query(TABLE_NAME, null, selection, null, null, null, null, null);
            if (cursor.moveToNext()) {
                animal = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbStorage.closeCursor(cursor);
        }
        return animal;
    }
}
