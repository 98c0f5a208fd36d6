/*
 * Shows one section of a questionnaire for one animal as a pager of questions, starting at a given
 * question. newInstance puts the values in the arguments Bundle, and onCreate reads them back.
 * onActivityCreated needs both the fields set in onCreate and the views bound in onCreateView: it
 * picks the start page, builds the adapter and fills in the title, duration and progress. Page
 * changes, next and back requests and saved answers all move currentPositionQuestion and the pager
 * together. The page-change and save paths also reload the questionnaire JSON and give the adapter
 * a refreshed section, and every path recomputes the progress bar.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.PagerQuestionsOrangeAdapter;
import fr.cyvarex.chiensetchats.commons.QuestionFragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.custom.NonSwipeableViewPager;

public class QuestionPagerOrangeFragment extends Fragment implements ViewPager.OnPageChangeListener,
        QuestionFragmentListener, NonSwipeableViewPager.SwipeListener {
    private Animal currentAnimal;
    /**
     * Question on the shown page; it feeds the progress bar and the required-answer check in
     * onGoNext.
     */
    private Question mCurrentQuestion;
    /**
     * Replaced by Utils.refreshQuestions after each page selection and each saved answer, so its
     * question list can differ from the one passed in the arguments.
     */
    private Section mCurrentSection;
    private int mIdCurrentQuestionnaire;
    /**
     * Index of the shown page in mCurrentSection's question list, moved by onPageSelected and by
     * the navigation callbacks.
     */
    private int currentPositionQuestion;
    private ProgressBar mProgressBar;
    private View mUiViewLast;
    private TextView mTime;
    private TextView mTitleSection;
    private PagerQuestionsOrangeAdapter mAdapter;
    private NonSwipeableViewPager mQuestionsPager;
    /**
     * Touching this image pops the back stack (see onActivityCreated).
     */
    private ImageButton dog_falling;

    /**
     * The values travel in the arguments Bundle. If no question in the section has idQuestion,
     * the pager starts at position 0, on the first question.
     */
    public static QuestionPagerOrangeFragment newInstance(
            int idCurrentQuestionnaire,
            Section section,
            String idQuestion,
            Animal animal) {
        QuestionPagerOrangeFragment fragment = new QuestionPagerOrangeFragment();
        Bundle args = new Bundle();
        args.putInt("idQuestionnaire", idCurrentQuestionnaire);
        args.putSerializable("section", section);
        args.putString("idQuestion", idQuestion);
        args.putSerializable("animal", animal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From the arguments, which the system keeps when it rebuilds the fragment.
        mIdCurrentQuestionnaire = getArguments().getInt("idQuestionnaire");
        mCurrentSection = (Section) getArguments().getSerializable("section");
        currentAnimal = (Animal) getArguments().getSerializable("animal");
        // Take the current question
        mCurrentQuestion = Utils.getQuestionFromSection(mCurrentSection, getArguments().getString("idQuestion"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, any layout parameters declared on the layout's root are not applied.
        View view = inflater.inflate(R.layout.fragment_pager_question_orange, null);
        mTitleSection = view.findViewById(R.id.title_section);
        dog_falling = view.findViewById(R.id.dog_falling);
        mUiViewLast = view.findViewById(R.id.last);
        mTime = view.findViewById(R.id.time);
        mProgressBar = view.findViewById(R.id.progress);
        mQuestionsPager = view.findViewById (R.id.viewpager_orange_questions);
        // The custom pager sends its swipe events to this fragment instead of paging on its own.
        mQuestionsPager.setSwipeListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setHasOptionsMenu(true);
        ActionBarActivity activity = ((ActionBarActivity) getActivity());
        // Shows the Up arrow, which onOptionsItemSelected handles through android.R.id.home.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dog_falling.setVisibility(View.VISIBLE);
        dog_falling.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getActionMasked drops the pointer-index bits, so only the kind of action is
                // compared. A press-down consumes the touch and leaves the screen; other actions
                // return false.
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case (MotionEvent.ACTION_DOWN):
                        getActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Current Position in the pager
        currentPositionQuestion = mCurrentSection.getQuestions().indexOf(mCurrentQuestion) >= 0 ?
                mCurrentSection.getQuestions().indexOf(mCurrentQuestion) : 0;
        // indexOf returns -1 when the requested question was not found, so the start falls back to
        // 0. For example, an unknown id opens the first question, and that question then replaces
        // mCurrentQuestion. The section must hold at least one question, because get(0) on an
        // empty list throws.
        mCurrentQuestion = mCurrentSection.getQuestions().get(currentPositionQuestion);
        mAdapter = new PagerQuestionsOrangeAdapter(getChildFragmentManager(), mCurrentSection,
                Integer.toString(mIdCurrentQuestionnaire), currentAnimal.getName());
        mQuestionsPager.setAdapter(mAdapter);
        if (currentPositionQuestion >=0){
            // The file name is built from the id, so id 3 reads "Questionnaire3.json". Only its
            // title is used here.
            Questionnaire questionnaire = Utils.loadQuestionnaire(getActivity(),
                    "Questionnaire"+mIdCurrentQuestionnaire+".json");
            mTitleSection.setText (questionnaire.getTitle());
            mTime.setText (mCurrentSection.getDuration());
            mQuestionsPager.setCurrentItem(currentPositionQuestion);
        }

        // The listener is set after setCurrentItem, so the initial jump to the start page does not
        // reach onPageSelected.
        mQuestionsPager.setOnPageChangeListener (this);
        mProgressBar.setProgress(Utils.getProgressBarPercent(
                getActivity(),
                mIdCurrentQuestionnaire,
                mCurrentSection,
                mCurrentQuestion));
        Toast.makeText (getActivity (), R.string.dog_fall, Toast.LENGTH_SHORT).show ();
    }

    /**
     * Up goes through the activity's back handling. Other items return false, so other handlers
     * can still take them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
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

    @Override
    public void onPageSelected(int position) {
        // The question is read from the adapter's list before that list is refreshed below.
        mCurrentQuestion = mAdapter.getQuestion(position);
        currentPositionQuestion = position;
        Questionnaire questionnaire = Utils.loadQuestionnaire(
                getActivity(),
                "Questionnaire"+mIdCurrentQuestionnaire+".json");
        // Gets a fresh copy of this section, by id and animal, from the reloaded questionnaire.
        // The adapter then receives its question list, so the pages follow the latest stored
        // answers.
        mCurrentSection = Utils.refreshQuestions(getActivity(), questionnaire, mCurrentSection.getId(), currentAnimal);
        mAdapter.refreshQuestions(mCurrentSection.getQuestions());
        mProgressBar.setProgress(Utils.getProgressBarPercent(
                getActivity(),
                mIdCurrentQuestionnaire,
                mCurrentSection,
                mCurrentQuestion));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Call when the user wants to go next step, here for the Orange questionnaire
     */
    @Override
    public void onGoNext() {
        // Looks up any stored answer for the shown question and this animal. Null means nothing
        // has been saved yet.
        Answer answer = Answer.getByQuestionIdAndAnimalId(
                getActivity(),
                mCurrentQuestion.getId(),
                currentAnimal.getId());

        // This moves on when the question is optional or an answer is already stored, and it is
        // not the last one. Only the exact string "false" counts as optional.
        if ((mCurrentQuestion.getRequired().equals("false") || answer != null)
                && currentPositionQuestion < mCurrentSection.getQuestions().size() - 1) {
            // The guard keeps the index inside the list. With 5 questions, position 3 moves to 4,
            // and at 4 nothing happens.
            currentPositionQuestion++;
            // The second argument animates the scroll to the new page.
            mQuestionsPager.setCurrentItem(currentPositionQuestion, true);
            mProgressBar.setProgress(Utils.getProgressBarPercent(
                    getActivity(), mIdCurrentQuestionnaire, mCurrentSection,
                    mCurrentQuestion));
        }
    }

    /**
     * Call when the user wants to go back, here for the Orange questionnaire
     */
    @Override
    public void onGoBack() {
        // Stops at the first page; at position 0 nothing moves and the progress is left as is.
        if (currentPositionQuestion>0) {
            currentPositionQuestion--;
            mQuestionsPager.setCurrentItem(currentPositionQuestion, true);
            mProgressBar.setProgress(Utils.getProgressBarPercent(
                    getActivity(),
                    mIdCurrentQuestionnaire,
                    mCurrentSection,
                    mCurrentQuestion));
        }
    }

    /**
     * Call when the user want to show the next question
     */
    @Override
    public void showNextQuestion() {
        // Unlike onGoNext, this checks neither the required flag nor the end of the list.
        // saveAnswer only calls it after ruling out the last position.
        currentPositionQuestion++;
        mQuestionsPager.setCurrentItem(currentPositionQuestion, true);
        mProgressBar.setProgress(Utils.getProgressBarPercent(
                getActivity(),
                mIdCurrentQuestionnaire,
                mCurrentSection,
                mCurrentQuestion));
    }

    /**
     * Save an answer and check if it's the last question to propagate. Filters.
     *
     * @param questionnaireId
     * @param section
     * @param question
     * @param answer
     * @param animal
     * @param showNext
     */
    @Override
    public void saveAnswer(int questionnaireId, final Section section, final Question question, String answer,
                           final Animal animal, boolean showNext) {
        // The questionnaire id is passed both as the caller's string and as this fragment's own
        // id.
        Utils.storeAnswers(getActivity(), answer, animal,
                Integer.toString(questionnaireId),
                question.getId(),
                section.getId(),
                mIdCurrentQuestionnaire);
        // Reloading after storing lets the refreshed section reflect the answer just saved.
        Questionnaire questionnaire = Utils.loadQuestionnaire(getActivity(),
                "Questionnaire"+mIdCurrentQuestionnaire+".json");
        mCurrentSection = Utils.refreshQuestions(getActivity(), questionnaire, section.getId(), animal);
        mAdapter.refreshQuestions(mCurrentSection.getQuestions());

        // The test uses the refreshed list size. With 4 questions, saving at position 3 leaves
        // through onBackPressed; otherwise it either advances or only confirms with a toast.
        if (mCurrentSection.getQuestions().size()-1 == currentPositionQuestion)
            getActivity().onBackPressed();
        else if(showNext)
            showNextQuestion();
        else Toast.makeText(getActivity(), R.string.question_answered, Toast.LENGTH_LONG).show();
    }

    /**
     * Save an answer and check if it's the last question to propagate. Filters.
     *
     * @param questionnaireId
     * @param section
     * @param question
     * @param answer
     * @param animal
     */
    @Override
    public void saveAnswer(int questionnaireId, Section section, Question question, String answer,
                           final Animal animal) {
        // The shorter form always moves on to the next question after saving.
        this.saveAnswer(questionnaireId, section, question, answer, animal, true);
    }
}
