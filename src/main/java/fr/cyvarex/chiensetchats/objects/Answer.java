/*
 * Stores questionnaire answers in the answer table, each row linking a question, section and
 * questionnaire id to an animal id, with validated and sent flags and a group priority used for
 * ordering. getValues and fromCursor convert between Answer objects and rows, and static methods
 * update flags or animal ids for a whole section at once. The where clauses form a sequence:
 * setAnimalBySectionId touches only unvalidated rows and validates them,
 * getSectionsWithAnimalToSend returns one row per validated but unsent section and animal pair,
 * getBySectionIdAndAnimalId can fetch a pair's rows by the same flags, and
 * setSentForSectionAndAnimal then marks that pair sent. Query methods print exceptions and return
 * null or an empty or partial list.
 */
package fr.cyvarex.chiensetchats.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import fr.cyvarex.chiensetchats.database.DbStorage;

import java.util.ArrayList;
import java.util.Locale;

public class Answer {

    public static final String TABLE_NAME = "answer";
    public static final String COL_ID = "id";
    public static final String COL_QUESTIONNAIRE_ID = "questionnaire_id";
    public static final String COL_SECTION_ID = "section_id";
    public static final String COL_QUESTION_ID = "question_id";
    public static final String COL_ANIMAL_ID = "animal_id";
    public static final String COL_ANSWER = "answer";
    public static final String COL_IS_SENT = "is_sent";
    public static final String COL_IS_VALIDATED = "is_validated";
    public static final String COL_GROUP_PRIORITY = "group_priority";

    private long mId;

    private String mQuestionnaireId;

    private String mSectionId;

    private String mQuestionId;

    /**
     * getByQuestionId looks answers up with animal id 0, so a row stored with 0 here is found
     * without naming an animal.
     */
    private long mAnimalId;

    private String mAnswer;

    private boolean mIsSent;

    private boolean mIsValidated;

    /**
     * Used only to sort getSectionsWithAnimalToSend ascending, so smaller values come first.
     */
    private int mGroupPriority;

    @SuppressWarnings("SameParameterValue")
    public Answer(long id, long animalId, String questionnaireId, String sectionId, String questionId, String answer, boolean isSent, boolean isValidated, int groupPriority) {
        mId = id;
        mAnimalId = animalId;
        mQuestionnaireId = questionnaireId;
        mSectionId = sectionId;
        mQuestionId = questionId;
        mAnswer = answer;
        mIsSent = isSent;
        mIsValidated = isValidated;
        mGroupPriority = groupPriority;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getAnimalId() {
        return mAnimalId;
    }

    public void setAnimalId(long animalId) {
        mAnimalId = animalId;
    }

    public String getQuestionnaireId() {
        return mQuestionnaireId;
    }

    @SuppressWarnings("unused")
    public void setQuestionnaireId(String questionnaireId) {
        mQuestionnaireId = questionnaireId;
    }

    public String getSectionId() {
        return mSectionId;
    }

    @SuppressWarnings("unused")
    public void setSectionId(String sectionId) {
        mSectionId = sectionId;
    }

    public String getQuestionId() {
        return mQuestionId;
    }

    @SuppressWarnings("unused")
    public void setQuestionId(String questionId) {
        mQuestionId = questionId;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public boolean isSent() {
        return mIsSent;
    }

    @SuppressWarnings("unused")
    public void setSent(boolean isSent) {
        mIsSent = isSent;
    }

    public boolean isValidated() {
        return mIsValidated;
    }

    public void setValidated(boolean isValidated) {
        mIsValidated = isValidated;
    }

    public int getGroupPriority() {
        return mGroupPriority;
    }

    public void setGroupPriority(int priority) {
        mGroupPriority = priority;
    }

    /**
     * id is left out so inserts never supply it and updates never change it; booleans land as 1 or
     * 0, which the =0 and =1 tests in the where clauses below rely on.
     */
    protected ContentValues getValues() {
        ContentValues ret = new ContentValues();

        ret.put("`" + COL_QUESTIONNAIRE_ID + "`", mQuestionnaireId);
        ret.put("`" + COL_SECTION_ID + "`", mSectionId);
        ret.put("`" + COL_QUESTION_ID + "`", mQuestionId);
        ret.put("`" + COL_ANIMAL_ID + "`", mAnimalId);
        ret.put("`" + COL_ANSWER + "`", mAnswer);
        ret.put("`" + COL_IS_SENT + "`", mIsSent);
        ret.put("`" + COL_IS_VALIDATED + "`", mIsValidated);
        ret.put("`" + COL_GROUP_PRIORITY + "`", mGroupPriority);

        return ret;
    }

    /**
     * Returns -1 and leaves mId untouched without a DbStorage; otherwise the value returned by
     * db.insert becomes mId, which update then uses to find the row.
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
            // The id is concatenated into the clause, so with mId 12 it reads `id`=12.
            ret = db.update(TABLE_NAME, getValues(), "`" + COL_ID + "`=" + mId, null);
        }
        return ret;
    }

    /**
     * Sets animalId on every answer of the section that is not yet validated and validates those
     * rows in the same update, so rows validated earlier keep their animal. Example: a section
     * with rows flagged 0, 0 and 1 has its two unvalidated rows moved to the animal, and the third
     * keeps its own. Returns db.update's result, or -1 without a DbStorage.
     */
    public static int setAnimalBySectionId(Context context, String sectionId, long animalId) {
        int ret = -1;
        DbStorage db = DbStorage.getInstance(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("`" + COL_ANIMAL_ID + "`", animalId);
            values.put("`" + COL_IS_VALIDATED + "`", true);

            // The section id is bound as an argument, and the literal 0 matches how getValues
            // stores false.
            String where = String.format(Locale.US, "`%s`=? AND `%s`=0", COL_SECTION_ID, COL_IS_VALIDATED);
            ret = db.update(TABLE_NAME, values, where, new String[]{sectionId});
        }
        return ret;
    }

    /**
     * Only the rows of this section that belong to animalId are marked sent, so other animals'
     * answers in the same section remain unsent.
     */
    public static int setSentForSectionAndAnimal(Context context, String sectionId, long animalId) {
        int ret = -1;
        DbStorage db = DbStorage.getInstance(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("`" + COL_IS_SENT + "`", true);

            String where = String.format(Locale.US, "`%s`=? AND `%s`=%d", COL_SECTION_ID, COL_ANIMAL_ID, animalId);
            ret = db.update(TABLE_NAME, values, where, new String[]{sectionId});
        }
        return ret;
    }

    /**
     * Validates every row of the section whatever its animal or current flag, whereas
     * validateBySectionIdAndAnimalId limits the change to a single animal.
     */
    public static int validateBySectionId(Context context, String sectionId) {
        int ret = -1;
        DbStorage db = DbStorage.getInstance(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("`" + COL_IS_VALIDATED + "`", true);

            String where = String.format(Locale.US, "`%s`=?", COL_SECTION_ID);
            ret = db.update(TABLE_NAME, values, where, new String[]{sectionId});
        }
        return ret;
    }
    public static int validateBySectionIdAndAnimalId(Context context, String sectionId, long animalId) {
        int ret = -1;
        DbStorage db = DbStorage.getInstance(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("`" + COL_IS_VALIDATED + "`", true);

            String where = String.format(Locale.US, "`%s`=? AND `%s`=%d", COL_SECTION_ID, COL_ANIMAL_ID, animalId);
            ret = db.update(TABLE_NAME, values, where, new String[]{sectionId});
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

    /**
     * Reads the current row by column name and turns the two flag columns into booleans with != 0.
     */
    private static Answer fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        long animalId = cursor.getLong(cursor.getColumnIndex(COL_ANIMAL_ID));
        String questionnaireId = cursor.getString(cursor.getColumnIndex(COL_QUESTIONNAIRE_ID));
        String sectionId = cursor.getString(cursor.getColumnIndex(COL_SECTION_ID));
        String questionId = cursor.getString(cursor.getColumnIndex(COL_QUESTION_ID));
        String answer = cursor.getString(cursor.getColumnIndex(COL_ANSWER));
        boolean isSent = cursor.getInt(cursor.getColumnIndex(COL_IS_SENT)) != 0;
        boolean isValidated = cursor.getInt(cursor.getColumnIndex(COL_IS_VALIDATED)) != 0;
        int groupPriority = cursor.getInt(cursor.getColumnIndex(COL_GROUP_PRIORITY));
        return new Answer(id, animalId, questionnaireId, sectionId, questionId, answer, isSent, isValidated, groupPriority);
    }

    public static Answer getByQuestionId(Context context, String questionId) {
        // Shorthand for the lookup with animal id 0.
        return getByQuestionIdAndAnimalId(context, questionId, 0);
    }

    /**
     * When several rows share the question and animal, only the first returned by the query is
     * used.
     */
    public static Answer getByQuestionIdAndAnimalId(Context context, String questionId, long animalId) {
        Answer answer = null;
        Cursor cursor = null;
        DbStorage db = DbStorage.getInstance(context);
        try {
            String where = String.format(Locale.US, "`%s`=? AND `%s`=%d", COL_QUESTION_ID, COL_ANIMAL_ID, animalId);
            cursor = db.query(TABLE_NAME, null, where, new String[]{questionId}, null, null, null, null);
            if (cursor.moveToNext()) {
                answer = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DbStorage.closeCursor(cursor);
        return answer;
    }

    /**
     * Both flags must match exactly. With isSent false and isValidated true the clause ends
     * `is_sent`=0 AND `is_validated`=1, which selects the same rows that
     * getSectionsWithAnimalToSend groups.
     */
    public static ArrayList<Answer> getBySectionIdAndAnimalId(Context context, String sectionId, long animalId, boolean isSent, boolean isValidated) {
        Cursor cursor = null;
        DbStorage db = DbStorage.getInstance(context);
        ArrayList<Answer> objects = new ArrayList<>();
        try {
            String where = String.format(Locale.US, "`%s`=? AND `%s`=%d AND `%s`=%d AND `%s`=%d", COL_SECTION_ID, COL_ANIMAL_ID, animalId, COL_IS_SENT, isSent ? 1 : 0, COL_IS_VALIDATED, isValidated ? 1 : 0);
            cursor = db.query(TABLE_NAME, null, where, new String[]{sectionId}, null, null, null, null);
            while (cursor.moveToNext()) {
                objects.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DbStorage.closeCursor(cursor);
        return objects;
    }

    public static ArrayList<Answer> getSectionsWithAnimalToSend(Context context) {
        Cursor cursor = null;
        DbStorage db = DbStorage.getInstance(context);
        ArrayList<Answer> objects = new ArrayList<>();
        try {
            // The order uses the group priority of the row SQLite picks for each group, not a
            // value computed over the whole group.
            String orderBy = String.format(Locale.US, "`%s` ASC", COL_GROUP_PRIORITY);
            // Grouping gives one row per section and animal pair; SQLite fills the other columns
            // from a single row of each group, so only the section id and animal id of each
            // returned Answer describe its whole group.
            String groupBy = String.format(Locale.US, "`%s`, `%s`", COL_SECTION_ID, COL_ANIMAL_ID);
            // Keeps only unsent, validated rows, so rows not yet validated or already sent never
            // appear here.
            String where = String.format(Locale.US, "`%s`=%d AND `%s`=%d", COL_IS_SENT, 0, COL_IS_VALIDATED, 1);

            cursor = db.query(TABLE_NAME, null, where, null, groupBy, null, orderBy, null);
            while (cursor.moveToNext()) {
                objects.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DbStorage.closeCursor(cursor);
        return objects;
    }
}
