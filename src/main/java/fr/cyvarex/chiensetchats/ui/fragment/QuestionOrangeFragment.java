/*
 * Shows one questionnaire question, builds the answer widgets that fit its type, restores any
 * answer saved for the current animal, checks the input and hands the result to the parent
 * fragment. onCreateView binds the shared views, and onActivityCreated then reads the ids from the
 * arguments, loads the question from the questionnaire JSON and calls chooseRightQuestion, which
 * picks one loader to fill insertPointLinear. Clicks on the next buttons, the choice toggles and
 * the cumul toggles all reach onClick or inline listeners, which set answerSelected or the answers
 * list before next() calls the listener's saveAnswer. The parent fragment must implement
 * QuestionFragmentListener, because next() and the photo branch cast getParentFragment() to it.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.commons.QuestionFragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <p>Screen for questions of type text, integer, real, choice, boolean, cumul and spinner lists (countries, breeds).</p>
 * <p>Use {@link fr.cyvarex.chiensetchats.ui.fragment.QuestionOrangeFragment#newInstance(int, String, String, String)}</p>
 * One instance is created per question
 * @see Fragment
 */

public class QuestionOrangeFragment extends Fragment implements Constants, View.OnClickListener {

    /**
     * Resolved in onActivityCreated from the section; stays null when an id argument is missing,
     * and the bitmap block checks for that case.
     */
    private Question mCurrentQuestion;
    private Section mCurrentSection;
    private EditText writtenAnswer;
    private Spinner spinnerAnswer;
    /**
     * Integer values of the checked cumul buttons; onClick adds and removes them and sums them
     * when the user moves on.
     */
    private ArrayList<Integer> answers;
    /**
     * The boolean pair is set only by loadBooleanQuestion; cumul is reassigned for each row in
     * loadCumulQuestion and ends up pointing at the last one.
     */
    private ToggleButton cumul, boolean_right, boolean_left;
    private Button next ;

    private int mIdCurrentQuestionnaire;
    /**
     * Value handed to saveAnswer: the typed text, a choice key, a JSON key as text, or a cumul
     * sum. It keeps its last value between clicks.
     */
    private String answerSelected;
    private Animal animal;
    /**
     * Picture for this question, owned by the fragment: loaded at most once per view and recycled
     * in onDestroyView.
     */
    private Bitmap mBitmap;
    private Button mUiButtonNextRight;

    private TextView mOptionalQuestion;

    private TextView mQuestion;

    private ImageView mUiImagePicture;

    /**
     * <p>Creates the {@link fr.cyvarex.chiensetchats.ui.fragment.QuestionOrangeFragment}</p>
     * <p>Fills its arguments bundle with the @params</p>
     * @param idQuestionnaire id of the questionnaire currently in use
     * @param idSection id of the current section
     * @param idQuestion id of the current question
     * @param animal name of the animal currently in use
     * @return the fragment with its arguments set
     */
    public static QuestionOrangeFragment newInstance(int idQuestionnaire, String idSection, String idQuestion, String animal) {
        // The questionnaire id goes into the bundle as a String and onActivityCreated parses it
        // back with Integer.parseInt, using "0" when it is absent.
        Bundle bundle = new Bundle();
        QuestionOrangeFragment fragment = new QuestionOrangeFragment();

        bundle.putString("idQuestionnaire", Integer.toString(idQuestionnaire));
        bundle.putString("idSection", idSection);
        bundle.putString("idQuestion", idQuestion);
        bundle.putString("animal", animal);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent is given, so the inflated root is not attached here and the fragment manager
        // adds it to the container itself.
        View view = inflater.inflate(R.layout.fragment_question_orange, null);

        mOptionalQuestion = (TextView) view.findViewById(R.id.optional_question);
        mQuestion = (TextView) view.findViewById(R.id.question_label);
        next = (Button) view.findViewById(R.id.next);
        insertPointLinear = (LinearLayout) view.findViewById(R.id.reponses_linear);
        mUiButtonNextRight = (Button) view.findViewById(R.id.next_right);
        mUiImagePicture = (ImageView) view.findViewById(R.id.image_picture);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        Bundle bundle = getArguments();
        // A "0" default for any id marks that argument as missing; the guard below then skips
        // loading, and the screen stays empty.
        mIdCurrentQuestionnaire = Integer.parseInt(bundle.getString("idQuestionnaire", "0"));
        String idSection = bundle.getString("idSection", "0");
        String idQuestion = bundle.getString("idQuestion", "0");
        animal = Animal.getByName(getActivity(), bundle.getString("animal", ""));

        if ((mIdCurrentQuestionnaire != 0) && !idSection.equals("0") && !idQuestion.equals("0")) {
            // The file name joins the questionnaire id to a fixed prefix, for example id 3 gives
            // "Questionnaire3.json".
            Questionnaire q = Utils.loadQuestionnaire(getActivity(), "Questionnaire"+mIdCurrentQuestionnaire+".json");
            mCurrentSection = Utils.getSectionFromQuestionnaire(q, idSection);
            mCurrentQuestion = Utils.getQuestionFromSection(mCurrentSection, idQuestion);

            mQuestion.setText(mCurrentQuestion.getLabel());
            // A fresh list on each onActivityCreated, so cumul values from an earlier view are not
            // carried over before chooseRightQuestion refills it from the saved answer.
            answers = new ArrayList<Integer>();

            // getRequired returns text, so the optional label shows only for the exact string
            // "false".
            if (mCurrentQuestion.getRequired().equals("false"))
                mOptionalQuestion.setVisibility(View.VISIBLE);

            chooseRightQuestion();
        }

        // Loads the picture only when none is held; onDestroyView nulls mBitmap after recycling
        // it, so a recreated view loads a fresh copy instead of a recycled one.
        if (mBitmap == null && mCurrentQuestion != null) {
            // The asset is looked up by the question id; when no picture exists the ImageView
            // stays hidden.
            mBitmap = Utils.loadImageFromAssets(getActivity(), mCurrentQuestion.getId());
            if (mBitmap != null) {
                mUiImagePicture.setImageBitmap(mBitmap);
                mUiImagePicture.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Recycling frees the pixel memory once the ImageView is gone; clearing the reference
        // stops a recycled bitmap from being drawn again.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        super.onDestroyView();
    }

    /**
     * Initialize the layout for every type of question
     * <p>Links the question to the layout matching its type</p>
     */
    protected void chooseRightQuestion(){
        // load the right layout
       if (mCurrentQuestion.getType().equalsIgnoreCase("cumul")) {
            // Type names are matched ignoring case. The saved cumul answer is turned back into a
            // list of ids, and each one is parsed to an int so that answers matches the buttons
            // that loadCumulQuestion re-checks. Integer.parseInt throws on any id that is not
            // numeric.
            Answer previous = Answer.getByQuestionIdAndAnimalId(getActivity(), mCurrentQuestion.getId(), animal.getId());
            if(previous != null) {
                ArrayList<String> savedIds = Utils.getSelectedAnswersAsArray(previous.getAnswer());
                for (int i = 0; i < savedIds.size(); i++) {
                    answers.add(Integer.parseInt(savedIds.get(i)));
                }
            }
            loadCumulQuestion();
        }
        else if (mCurrentQuestion.getType().equalsIgnoreCase("booleen"))
            loadBooleanQuestion();
        else if (mCurrentQuestion.getType().equalsIgnoreCase("Choix") || mCurrentQuestion.getType().equalsIgnoreCase("intervalle")) {
            // "Choix" and "intervalle" share one toggle-button layout; every type not matched here
            // builds no answer widget.
            loadChoixQuestion();
        } else if (mCurrentQuestion.getType().equalsIgnoreCase("texte"))
            loadTextQuestion(0);
        else if (mCurrentQuestion.getType().equalsIgnoreCase("entier"))
            loadTextQuestion(1);
        else if (mCurrentQuestion.getType().equalsIgnoreCase("reel"))
            loadTextQuestion(2);
        else if (mCurrentQuestion.getType().equalsIgnoreCase("Pays") || mCurrentQuestion.getType().equalsIgnoreCase("raceC")|| mCurrentQuestion.getType().equalsIgnoreCase("raceD")) {
            try {
                // A read failure is only printed, which leaves the screen without a spinner.
                loadJSONContentForSpinners();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes only the Up/home item, which goes back like the system Back key; any other item
        // returns false so other handlers can take it.
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                break;
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        // One switch serves the two next buttons, the boolean pair, the top and bottom choice
        // toggles and the cumul toggles; middle and grid choices have their own listeners.
        switch (v.getId()) {
            case R.id.next:
            case R.id.next_right:
                if (mCurrentQuestion.getType().equalsIgnoreCase("texte") || mCurrentQuestion.getType().equalsIgnoreCase("entier") || mCurrentQuestion.getType().equalsIgnoreCase("reel")) {
                    // An empty field skips validation and goes to the required check below; a
                    // non-empty one is checked against its type first.
                    if (!writtenAnswer.getText().toString().equals("")) {
                        answerSelected = writtenAnswer.getText().toString();
                        // Integers must be digits only, with no sign. Reals allow at most one ','
                        // or '.' separator and need a digit. Both are capped at 10000.
                        Pattern entiers = Pattern.compile("[0-9]*");
                        // Examples: "12", "12.", "12,5" and ",5" match; "1.2.3" and "-3" do not,
                        // so a minus typed on the signed decimal keyboard is refused with the
                        // number message.
                        Pattern reels = Pattern.compile("[0-9]+[,.]?[0-9]*|[,.][0-9]+");
                        if (mCurrentQuestion.getType().equalsIgnoreCase("entier")) {
                            if (entiers.matcher(answerSelected).matches()) {
                                // Parsing as a double keeps very long digit strings from throwing:
                                // "00123" gives 123 and passes, while "12000" is above 10000 and
                                // shows the too-big message.
                                if (Double.parseDouble(answerSelected) > 10000) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.number_too_big), Toast.LENGTH_SHORT).show();
                                } else
                                    next();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.number), Toast.LENGTH_SHORT).show();
                            }
                        } else if (mCurrentQuestion.getType().equalsIgnoreCase("reel")) {
                            if (reels.matcher(answerSelected).matches()) {
                                // The comma is swapped for a dot because Float.parseFloat only
                                // reads '.'; "3,5" becomes 3.5, ",5" becomes 0.5 and "5," becomes
                                // 5.0.
                                if (Float.parseFloat(answerSelected.replace(',', '.')) > 10000f) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.number_too_big), Toast.LENGTH_SHORT).show();
                                } else
                                    next();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.number), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            next();
                        }
                    } else {
                        // An empty optional answer is saved with whatever answerSelected already
                        // holds, which is null if nothing was chosen before.
                        if (mCurrentQuestion.getRequired().equalsIgnoreCase("false")) {
                            next();
                        } else
                            Toast.makeText(getActivity(), getResources().getString(R.string.mandatory), Toast.LENGTH_SHORT).show();
                    }
                } else if (mCurrentQuestion.getType().equalsIgnoreCase("cumul")) {
                    // The answer is the sum of the checked values, for example checked tags 2 and
                    // 4 give "6"; a lone "0" choice gives "0".
                    if (answers.size() >= 1) {
                        int sum = 0;
                        for (int i = 0; i < answers.size(); i++) {
                            sum += answers.get(i);
                        }
                        answerSelected = Integer.toString(sum);
                        next();
                    } else if (mCurrentQuestion.getRequired().equalsIgnoreCase("false")) {
                        next();
                    } else
                        Toast.makeText(getActivity(), getResources().getString(R.string.mandatory), Toast.LENGTH_SHORT).show();
                } else if (mCurrentQuestion.getType().equalsIgnoreCase("Pays") || mCurrentQuestion.getType().equalsIgnoreCase("intervalle") || mCurrentQuestion.getType().equalsIgnoreCase("raceD") || mCurrentQuestion.getType().equals("raceC")) {
                    // For country and breed lists the file name lets the chosen label be mapped
                    // back to its numeric key, which is what gets saved.
                    String fileName = null;
                    if (mCurrentQuestion.getType().equalsIgnoreCase("Pays"))
                        fileName = "Pays.json";
                    else if (mCurrentQuestion.getType().equalsIgnoreCase("raceD"))
                        fileName = "RaceD.json";
                    else if (mCurrentQuestion.getType().equalsIgnoreCase("raceC"))
                        fileName = "RaceC.json";
                    else
                        answerSelected = spinnerAnswer.getSelectedItem().toString();
                    // Linear scan over the same JSON map the spinner was filled from. When no
                    // entry has the shown label, answerSelected stays null and next() still runs.
                    if (answerSelected == null) {
                        // store the key of the selected label
                        Iterator<Map.Entry<Integer, String>> iterator = Utils.getContentFromJSON(getActivity(), fileName).entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, String> entry = iterator.next();
                            if (entry.getValue().equals(spinnerAnswer.getSelectedItem().toString())) {
                                answerSelected = entry.getKey().toString();
                                break;
                            }
                        }
                    }
                    next();
                }
                else if(mCurrentQuestion.getType().equalsIgnoreCase("photo") || mCurrentQuestion.getPresentation().equalsIgnoreCase("photo")){
                    // Photo questions save nothing here and ask the parent to advance directly.
                    QuestionFragmentListener listener = ((QuestionFragmentListener)getParentFragment());
                    listener.showNextQuestion();
                }
                break;

            case R.id.button_boolean_left:
                // The clicked ToggleButton has already toggled itself; clearing the other one
                // leaves only the clicked side checked. The tag holds the choice key, and next()
                // runs 100 ms later from the view's message queue.
                boolean_right.setChecked(false);
                answerSelected = (String) v.getTag();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                }, 100);

                break;

            case R.id.button_boolean_right:
                boolean_left.setChecked(false);
                answerSelected = (String) v.getTag();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                }, 100);
                break;

            case R.id.togglebutton_choix_top:
            case R.id.togglebutton_choix_bottom:
                answerSelected = (String) v.getTag();
                // updateToggleButtons checks only the clicked button. This also re-checks it if
                // the click had just toggled an already checked button off.
                updateToggleButtons((ToggleButton) v);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                }, 100);

                break;

            case R.id.togglebutton_cumul_orange:
                // The checked state read here is the state after the click, so true means the user
                // has just selected this value.
                if (((ToggleButton)v).isChecked()) {
                    // Two levels up from the button is expected to be the container of all cumul
                    // rows; each child is cast to ViewGroup and scanned for ToggleButtons.
                    View parent = (View)v.getParent().getParent();
                    if (v.getTag().equals("0")) {
                        // "0" excludes every other choice
                        answers.clear();
                        answers.add(0);
                        // isNo turns true when the "0" button is reached, so only the buttons
                        // after it in layout order are unchecked.
                        boolean isNo = false;
                        for (int i=0; i<((ViewGroup)parent).getChildCount(); i++) {
                            ViewGroup row = (ViewGroup)((ViewGroup) parent).getChildAt(i);
                            for (int j=0; j<row.getChildCount(); j++) {
                                try {
                                    if (row.getChildAt(j) instanceof ToggleButton) {
                                        ToggleButton t = (ToggleButton) row.getChildAt(j);
                                        if (t.getTag().equals("0")) {
                                            t.setChecked(true);
                                            isNo = true;
                                        }
                                        else if (isNo && !t.getTag().equals("0")) {
                                            t.setChecked(false);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Example: answers is [0] and the user taps "4", which gives [0, 4]; the
                        // size and the 0 entry trigger the loop, which unchecks the "0" button and
                        // leaves [4].
                        answers.add(Integer.parseInt((String)v.getTag()));
                        if (answers.size() > 1 && answers.contains(0)) {
                            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                                ViewGroup row = (ViewGroup) ((ViewGroup) parent).getChildAt(i);
                                for (int j = 0; j < row.getChildCount(); j++) {
                                    try {
                                        if (row.getChildAt(j) instanceof ToggleButton) {
                                            ToggleButton t = (ToggleButton) row.getChildAt(j);
                                            if (t.getTag().equals("0")) {
                                                t.setChecked(false);
                                                // Integer.valueOf forces remove(Object), which
                                                // removes the value 0; remove(0) would remove the
                                                // first element by index.
                                                answers.remove(Integer.valueOf(0));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                else if (!((ToggleButton)v).isChecked() && answers.contains(Integer.parseInt((String)v.getTag()))){
                    if (answers.size()>1){
                        int tagValue = Integer.parseInt((String)v.getTag());
                        // Boxing the tag removes by value rather than by position; for example [2,
                        // 8] minus 8 gives [2]. When only one value is left, the list is replaced
                        // with an empty one.
                        answers.remove(new Integer(tagValue));
                    }
                    else
                        answers = new ArrayList<Integer>();

                }
                break;
            default:
                break;
        }
    }

    private void updateToggleButtons(ToggleButton selectedButton) {
        // Works on a copy of the list; View.equals is identity, so exactly the given instance ends
        // up checked and every other registered button unchecked.
        ArrayList<ToggleButton> toggleButtons = new ArrayList<ToggleButton>(mChoiceButtons);
        for (ToggleButton toggleButton : toggleButtons) {
            toggleButton.setChecked(selectedButton.equals(toggleButton));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //We close the keyboard
        if (writtenAnswer != null) {
            // Only text questions create writtenAnswer, so the keyboard is hidden only when one
            // could be showing.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(writtenAnswer.getWindowToken(), 0);
        }
    }

    /**
     * Saves the answer through the parent fragment's listener
     *
     * @see fr.cyvarex.chiensetchats.commons.QuestionFragmentListener
     */
    protected void next() {
        // getParentFragment() must implement QuestionFragmentListener, otherwise this cast throws
        // ClassCastException.
        QuestionFragmentListener listener = ((QuestionFragmentListener)getParentFragment());
        listener.saveAnswer(mIdCurrentQuestionnaire, mCurrentSection, mCurrentQuestion, answerSelected, animal);
    }

    /**
     * Load the answer for the question of type "Choix" and "intervalle".
     * <p>Completely depend on the number of choices in the value</p>
     */
    protected void loadChoixQuestion() {
        // Section "S1_D2" gets a two-column grid; every other section gets a vertical top, middle
        // and bottom list. In both layouts the previous answer is matched by choice key to find
        // the button to re-check.
        Answer selected = Answer.getByQuestionIdAndAnimalId(getActivity(), mCurrentQuestion.getId(), animal.getId());
        ToggleButton selectedButton = null;

        // Choices save on tap, so the shared next button is hidden.
        next.setVisibility(View.GONE);

        if (mCurrentSection.getId().equalsIgnoreCase("S1_D2")) {
            TableLayout.LayoutParams rowChoicesParams = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.LayoutParams tableChoicesParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // 10 dp turned into pixels, for example 20 px at density 2.0: each button then gets a
            // 20 px bottom margin and 10 px on its inner side, which makes a 20 px gap between the
            // pair.
            int marginPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            TableLayout uiTableChoices = new TableLayout(getActivity());


            insertPointLinear.addView(uiTableChoices, tableChoicesParams);

            // two choices per row
            ArrayList<String> choiceIds = new ArrayList<String>(mCurrentQuestion.getChoices().keySet());
            TableRow uiRowChoices = null;
            for (int i = 0; i < choiceIds.size(); i++) {
                String choiceId = choiceIds.get(i);
                // A row is added to the table when the next pair starts or at the last index. With
                // 3 choices: row R0 gets choices 0 and 1, is added at i=2, then R1 is added at
                // once because i is last and receives choice 2 right after.
                if (i % 2 == 0) {
                    if (uiRowChoices != null) {
                        uiTableChoices.addView(uiRowChoices, rowChoicesParams);
                    }

                    uiRowChoices = new TableRow(getActivity());
                }

                if (i == choiceIds.size()-1) {
                    uiTableChoices.addView(uiRowChoices, rowChoicesParams);
                }

                ToggleButton uiButtonChoice = (ToggleButton) getLayoutInflater(null)
                        .inflate(R.layout.item_choix_orange_middle, uiRowChoices, false);

                uiButtonChoice.setTextOff(mCurrentQuestion.getChoices().get(choiceId));
                uiButtonChoice.setTextOn(mCurrentQuestion.getChoices().get(choiceId));
                uiButtonChoice.setText(mCurrentQuestion.getChoices().get(choiceId));
                uiButtonChoice.setBackgroundResource(R.drawable.button_choix_orange_rounded);
                uiButtonChoice.setGravity(Gravity.CENTER);
                // Ids are the loop index; these buttons use their own listener, so their clicks
                // never reach the fragment's onClick switch.
                uiButtonChoice.setId(i);
                uiButtonChoice.setTag(choiceId);

                if (selected != null && selected.getAnswer().equals(choiceId)) {
                    selectedButton = uiButtonChoice;
                }

                uiButtonChoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerSelected = (String) v.getTag();
                        updateToggleButtons((ToggleButton)v);

                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                next();
                            }
                        }, 100);
                    }
                });
                mChoiceButtons.add(uiButtonChoice);

                TableRow.LayoutParams choiceParams = new TableRow.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                choiceParams.bottomMargin = marginPx;

                // Even indexes sit in the left column and odd ones in the right, so the half
                // margins meet in the middle of each row.
                if (i % 2 == 0) {
                    choiceParams.rightMargin = marginPx / 2;
                } else {
                    choiceParams.leftMargin = marginPx / 2;
                }

                // A zero width with weight 1 splits the row width equally between the buttons in
                // it.
                choiceParams.weight = 1;

                uiRowChoices.addView(uiButtonChoice, choiceParams);
            }
        }
        else {
            Iterator iterator = mCurrentQuestion.getChoices().keySet().iterator();

            View v = getLayoutInflater(null).inflate(R.layout.item_choix_orange_top, null);
            final ToggleButton topButton = (ToggleButton)v.findViewById(R.id.togglebutton_choix_top);

            // The top and bottom buttons each take one key, so this layout needs at least two
            // choices. With fewer, iterator.next() throws NoSuchElementException.
            String topId = (String)iterator.next();
            topButton.setText(mCurrentQuestion.getChoices().get(topId));
            topButton.setTextOn(mCurrentQuestion.getChoices().get(topId));
            topButton.setTextOff(mCurrentQuestion.getChoices().get(topId));
            topButton.setTag(topId);
            if (selected != null && selected.getAnswer().equals(topId)) {
                selectedButton = topButton;
            }
            // Top and bottom buttons go through onClick by their layout ids, while middle buttons
            // use an inline listener that does the same steps.
            topButton.setOnClickListener(this);
            mChoiceButtons.add(topButton);

            insertPointLinear.addView(v, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Middle buttons take every key between the first and the last. With 4 choices, j runs
            // 1 and 2, so the views sit at index 0 (top), 1 and 2 (middle) and 3 (bottom).
            if (mCurrentQuestion.getChoices().size() > 2) {
                for (int j = 1 ; j < mCurrentQuestion.getChoices().size() - 1; j++) {
                    View middleView = getLayoutInflater(null).inflate(R.layout.item_choix_orange_middle, null);
                    ToggleButton middleButton = (ToggleButton)middleView.findViewById(R.id.togglebutton_choix_middle);

                    String middleId = (String)iterator.next();
                    middleButton.setId(j);
                    middleButton.setText(mCurrentQuestion.getChoices().get(middleId));
                    middleButton.setTextOn(mCurrentQuestion.getChoices().get(middleId));
                    middleButton.setTextOff(mCurrentQuestion.getChoices().get(middleId));
                    middleButton.setTag(middleId);
                    middleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            answerSelected = (String) v.getTag();
                            updateToggleButtons((ToggleButton)v);

                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    next();
                                }
                            }, 100);
                        }
                    });
                    mChoiceButtons.add(middleButton);

                    insertPointLinear.addView(middleView, j, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    if (selected != null && selected.getAnswer().equals(middleId)) {
                        selectedButton = middleButton;
                    }
                }
            }

            View bottomView = getLayoutInflater(null).inflate(R.layout.item_choix_orange_bottom, null);
            ToggleButton bottomButton = (ToggleButton)bottomView.findViewById(R.id.togglebutton_choix_bottom);
            String bottomId = (String)iterator.next();

            bottomButton.setText(mCurrentQuestion.getChoices().get(bottomId));
            bottomButton.setTextOn(mCurrentQuestion.getChoices().get(bottomId));
            bottomButton.setTextOff(mCurrentQuestion.getChoices().get(bottomId));
            bottomButton.setTag(bottomId);
            if (selected != null && selected.getAnswer().equals(bottomId)) {
                selectedButton = bottomButton;
            }
            bottomButton.setOnClickListener(this);
            mChoiceButtons.add(bottomButton);

            // The bottom view goes to index size-1, just after the last middle view.
            insertPointLinear.addView(bottomView, mCurrentQuestion.getChoices().size()-1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (selectedButton != null) {
            final ToggleButton finalSelectedButton = selectedButton;
            // The restored choice is checked 100 ms later, posted to the button itself.
            selectedButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalSelectedButton.setChecked(true);
                }
            }, 100);
        }

    }

    /**
     * Load the answer for the question of type "booleen".
     * <p>Have only two choices.</p>
     */
    protected void loadBooleanQuestion() {
        // Assumes at least two choice keys: the first goes to the left button and the second to
        // the right; with fewer, iterator.next() throws NoSuchElementException.
        next.setVisibility(View.GONE);
        Answer selected = Answer.getByQuestionIdAndAnimalId(getActivity(), mCurrentQuestion.getId(), animal.getId());
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        Iterator iterator = mCurrentQuestion.getChoices().keySet().iterator();
        View v = getLayoutInflater(null).inflate(R.layout.item_boolean_orange, null);

        boolean_left = (ToggleButton) v.findViewById(R.id.button_boolean_left);
        String leftKey = (String) iterator.next();
        boolean_left.setText(mCurrentQuestion.getChoices().get(leftKey));
        boolean_left.setTextOn(mCurrentQuestion.getChoices().get(leftKey));
        boolean_left.setTextOff(mCurrentQuestion.getChoices().get(leftKey));
        boolean_left.setTag(leftKey);
        boolean_left.setOnClickListener(this);
        boolean_right = (ToggleButton) v.findViewById(R.id.button_boolean_right);
        String rightKey = (String) iterator.next();

        boolean_right.setText(mCurrentQuestion.getChoices().get(rightKey));
        boolean_right.setTextOn(mCurrentQuestion.getChoices().get(rightKey));
        boolean_right.setTextOff(mCurrentQuestion.getChoices().get(rightKey));
        boolean_right.setTag(rightKey);

        // Restoring: a saved answer equal to the left key checks the left button, and any other
        // saved value checks the right one.
        if (selected != null) {
            if (selected.getAnswer().equals(boolean_left.getTag())) {
                boolean_left.setChecked(true);
            } else {
                boolean_right.setChecked(true);
            }
        }

        boolean_right.setOnClickListener(this);

        insertPointLinear.addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Load the answer for the question of type "Pays", "raceC" and "raceD".
     * <p>The spinner content is read from the matching JSON file</p>
     * @throws java.io.IOException Exceptions for the parsing
     *  @see fr.cyvarex.chiensetchats.commons.Utils
     */
    protected void loadJSONContentForSpinners() throws IOException {

        // Spinner answers are saved as numeric keys, so Integer.parseInt throws on any other saved
        // text. intAnswer stays 0 when nothing is saved, and the lookup below then finds a label
        // only if 0 is a key in the file.
        Answer selected = Answer.getByQuestionIdAndAnimalId(getActivity(), mCurrentQuestion.getId(), animal.getId());
        int intAnswer = 0;
        if (selected!=null)
            intAnswer = Integer.parseInt(selected.getAnswer());

        // The shared next button stays visible here and routes to onClick, which maps the label
        // back to its key.
        next.setOnClickListener(this);

        View v = getLayoutInflater(null).inflate(R.layout.item_spinner_orange, null);

        ArrayList<String> content = new ArrayList<String>();
        spinnerAnswer = (Spinner) v.findViewById(R.id.countries);

        String fileName = null;
        if (mCurrentQuestion.getType().equalsIgnoreCase("Pays")) {
            fileName = "Pays.json";
            content = Utils.getSpinnerContent(getActivity(), fileName);
        } else if (mCurrentQuestion.getType().equalsIgnoreCase("raceC")) {
            fileName = "RaceC.json";
            content = Utils.getSpinnerContent(getActivity(), fileName);
            // Breed lists start with the "don't know" entry, which becomes the first item shown;
            // it shifts every JSON label down one place, so the saved answer is matched by label,
            // not by position.
            content.add(0, getString(R.string.dontKnow));
        } else if (mCurrentQuestion.getType().equalsIgnoreCase("raceD")){
            fileName = "RaceD.json";
            content = Utils.getSpinnerContent(getActivity(), fileName);
            content.add(0, getString(R.string.dontKnow));
        }
        LinkedHashMap<Integer, String> values = Utils.getContentFromJSON(getActivity(), fileName);
        String strAnswer = values.get(intAnswer);

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.content_spinner_orange, content);
        spinnerAnswer.setAdapter(adapter);
        if (strAnswer != null) {
            // indexOf returns -1 when the saved label is missing from the list, and the spinner
            // then keeps its first item.
            int answerIndex = content.indexOf(strAnswer);

            if (answerIndex >= 0) {
                spinnerAnswer.setSelection(answerIndex);
            }
        }
        // The listener copies the chosen label into writtenAnswer, or clears it, only when that
        // field exists.
        spinnerAnswer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (writtenAnswer != null) {
                    writtenAnswer.setText((String) parent.getSelectedItem());
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                if (writtenAnswer != null) {
                    writtenAnswer.setText("");
                }
            }
        });

        insertPointLinear.addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Load the answer for the question of type "texte", "reel" and "entier".
     * <p>The answer is a written answer.</p>
     * @param type 0 for text (length limited), 1 for integer, otherwise real number
     */
    protected void loadTextQuestion(int type) {
        Answer selected = Answer.getByQuestionIdAndAnimalId(getActivity(), mCurrentQuestion.getId(), animal.getId());

        // Text answers use the right-hand next button, which goes through onClick and its
        // validation.
        next.setVisibility(View.GONE);
        mUiButtonNextRight.setOnClickListener(this);
        mUiButtonNextRight.setVisibility(View.VISIBLE);

        View v = getLayoutInflater(null).inflate(R.layout.item_text_orange, null);
        writtenAnswer = (EditText) v.findViewById(R.id.myAnswer);

        if (selected != null) {
            // A saved answer fills the field; otherwise the question default is only a hint,
            // unless it is the literal text "null". A hint is not submitted, so an untouched field
            // counts as empty.
            writtenAnswer.setText(selected.getAnswer());
        } else if (!mCurrentQuestion.getDefault().equals("null")) {
            writtenAnswer.setHint(mCurrentQuestion.getDefault());
        }

        // Type 1 allows digits only; type 0 replaces any existing input filters with a length cap
        // taken from the question; any other value allows a decimal point and a sign.
        if (type == 1) {
            writtenAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (type == 0) {
            int maxLength = mCurrentQuestion.getMaxLength();

            InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
            writtenAnswer.setFilters(filters);
        } else {
            writtenAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        insertPointLinear.addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Load the answer for the question of type "cumul".
     * <p>The result is the sum of the values of the selected answers</p>
     */
    protected void loadCumulQuestion() {
        final ArrayList<ToggleButton> selectedButtons = new ArrayList<ToggleButton>();

        Answer savedAnswer = Answer.getByQuestionIdAndAnimalId(getActivity(), mCurrentQuestion.getId(), animal.getId());
        // The saved answer is split into ids so that each button whose key is among them can be
        // re-checked.
        ArrayList<String> selectedIds = new ArrayList<String>();

        if (savedAnswer != null) {
            selectedIds = Utils.getSelectedAnswersAsArray(savedAnswer.getAnswer());
        }

        next.setOnClickListener(this);

        Iterator iterator = mCurrentQuestion.getChoices().keySet().iterator();

        int i = 0;
        while (iterator.hasNext()) {
            View v = getLayoutInflater(null).inflate(R.layout.item_cumul_orange, null);

            cumul = (ToggleButton) v.findViewById(R.id.togglebutton_cumul_orange);

            String id = (String) iterator.next();
            cumul.setText(mCurrentQuestion.getChoices().get(id));
            cumul.setTextOn(mCurrentQuestion.getChoices().get(id));
            cumul.setTextOff(mCurrentQuestion.getChoices().get(id));
            cumul.setTag(id);

            if (savedAnswer != null) {
                // A saved "0" re-checks the first button in key order whatever its key is;
                // otherwise keys are compared to the saved ids ignoring case.
                if (savedAnswer.getAnswer().equals("0") && i == 0) {
                    selectedButtons.add(cumul);
                }
                else {
                    for (int j = 0; j < selectedIds.size(); j++) {
                        if (id.equalsIgnoreCase(selectedIds.get(j))) {
                            selectedButtons.add(cumul);
                            break;
                        }
                    }
                }
            }
            cumul.setOnClickListener(this);
            // Inserting at index i keeps the buttons in the order of the choice keys, ahead of any
            // views already in the container.
            insertPointLinear.addView(v, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            i++;
        }

        // getView() is set because onCreateView has already returned; the saved buttons are
        // checked 100 ms later, all in one posted task.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ToggleButton button : selectedButtons) {
                    button.setChecked(true);
                }
            }
        }, 100);
    }


    /**
     * Container that every loader adds its answer views to; it is bound in onCreateView.
     */
    private ViewGroup insertPointLinear;
    /**
     * Every choice toggle created by loadChoixQuestion; updateToggleButtons reads it to keep a
     * single button checked.
     */
    private ArrayList<ToggleButton> mChoiceButtons = new ArrayList<ToggleButton>();

}
