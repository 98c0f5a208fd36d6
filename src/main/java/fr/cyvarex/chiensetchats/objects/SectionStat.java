/*
 * Represents one bar of a chart stored in the section_stat table: the graph's id and title, the
 * bar's key, value and legend, and a position for ordering. Each row is tied to a section and an
 * animal, with a flag that splits specific rows from general ones. Instances are written like
 * DataStatus: getValues feeds insert and update through DbStorage, and insert records the new row
 * id in mId. There are two static reads. getByGraphId returns the bars of one graph for an animal
 * and flag, ordered by position. getGraphsBySection returns one row per graph id in a section.
 * Both print any exception and return the list gathered so far, possibly empty.
 */
package fr.cyvarex.chiensetchats.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import fr.cyvarex.chiensetchats.database.DbStorage;

import java.util.ArrayList;
import java.util.Locale;

public class SectionStat {

    public static final String COL_ID = "id";
    public static final String COL_ANIMAL_ID = "animal_id";
    public static final String COL_IS_SPECIFIC = "is_specific";
    public static final String COL_SECTION_ID = "section_id";
    public static final String COL_GRAPH_ID = "graph_id";
    public static final String COL_GRAPH_TITLE = "graph_title";
    public static final String COL_BAR_KEY = "bar_key";
    public static final String COL_BAR_VALUE = "bar_value";
    public static final String COL_BAR_LEGEND = "bar_legend";
    public static final String COL_POSITION = "position";

    public static final String TABLE_NAME = "section_stat";

    private long mId;
    private long mAnimalId;

    /**
     * Written as a boolean and read back by fromCursor as an integer compared with 0.
     */
    private boolean mIsSpecific;
    private String mSectionId;
    private String mGraphId;
    private String mGraphTitle;
    private String mBarKey;
    /**
     * Kept as a string, not a number, both in memory and in the column written by getValues.
     */
    private String mBarValue;
    private String mBarLegend;
    /**
     * Sort key for the bars returned by getByGraphId.
     */
    private int mPosition;

    public SectionStat(long id, long animalId, boolean isSpecific, String sectionId, String graphId, String graphTitle, String barKey, String barValue, String barLegend, int position) {
        mId = id;
        mAnimalId = animalId;
        mIsSpecific = isSpecific;
        mSectionId = sectionId;
        mGraphId = graphId;
        mGraphTitle = graphTitle;
        mBarKey = barKey;
        mBarValue = barValue;
        mBarLegend = barLegend;
        mPosition = position;
    }


    public long getAnimalId() {
        return mAnimalId;
    }

    public void setAnimalId(long animalId) {
        mAnimalId = animalId;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean isSpecific() {
        return mIsSpecific;
    }

    public void setSpecific(boolean specific) {
        mIsSpecific = specific;
    }

    public String getSectionId() {
        return mSectionId;
    }

    public void setSectionId(String sectionId) {
        mSectionId = sectionId;
    }

    public String getGraphId() {
        return mGraphId;
    }

    public void setGraphId(String graphId) {
        mGraphId = graphId;
    }

    public String getGraphTitle() {
        return mGraphTitle;
    }

    public void setGraphTitle(String graphTitle) {
        mGraphTitle = graphTitle;
    }

    public String getBarKey() {
        return mBarKey;
    }

    public void setBarKey(String barKey) {
        mBarKey = barKey;
    }

    public String getBarValue() {
        return mBarValue;
    }

    public void setBarValue(String barValue) {
        mBarValue = barValue;
    }

    public String getBarLegend() {
        return mBarLegend;
    }

    public void setBarLegend(String barLegend) {
        mBarLegend = barLegend;
    }








    /**
     * Column names are wrapped in backticks; the id column is left out, and insert's return value
     * fills mId instead.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("`"+COL_ANIMAL_ID+"`", mAnimalId);
        // fromCursor reads this column back with getInt(...) != 0, so any nonzero stored value
        // counts as true.
        values.put("`"+COL_IS_SPECIFIC+"`", mIsSpecific);
        values.put("`"+COL_SECTION_ID+"`", mSectionId);
        values.put("`"+COL_GRAPH_ID+"`", mGraphId);
        values.put("`"+COL_GRAPH_TITLE+"`", mGraphTitle);
        values.put("`"+COL_BAR_KEY+"`", mBarKey);
        values.put("`"+COL_BAR_VALUE+"`", mBarValue);
        values.put("`"+COL_BAR_LEGEND+"`", mBarLegend);
        values.put("`"+COL_POSITION+"`", mPosition);
        return values;
    }

    public long insert(Context context) {
        DbStorage db = DbStorage.getInstance(context);
        // -1 is returned, and mId is left unchanged, when no DbStorage instance is available.
        long id = -1;
        if (db != null) {
            id = db.insert(TABLE_NAME, null, getValues());
            mId = id;
        }
        return id;
    }

    public int update(Context context) {
        DbStorage db = DbStorage.getInstance(context);
        int updated = -1;
        if (db != null) {
            // The numeric mId is concatenated into the where clause, so the row is matched only if
            // mId came from insert or fromCursor.
            updated = db.update(TABLE_NAME, getValues(), "`"+COL_ID+"`="+mId, null);
        }
        return updated;
    }

    /////////// Methods to read database

    private static SectionStat fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        long animalId = cursor.getLong(cursor.getColumnIndex(COL_ANIMAL_ID));
        // SQLite has no boolean column type, so the flag is read as an integer and any nonzero
        // value becomes true.
        boolean isSpecific = cursor.getInt(cursor.getColumnIndex(COL_IS_SPECIFIC)) != 0;
        String sectionId = cursor.getString(cursor.getColumnIndex(COL_SECTION_ID));
        String graphId = cursor.getString(cursor.getColumnIndex(COL_GRAPH_ID));
        String graphTitle = cursor.getString(cursor.getColumnIndex(COL_GRAPH_TITLE));
        String barKey = cursor.getString(cursor.getColumnIndex(COL_BAR_KEY));
        String barValue = cursor.getString(cursor.getColumnIndex(COL_BAR_VALUE));
        String barLegend = cursor.getString(cursor.getColumnIndex(COL_BAR_LEGEND));
        int position = cursor.getInt(cursor.getColumnIndex(COL_POSITION));
        return new SectionStat(
                id, animalId, isSpecific, sectionId, graphId, graphTitle, barKey, barValue, barLegend, position);
    }

    public static ArrayList<SectionStat> getByGraphId(Context context, String graphId, boolean isSpecific, long animalId) {
        Cursor cursor = null;
        DbStorage db = DbStorage.getInstance(context);
        ArrayList<SectionStat> objects = new ArrayList<>();
        try {
            // The flag becomes 1 or 0 to match the stored integer, and only graphId goes through a
            // placeholder. Example: graphId "g2", isSpecific true, animal 5 gives "`graph_id`=?
            // AND `is_specific`=1 AND `animal_id`=5" with args {"g2"}.
            String whereClause = String.format(Locale.US, "`%s`=? AND `%s`=%d AND `%s`=%d",
                    COL_GRAPH_ID, COL_IS_SPECIFIC, (isSpecific ? 1 : 0), COL_ANIMAL_ID, animalId);
            String[] whereArgs = new String[] {graphId};
            // Ascending position gives the bars in stored order; rows with equal positions have no
            // guaranteed order.
            String orderBy = String.format(Locale.US, "`%s` ASC", COL_POSITION);
            cursor = db.query(TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy, null);
            // Every matching row is converted; when no row matches, the list is returned empty.
            while (cursor.moveToNext()) {
                objects.add(SectionStat.fromCursor(cursor));
            }
        } catch (Exception ex) {
            // A missing DbStorage instance or a failing read ends up here; rows converted before
            // the failure stay in the returned list.
            ex.printStackTrace();
        }
        DbStorage.closeCursor(cursor);
        return objects;
    }

    public static ArrayList<SectionStat> getGraphsBySection(Context context, String sectionId) {
        Cursor cursor = null;
        DbStorage db = DbStorage.getInstance(context);
        ArrayList<SectionStat> objects = new ArrayList<>();
        try {
            // GROUP BY graph_id with every column selected yields one row per graph. In SQLite,
            // the non-grouped columns such as bar key, value and position come from one row of
            // that group without a defined choice, so only graph-level fields are meaningful.
            String groupBy = String.format(Locale.US, "`%s`", COL_GRAPH_ID);
            // There is no animal_id or is_specific filter, so rows from every animal and both
            // flags that share a graph id fall into the same group.
            String whereClause = String.format(Locale.US, "`%s`=?",
                    COL_SECTION_ID);
            String[] whereArgs = new String[] {sectionId};
            // Graphs are returned in ascending graph id order.
            String orderBy = String.format(Locale.US, "`%s` ASC", COL_GRAPH_ID);
            cursor = db.query(TABLE_NAME, null, whereClause, whereArgs, groupBy, null, orderBy, null);
            while (cursor.moveToNext()) {
                objects.add(SectionStat.fromCursor(cursor));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs on both the success and exception paths; cursor is still null if the query never
        // ran.
        DbStorage.closeCursor(cursor);
        return objects;
    }

}
