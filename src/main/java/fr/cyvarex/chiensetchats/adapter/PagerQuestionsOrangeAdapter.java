/*
 * Supplies a ViewPager with one QuestionOrangeFragment per question of a section, passing the
 * questionnaire id as an int, the section and question ids and the stored name. refreshQuestions
 * swaps the list contents and notifies the pager. Since getItemPosition returns POSITION_NONE,
 * every page is rebuilt after a refresh.
 */
package fr.cyvarex.chiensetchats.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.fragment.QuestionOrangeFragment;

import java.util.ArrayList;

/**
 * Pager adapter showing one QuestionOrangeFragment per question of a section
 */
public class PagerQuestionsOrangeAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Question> mQuestions;
    private Section mCurrentSection;
    private String idQuestionnaire;
    private String name;
    public PagerQuestionsOrangeAdapter(FragmentManager fm, Section section, String idQuestionnaire, String name) {
        super(fm);
        mCurrentSection = section;
        this.name = name;
        mQuestions = section.getQuestions();
        this.idQuestionnaire = idQuestionnaire;
    }

    public void refreshQuestions(ArrayList<Question> listUpdate) {
        mQuestions.clear();
        mQuestions.addAll(listUpdate);
        notifyDataSetChanged();
    }
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    public Question getQuestion(int position){
        return  mQuestions.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // idQuestionnaire must hold a decimal integer: Integer.parseInt turns "12" into 12 but
        // throws NumberFormatException on a null or non-numeric value.
        return QuestionOrangeFragment.newInstance(Integer.parseInt(idQuestionnaire),mCurrentSection.getId(),mQuestions.get(position).getId(), name);
    }

    @Override
    public int getCount() {
        return mQuestions.size();
    }

    public int indexOf(Question question){
        int index = mQuestions.indexOf(question);
        // Unknown questions fall back to page 0.
        return index<0?0:index;
    }
}
