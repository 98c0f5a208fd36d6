/*
 * Supplies a ViewPager with one QuestionBlueFragment per question of a section, built from the
 * questionnaire id, section id and question id. refreshQuestions replaces the list contents and
 * notifies the pager. Because getItemPosition answers POSITION_NONE, every page is then rebuilt.
 */
package fr.cyvarex.chiensetchats.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.fragment.QuestionBlueFragment;

import java.util.ArrayList;

/**
 * Pager adapter showing one QuestionBlueFragment per question of a section
 */
public class PagerQuestionsBlueAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Question> mQuestions;
    private Section mCurrentSection;
    private String idQuestionnaire;

    public PagerQuestionsBlueAdapter(FragmentManager fm, Section section, String idQuestionnaire) {
        super(fm);
        mCurrentSection = section;
        mQuestions = section.getQuestions();
        this.idQuestionnaire = idQuestionnaire;
    }

    public void refreshQuestions(ArrayList<Question> listUpdate) {
        mQuestions.clear();
        mQuestions.addAll(listUpdate);
        try {
            // Any exception from the notification is printed and swallowed, so the caller never
            // sees it, though the list has already been replaced.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Question getQuestion(int position){
        return  mQuestions.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return QuestionBlueFragment.newInstance(idQuestionnaire,mCurrentSection.getId(),mQuestions.get(position).getId());
    }

    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return mQuestions.size();
    }
    public int indexOf(Question question){
        int index = mQuestions.indexOf(question);
        // A question absent from the list maps to page 0 instead of -1, so the result is always a
        // usable position while the list is non-empty.
        return index<0?0:index;
    }
}
