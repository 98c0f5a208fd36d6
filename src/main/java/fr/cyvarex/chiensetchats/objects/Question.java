/*
 * Holds one questionnaire question as strings (label, condition, substitution, required flag,
 * default, type and presentation) together with the user's current response. Four constructors
 * share the base one and differ only in the type-specific extra they fill: a maximum length, an
 * explicit choice map, or a choice map built from an integer range by Utils.buildIntervalle. The
 * class and its String and LinkedHashMap fields are Serializable, so a question can be passed as a
 * whole object. Static getters return the type keywords, so callers can compare them with
 * getType().
 */
package fr.cyvarex.chiensetchats.objects;

import fr.cyvarex.chiensetchats.commons.Utils;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class Question implements Serializable {

    private String mId;
    private String mLabel;
    /**
     * Filled from the constructors' term parameter and exposed through getTerm/setTerm, not
     * through a getter named after the field.
     */
    private String mCondition;

    private String mSubstitution;

    /**
     * Kept as the raw string given to the constructor, not converted to a boolean.
     */
    private String mRequired;
    private String mDefault;
    private String mType;
    /**
     * Stays 0 unless the maxLength constructor or setMaxLength sets it.
     */
    private int mMaxLength;
    /**
     * Null unless the choices or interval constructor, or setChoices, fills it; LinkedHashMap
     * keeps choices in insertion order.
     */
    private LinkedHashMap<String, String> mChoices;
    private String mPresentation;

    /**
     * Holds the answer; it starts as whatever the constructor receives, which may be null.
     */
    private String mResponse;

    private static final String Type_autoCompletion = "autocompletion";
    private static final String Type_Boolean = "booleen";
    private static final String Type_Text = "texte";
    private static final String Type_Choice = "choix";
    private static final String Type_Integer = "entier";
    private static final String Type_Real = "reel";
    private static final String Type_RaceD = "raceD";
    private static final String Type_RaceC = "raceC";
    private static final String Type_Country = "pays";
    private static final String Type_Cumul = "cumul";
    private static final String Type_Interval = "intervalle";

     /**
      * Base constructor: the parameter order is id, label, substitution, term, and term goes into
      * mCondition. It leaves mMaxLength at 0 and mChoices null.
      */
     public Question(String id, String label, String substitution,
            String term, String required, String thisDefault, String type, String presentation, String response) {
        mId = id;
        mLabel = label;
         mCondition = term;
         mSubstitution = substitution;
         mRequired = required;
         mDefault = thisDefault;
         mType = type;
        mPresentation = presentation;
        mResponse = response;
    }

     public Question(String id, String label, String substitution,
            String term, String required, String thisDefault,
                     String type, int maxLength, String presentation, String response) {
        // Runs the base constructor first, then sets the single extra field.
        this(id, label, substitution, term, required, thisDefault, type, presentation, response);
         mMaxLength = maxLength;
    }

    /**
     * The map is kept by reference, not copied, so later changes the caller makes to it show up in
     * this question.
     */
    public Question(String id, String label, String substitution,
                    String term, String required, String thisDefault,
                    String type, LinkedHashMap<String, String> choices, String presentation, String response) {
        this(id, label, substitution, term, required, thisDefault, type, presentation, response);
        mChoices = choices;
    }

    /**
     * This overload and the maxLength one both take ints but differ in argument count (11 against
     * 10), which is how Java picks between them.
     */
    public Question(String id, String label, String substitution,
                    String term, String required, String thisDefault,
            String type, int minValue, int maxValue, String presentation, String response) {
         this(id, label, substitution, term, required, thisDefault, type, presentation, response);
         // The choices are produced from the two bounds by Utils.buildIntervalle instead of being
         // passed in.
         mChoices = Utils.buildIntervalle(minValue, maxValue);
    }

    public String getSubstitution() {
        return mSubstitution;
    }

    public void setSubstitution(String substitution) {
        mSubstitution = substitution;
    }

    public String getPresentation() {
        return mPresentation;
    }

    public void setPresentation(String presentation) {
        mPresentation = presentation;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Returns mCondition, the value the constructors received as term.
     */
    public String getTerm() {
        return mCondition;
    }

    public void setTerm(String term) {
        mCondition = term;
    }

    public String getRequired() {
        return mRequired;
    }

    public void setRequired(String required) {
        mRequired = required;
    }

    public String getDefault() {
        return mDefault;
    }

    public void setDefault(String thisDefault) {
        mDefault = thisDefault;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    public LinkedHashMap<String, String> getChoices() {
        return mChoices;
    }

    public void setChoices(LinkedHashMap<String, String> choices) {
        mChoices = choices;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        mResponse = response;
    }

    public static String getTypeBoolean() {
         return Type_Boolean;
     }

    public static String getTypeText() { return Type_Text; }

    public static String getTypeRaced() { return Type_RaceD; }

    public static String getTypeRacec() { return Type_RaceC; }

    public static String getTypeInterval() { return Type_Interval; }

    public static String getTypeChoice() { return Type_Choice; }

    public static String getTypeReal() { return Type_Real; }

    public static String getTypeInteger() { return Type_Integer; }

    public static String getTypeCountry() { return Type_Country; }

    public static String getTypeCumul() { return Type_Cumul; }

}
