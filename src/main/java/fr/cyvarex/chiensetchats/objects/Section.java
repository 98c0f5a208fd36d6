/*
 * Groups a section's texts (title, duration, introduction, instructions, feedback), its questions,
 * a map of photo contributions and a video reference. The constructor keeps the given question
 * list and also a separate copy in mTotalQuestions, so replacing mQuestions or removing items from
 * it leaves the full set available. Feedback is trimmed and turned into "" when null, both in the
 * constructor and in the setter.
 */
package fr.cyvarex.chiensetchats.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Section implements Serializable {

    private String mId;

    private String mType;

    private String mTitle;
    private String mDuration;
    private String mIntroduction;
    private String mInstructions;

    private ArrayList<Question> mQuestions;
    private ArrayList<Question> mTotalQuestions;
    private LinkedHashMap<String, String> mPhotosContribution;

    private String mFeedback;

    private String mVideo;

     public Section(String id, String type, String title, String duration,
            String introduction, String instructions, String feedback, ArrayList<Question> questions, LinkedHashMap<String, String> photosContribution, String video) {
        mId = id;
        mType = type;
        mTitle = title;
        mDuration = duration;
        mIntroduction = introduction;
        mInstructions = instructions;
        mQuestions = questions;
         // Copies the list but not the Question objects inside it, which both lists share; a null
         // questions argument throws NullPointerException here.
         mTotalQuestions = new ArrayList<>(mQuestions);
         // Example: "  Bravo \n" is stored as "Bravo" and null as "", so getFeedback returns a
         // non-null value unless a subclass changes the field.
         mFeedback = (feedback != null) ? feedback.trim() : "";
         mPhotosContribution = photosContribution;
        mVideo = video;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String video) {
        mVideo = video;
    }

    public LinkedHashMap<String, String> getPhotosContribution() {
        return mPhotosContribution;
    }

    public void setPhotosContribution(LinkedHashMap<String, String> photosContribution) {
        mPhotosContribution = photosContribution;
    }

    public String getFeedback() {
        return mFeedback;
    }

    public void setFeedback(String feedback) {
        mFeedback = (feedback != null) ? feedback.trim() : "";
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getIntroduction() {
        return mIntroduction;
    }

    public void setIntroduction(String introduction) {
        mIntroduction = introduction;
    }

    public String getInstructions() {
        return mInstructions;
    }

    public void setInstructions(String instructions) {
        mInstructions = instructions;
    }

    public ArrayList<Question> getQuestions() {
        return mQuestions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        // Replaces only mQuestions; mTotalQuestions keeps the list built by the constructor unless
        // setTotalQuestions is also called.
        mQuestions = questions;
    }

    public ArrayList<Question> getTotalQuestions() {
        return mTotalQuestions;
    }

    /**
     * Stores the reference as given, without the copy the constructor makes.
     */
    public void setTotalQuestions(ArrayList<Question> questions) {
        mTotalQuestions = questions;
    }
}
