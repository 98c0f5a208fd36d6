/*
 * Holds one questionnaire as plain values set once in the constructor and only read afterwards.
 * Being Serializable lets it travel in an Android Bundle along with its Section list.
 */
package fr.cyvarex.chiensetchats.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A questionnaire read from its JSON file: texts, the animal category it is for and its sections.
 */
public class Questionnaire implements Serializable {

    private String mId;
    private String mTitle;
    private String mIntroduction;
    private String mCategory;
    private int mPriority;
    private ArrayList<Section> mSections;

    public Questionnaire(String id, String title, String introduction, String category, int priority,
                         ArrayList<Section> sections) {
        mId = id;
        mTitle = title;
        mIntroduction = introduction;
        mCategory = category;
        mPriority = priority;
        mSections = sections;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIntroduction() {
        return mIntroduction;
    }

    public String getCategory() {
        return mCategory;
    }

    /**
     * Returns the held list itself, so a caller that changes it changes this questionnaire's
     * sections.
     */
    public ArrayList<Section> getSections() {
        return mSections;
    }
}
