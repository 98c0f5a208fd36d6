package fr.cyvarex.chiensetchats.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.PagerQuestionsBlueAdapter;
import fr.cyvarex.chiensetchats.commons.QuestionFragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.custom.NonSwipeableViewPager;

import java.io.File;


/**
 * Shows the questions of one blue section in a pager. The blue questions belong to no animal, so
 * answers are stored and conditions read with animal id 0. The pages start the camera and the
 * gallery from this fragment, so their results arrive here.
 */
public class QuestionPagerBlueFragment extends Fragment implements ViewPager.OnPageChangeListener,
        QuestionFragmentListener, NonSwipeableViewPager.SwipeListener {
    private Question mCurrentQuestion;
    private Section mCurrentSection;
    private int mIdCurrentQuestionnaire;
    private int currentPositionQuestion;
    private ProgressBar mProgressBar;
    private TextView mTime;
    private TextView mTitleSection;
    private PagerQuestionsBlueAdapter mAdapter;
    private NonSwipeableViewPager mQuestionsPager;

    /**
     * The values travel in the arguments Bundle. If no question in the section has idQuestion,
     * the pager starts at position 0.
     */
    public static QuestionPagerBlueFragment newInstance(int idCurrentQuestionnaire, Section section, String idQuestion) {
        QuestionPagerBlueFragment fragment = new QuestionPagerBlueFragment();
        Bundle args = new Bundle();
        args.putInt("idQuestionnaire", idCurrentQuestionnaire);
        args.putSerializable("section", section);
        args.putString("idQuestion", idQuestion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From the arguments, which the system keeps when it rebuilds the fragment.
        mIdCurrentQuestionnaire = getArguments().getInt("idQuestionnaire");
        mCurrentSection = (Section) getArguments().getSerializable("section");
        mCurrentQuestion = Utils.getQuestionFromSection(mCurrentSection, getArguments().getString("idQuestion"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_question_blue, null);
        mTitleSection = view.findViewById(R.id.title_section);
        mTime = view.findViewById(R.id.time);
        mProgressBar = view.findViewById(R.id.progress);
        mQuestionsPager = view.findViewById(R.id.viewpager_blue_questions);
        mQuestionsPager.setSwipeListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setHasOptionsMenu(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentPositionQuestion = Math.max(mCurrentSection.getQuestions().indexOf(mCurrentQuestion), 0);
        mCurrentQuestion = mCurrentSection.getQuestions().get(currentPositionQuestion);
        // The adapter must be set before setCurrentItem, or the pager has no items to move to.
        mAdapter = new PagerQuestionsBlueAdapter(getChildFragmentManager(), mCurrentSection,
                Integer.toString(mIdCurrentQuestionnaire));
        mQuestionsPager.setAdapter(mAdapter);
        Questionnaire questionnaire = Utils.loadQuestionnaire(getActivity(),
                "Questionnaire" + mIdCurrentQuestionnaire + ".json");
        mTitleSection.setText(questionnaire.getTitle());
        mTime.setText(mCurrentSection.getDuration());
        mQuestionsPager.setCurrentItem(currentPositionQuestion);

        // Registered only after the initial setCurrentItem, so the first jump does not run
        // onPageSelected's reload.
        mQuestionsPager.setOnPageChangeListener(this);
        mProgressBar.setProgress(Utils.getProgressBarPercent(getActivity(), mIdCurrentQuestionnaire,
                mCurrentSection, mCurrentQuestion));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * On every page change the section is rebuilt with its conditions, and the adapter gets the
     * new list.
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentQuestion = mAdapter.getQuestion(position);
        currentPositionQuestion = position;
        Questionnaire questionnaire = Utils.loadQuestionnaire(getActivity(),
                "Questionnaire" + mIdCurrentQuestionnaire + ".json");
        mCurrentSection = Utils.refreshQuestions(getActivity(), questionnaire, mCurrentSection.getId(), null);
        mAdapter.refreshQuestions(mCurrentSection.getQuestions());
        mProgressBar.setProgress(Utils.getProgressBarPercent(getActivity(), mIdCurrentQuestionnaire,
                mCurrentSection, mCurrentQuestion));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Moves on from an answered or optional question, unless it is the last one.
     */
    @Override
    public void onGoNext() {
        Answer answer = Answer.getByQuestionId(getActivity(), mCurrentQuestion.getId());
        if (currentPositionQuestion < mCurrentSection.getQuestions().size() - 1
                && (mCurrentQuestion.getRequired().equals("false") || answer != null)) {
            showNextQuestion();
        }
    }

    /**
     * Does nothing on the first question.
     */
    @Override
    public void onGoBack() {
        if (currentPositionQuestion > 0) {
            currentPositionQuestion--;
            mQuestionsPager.setCurrentItem(currentPositionQuestion, true);
        }
    }

    @Override
    public void showNextQuestion() {
        currentPositionQuestion++;
        mQuestionsPager.setCurrentItem(currentPositionQuestion, true);
    }

    /**
     * Stores the answer, rebuilds the section with its conditions, then leaves after the last
     * question or shows the next one.
     */
    @Override
    public void saveAnswer(int questionnaireId, Section section, Question question, String answer,
                           Animal animal, boolean showNext) {
        Utils.storeAnswers(getActivity(), answer, animal, Integer.toString(questionnaireId),
                question.getId(), section.getId(), mIdCurrentQuestionnaire);
        Questionnaire questionnaire = Utils.loadQuestionnaire(getActivity(),
                "Questionnaire" + mIdCurrentQuestionnaire + ".json");
        mCurrentSection = Utils.refreshQuestions(getActivity(), questionnaire, section.getId(), animal);
        mAdapter.refreshQuestions(mCurrentSection.getQuestions());

        if (mCurrentSection.getQuestions().size() - 1 == currentPositionQuestion)
            getActivity().onBackPressed();
        else if (showNext)
            showNextQuestion();
        else Toast.makeText(getActivity(), R.string.question_answered, Toast.LENGTH_LONG).show();
    }

    @Override
    public void saveAnswer(int questionnaireId, Section section, Question question, String answer,
                           Animal animal) {
        saveAnswer(questionnaireId, section, question, answer, animal, true);
    }

    /**
     * Request code 1 is the camera, which wrote temp.jpg at the root of external storage. Request
     * code 2 is the gallery, whose picture is copied to that same file. The file's path is the
     * answer to the photo question on screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            if (requestCode == 2) {
                // A failed copy is only logged, and the path is still stored.
                Utils.copyToFile(getActivity(), data.getData(), photo);
            }
            saveAnswer(mIdCurrentQuestionnaire, mCurrentSection, mCurrentQuestion, photo.getAbsolutePath(), null);
        }
    }
}
