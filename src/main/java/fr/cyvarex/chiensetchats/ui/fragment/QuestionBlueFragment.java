/*
 * Shows one questionnaire question in a single fragment, built from the questionnaire JSON named
 * by the numeric id in its arguments, and turns the user's input into an answer string.
 * onActivityCreated finds the section and question, then chooseRightQuestion sends each question
 * type to a loader that adds choice toggles, yes/no toggles, a text field or a photo button under
 * insertPointLinear. Clicks in onClick and in the loaders' listeners set answerSelected, or the
 * cumul list answers, and next() passes the result to the parent fragment, which must implement
 * QuestionFragmentListener. nextScreen stores an answer and opens the following question or the
 * question list through the activity, which must implement FragmentListener. The view must be
 * inflated in onCreateView before onActivityCreated runs, because the loaders write into the views
 * found there.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.QuestionFragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class QuestionBlueFragment extends Fragment implements Constants, View.OnClickListener {
    /**
     * Numeric questionnaire id, parsed from the arguments and used to build the asset name
     * "Questionnaire<id>.json", e.g. 3 gives "Questionnaire3.json".
     */
    private int mIdCurrentQuestionnaire;

    private Question mCurrentQuestion;
    private Section mCurrentSection;

    /**
     * Container that every loader fills with the answer widgets; the search watcher empties it
     * before each rebuild.
     */
    private ViewGroup insertPointLinear;

    private ToggleButton boolean_left;
    private ToggleButton boolean_right;

    private Spinner spinnerAnswer;

    private EditText writtenAnswer;
    /**
     * Last text typed in the search field; loadChoixQuestion treats null as an empty filter, which
     * keeps every choice.
     */
    private CharSequence mSearchText;

    private EditText mUiTextSearch;
    private Button mUiButtonNextRight;
    private Button next;
    private ImageView mUiImagePicture;

    /**
     * The answer string handed to saveAnswer and storeAnswers; it stays null until a click or a
     * validated entry sets it.
     */
    private String answerSelected;
    private int positionQuestion;

    private boolean isLastQuestion = false;

    private AsyncTask mLoadTask;
    private TextView mQuestion, mOptionalQuestion;
    private Bitmap mBitmap;
    private ToggleButton cumul;
    /**
     * Integer tags of the cumul toggles that are checked; on submit they are summed into
     * answerSelected.
     */
    private ArrayList<Integer> answers;
    /**
     * Toggles built by loadChoixQuestion; updateToggleButtons uses them so that only one stays
     * checked at a time.
     */
    private ArrayList<ToggleButton> mChoiceButtons = new ArrayList<ToggleButton>();

    /**
     * Ids are passed as strings; onActivityCreated turns the questionnaire id into an int, so it
     * must be numeric.
     */
    public static QuestionBlueFragment newInstance(String idQuestionnaire, String idSection, String idQuestion) {
        Bundle bundle = new Bundle();
        QuestionBlueFragment fragment = new QuestionBlueFragment();
        bundle.putString("idQuestionnaire", idQuestionnaire);
        bundle.putString("idSection", idSection);
        bundle.putString("idQuestion", idQuestion);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without a parent, so the layout parameters from the root of the
        // layout file are not applied.
        View v = inflater.inflate(R.layout.fragment_question_blue, null);

        mUiTextSearch = (EditText) v.findViewById(R.id.text_search);
        mOptionalQuestion = (TextView) v.findViewById(R.id.optional_question);
        mQuestion = (TextView) v.findViewById(R.id.question_label);
        next = (Button) v.findViewById(R.id.next);
        mUiButtonNextRight = (Button) v.findViewById(R.id.next_right);
        insertPointLinear = (LinearLayout) v.findViewById(R.id.reponses_linear);
        mUiImagePicture = (ImageView) v.findViewById(R.id.image_picture);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        Bundle bundle = getArguments();
        // A missing key gives "0", which skips the loading below; a value that is not a number
        // makes parseInt throw NumberFormatException.
        mIdCurrentQuestionnaire = Integer.parseInt(bundle.getString("idQuestionnaire", "0"));
        String idSection = bundle.getString("idSection", "0");
        String idQuestion = bundle.getString("idQuestion", "0");

        // Nothing is loaded unless all three ids are given, so mCurrentQuestion stays null and the
        // later blocks check for null.
        if (mIdCurrentQuestionnaire != 0 && !idSection.equals("0") && !idQuestion.equals("0")) {
            Questionnaire q = Utils.loadQuestionnaire(getActivity(), "Questionnaire" + mIdCurrentQuestionnaire + ".json");
            mCurrentSection = Utils.getSectionFromQuestionnaire(q, idSection);
            mCurrentQuestion = Utils.getQuestionFromSection(mCurrentSection, idQuestion);
            mQuestion.setText(mCurrentQuestion.getLabel());
            // answers must exist before chooseRightQuestion, because the cumul branch restores
            // saved ids into it.
            answers = new ArrayList<Integer>();

            // Compares with the exact string "false", so a value such as "False" does not show the
            // optional label.
            if (mCurrentQuestion.getRequired().equals("false")) {
                mOptionalQuestion.setVisibility(View.VISIBLE);
            }

            chooseRightQuestion();
        }

        // Only country and breed questions get a search listener; each keystroke rebuilds the
        // choice list with the new filter.
        if (mCurrentQuestion != null && (mCurrentQuestion.getType().equalsIgnoreCase("Pays") || mCurrentQuestion.getType().equalsIgnoreCase("raceC") || mCurrentQuestion.getType().equalsIgnoreCase("raceD"))) {
            mUiTextSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mSearchText = s;
                    // Old rows and their buttons are dropped first, so loadChoixQuestion does not
                    // append a second set and updateToggleButtons never touches buttons that are
                    // no longer shown.
                    insertPointLinear.removeAllViews();
                    mChoiceButtons.clear();
                    loadChoixQuestion();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }

        // The picture, if the assets hold one under the question id, is loaded only while mBitmap
        // is null; onDestroyView recycles it and resets it to null, so a new view loads it again.
        if (mBitmap == null && mCurrentQuestion != null) {
            mBitmap = Utils.loadImageFromAssets(getActivity(), mCurrentQuestion.getId());
            if (mBitmap != null) {
                mUiImagePicture.setImageBitmap(mBitmap);
                mUiImagePicture.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The bitmap is recycled when the view goes away to free its pixel memory, and the field
        // is cleared so the recycled bitmap is never drawn again.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroyView();
    }

    /**
     * Gives radio-button behaviour: the clicked toggle is checked and every other toggle in the
     * snapshot of mChoiceButtons is unchecked.
     */
    private void updateToggleButtons(ToggleButton selectedButton) {
        ArrayList<ToggleButton> toggleButtons = new ArrayList<ToggleButton>(mChoiceButtons);
        for (ToggleButton toggleButton : toggleButtons) {
            toggleButton.setChecked(selectedButton.equals(toggleButton));
        }
    }

    /**
     * Types are matched ignoring case; a type that matches no branch adds no answer widgets.
     */
    protected void chooseRightQuestion() {
        if (mCurrentQuestion.getType().equalsIgnoreCase("cumul")) {
            Answer answer = Answer.getByQuestionId(getActivity(), mCurrentQuestion.getId());
            if (answer != null) {
                // The saved cumul answer is split into ids that parseInt must be able to read, so
                // a non-numeric id throws here.
                ArrayList<String> savedIds = Utils.getSelectedAnswersAsArray(answer.getAnswer());
                for (int i = 0; i < savedIds.size(); i++) {
                    answers.add(Integer.parseInt(savedIds.get(i)));
                }
            }

            loadCumulQuestion();

        } else if (mCurrentQuestion.getType().equalsIgnoreCase("booleen")) {
            // A "booleen" question whose presentation is "photo" is shown as a photo question, not
            // as two toggles.
            if (mCurrentQuestion.getPresentation().equalsIgnoreCase("photo")) {
                loadPhotoQuestion();
            } else {
                loadBooleanQuestion();
            }
        } else if (mCurrentQuestion.getType().equalsIgnoreCase("Choix") || mCurrentQuestion.getType().equalsIgnoreCase("intervalle")) {
            loadChoixQuestion();

        } else if (mCurrentQuestion.getType().equalsIgnoreCase("texte")) {
            loadTextQuestion(0);
        } else if (mCurrentQuestion.getType().equalsIgnoreCase("entier")) {
            loadTextQuestion(1);
        } else if (mCurrentQuestion.getType().equalsIgnoreCase("Pays")) {
            loadChoixQuestion();

        } else if (mCurrentQuestion.getType().equalsIgnoreCase("reel")) {
            loadTextQuestion(2);

        } else if (mCurrentQuestion.getType().equalsIgnoreCase("raceC") || mCurrentQuestion.getType().equalsIgnoreCase("raceD")) {
            // Only breed questions make the search field visible here; the country branch above
            // reuses the choice list as it stands.
            mUiTextSearch.setVisibility(View.VISIBLE);
            loadChoixQuestion();

        } else if (mCurrentQuestion.getType().equalsIgnoreCase("photo")) {
            loadPhotoQuestion();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled;
    }

    protected void takePicture() {
        // Which option was picked is found by comparing the selected label with the same string
        // resources, not by its index.
        final CharSequence[] options = {getResources().getString(R.string.takePicture), getResources().getString(R.string.pickPicture)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.modif_picture_label));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.takePicture))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app is asked to write its picture to temp.jpg at the root of
                    // external storage.
                    File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    // Both requests are started from the parent fragment, so the result goes to
                    // the parent's onActivityResult with request code 1 for the camera or 2 for
                    // the gallery.
                    getParentFragment().startActivityForResult(intent, 1);
                } else if (options[item].equals(getResources().getString(R.string.pickPicture))) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    getParentFragment().startActivityForResult(intent, 2);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Passes the current answerSelected, which may still be null, to the parent fragment; the cast
     * throws if the parent does not implement QuestionFragmentListener.
     */
    protected void next() {
        ((QuestionFragmentListener) getParentFragment()).saveAnswer(mIdCurrentQuestionnaire, mCurrentSection, mCurrentQuestion, answerSelected, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_right:
            case R.id.next:
                // Texte Simple, Réel ou Entier
                if (mCurrentQuestion.getType().equalsIgnoreCase("texte") || mCurrentQuestion.getType().equalsIgnoreCase("entier") || mCurrentQuestion.getType().equalsIgnoreCase("reel")) {

                    // An empty entry never reaches the number checks; it moves on only when the
                    // question is optional.
                    if (!writtenAnswer.getText().toString().equals("")) {
                        answerSelected = writtenAnswer.getText().toString();

                        // entier accepts digits only, e.g. "250". reel allows at most one ',' or
                        // '.' and needs a digit, e.g. "3,5" or "12.".
                        final Pattern entier = Pattern.compile("[0-9]*");
                        // Both patterns use matches(), so the whole text must fit; with no sign in
                        // the patterns, "-2" is refused with the number message even though reel
                        // fields accept a minus key.
                        final Pattern reel = Pattern.compile("[0-9]+[,.]?[0-9]*|[,.][0-9]+");

                        if (mCurrentQuestion.getType().equalsIgnoreCase("entier")) {
                            if (entier.matcher(answerSelected).matches()) {
                                // The value is capped at 10000: "10000" moves on, "10001" shows
                                // the too-big message.
                                if (Double.parseDouble(answerSelected) <= 10000) {
                                    next();
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.number_too_big), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.number), Toast.LENGTH_SHORT).show();
                            }
                        } else if (mCurrentQuestion.getType().equalsIgnoreCase("reel")) {
                            if (reel.matcher(answerSelected).matches()) {
                                // A comma is replaced with a dot before parsing, so "3,5" is read
                                // as 3.5 and passes the cap.
                                if (Float.parseFloat(answerSelected.replace(',', '.')) <= 10000.0F) {
                                    next();
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.number_too_big), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.number), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            next();
                        }


                    } else {
                        if (mCurrentQuestion.getRequired().equalsIgnoreCase("false")) {
                            next();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.mandatory), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Cumul
                else if (mCurrentQuestion.getType().equalsIgnoreCase("cumul")) {
                    // The answer is the sum of the checked tags: with tags 2 and 8 checked,
                    // answerSelected becomes "10".
                    if (answers.size() >= 1) {
                        int sum = 0;

                        for (int i = 0; i < answers.size(); i++) {
                            sum += answers.get(i);
                        }
                        answerSelected = Integer.toString(sum);

                        next();

                    } else if (mCurrentQuestion.getRequired().equalsIgnoreCase("false")) {
                        next();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.mandatory), Toast.LENGTH_SHORT).show();
                    }
                    // Spinner (Countries ou Races ou Autres réelles)
                } else if (mCurrentQuestion.getType().equalsIgnoreCase("Pays") || mCurrentQuestion.getType().equalsIgnoreCase("intervalle") || mCurrentQuestion.getType().equalsIgnoreCase("raceD") || mCurrentQuestion.getType().equals("raceC")) {

                    // Country and breed answers are stored as the id that the named JSON file
                    // gives for the label; other spinner answers use the label text itself.
                    String fileName = null;

                    if (mCurrentQuestion.getType().equalsIgnoreCase("Pays")) { // Cas : CountriesFragment
                        fileName = "Pays.json";
                    } else if (mCurrentQuestion.getType().equalsIgnoreCase("raceD")) { // Cas du JSON racesDogs
                        fileName = "RaceD.json";
                    } else if (mCurrentQuestion.getType().equalsIgnoreCase("raceC")) { // Cas du JSON racesCats
                        fileName = "RaceC.json";
                    } else {
                        answerSelected = spinnerAnswer.getSelectedItem().toString();
                    }

                    // A choice toggle has usually set answerSelected to its key already; only when
                    // nothing was picked is the spinner's label looked up in the label-to-id map,
                    // and a label the map lacks gives "0".
                    if (answerSelected == null) {
                        String value = spinnerAnswer.getSelectedItem().toString();
                        LinkedHashMap<String, Integer> values = Utils.getInvertedContentFromJSON(getActivity(), fileName);

                        if (values.containsKey(value)) {
                            answerSelected = String.valueOf(values.get(value));
                        } else {
                            answerSelected = "0";
                        }
                    }
                    next();

                } else if (mCurrentQuestion.getType().equalsIgnoreCase("photo") || mCurrentQuestion.getPresentation().equalsIgnoreCase("photo")) {
                    ((QuestionFragmentListener) getParentFragment()).showNextQuestion();
                }
                break;
            case R.id.button_boolean_left:
                ((ToggleButton) v).setChecked(true);
                boolean_right.setChecked(false);
                answerSelected = (String) v.getTag();

                // next() is posted to run 100 ms later on the view's queue rather than inside the
                // click handler.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                }, 100L);
                break;

            case R.id.button_boolean_right:
                ((ToggleButton) v).setChecked(true);
                boolean_left.setChecked(false);
                answerSelected = (String) v.getTag();

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                }, 100L);

                break;
            case R.id.takePicture:
                takePicture();
                break;

            case R.id.togglebutton_cumul_blue:

                if (((ToggleButton) v).isChecked()) {
                    // The grandparent of the toggle is taken as the container of all cumul rows,
                    // so each of its children is walked as a row.
                    View parent = (View) v.getParent().getParent();

                    // Tag "0" is exclusive: the list becomes just [0], every "0" toggle is checked
                    // and, once the first "0" toggle has been met in traversal order, every later
                    // toggle with another tag is unchecked.
                    if (v.getTag().equals("0")) {
                        answers.clear();

                        answers.add(0);
                        boolean isNo = false;

                        for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {

                            ViewGroup row = (ViewGroup) (((ViewGroup) parent).getChildAt(i));

                            for (int j = 0; j < row.getChildCount(); j++) {
                                // An exception while reading one child is printed and the walk
                                // goes on with the next child.
                                try {
                                    if (row.getChildAt(j) instanceof ToggleButton) {
                                        ToggleButton t = (ToggleButton) row.getChildAt(j);

                                        if (t.getTag().equals("0")) {
                                            t.setChecked(true);
                                            isNo = true;
                                        } else if (isNo && !t.getTag().equals("0")) {
                                            t.setChecked(false);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else {
                        // A non-zero tag is added; if 0 was in the list, e.g. [0] then tapping "4"
                        // gives [0, 4], every "0" toggle is unchecked and 0 is removed, leaving
                        // [4].
                        answers.add(Integer.parseInt((String) v.getTag()));

                        if (answers.size() > 1 && answers.contains(0)) {
                            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {

                                ViewGroup row = (ViewGroup) (((ViewGroup) parent).getChildAt(i));

                                for (int j = 0; j < row.getChildCount(); j++) {
                                    try {
                                        if (row.getChildAt(j) instanceof ToggleButton) {
                                            ToggleButton t = (ToggleButton) row.getChildAt(j);
                                            if (t.getTag().equals("0")) {
                                                t.setChecked(false);
                                                // Integer.valueOf makes this remove the element 0,
                                                // not the element at index 0.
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
                } else {
                    // When unchecking, the tag is removed by value; when it was the last element
                    // the list is replaced with a new empty one.
                    if (answers.contains(Integer.parseInt((String) v.getTag()))) {
                        if (answers.size() > 1) {
                            int tagValue = Integer.parseInt((String) v.getTag());
                            // Wrapping the tag as an Integer makes remove drop that value, not the
                            // element at that index.
                            answers.remove(new Integer(tagValue));
                        } else {
                            answers = new ArrayList<Integer>();
                        }
                    }
                }
                break;

            // Choix
            case R.id.togglebutton_choix_top:
                ((ToggleButton) v).setChecked(true);

                answerSelected = (String) v.getTag();
                updateToggleButtons((ToggleButton) v);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                }, 100L);

                break;
            case R.id.togglebutton_choix_bottom:
                ((ToggleButton) v).setChecked(true);
                answerSelected = (String) v.getTag();
                updateToggleButtons((ToggleButton) v);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                }, 100L);

                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The keyboard is hidden for the text answer field when there is one, otherwise for the
        // search field.
        if (writtenAnswer != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(writtenAnswer.getWindowToken(), 0);
        } else if (mUiTextSearch != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(mUiTextSearch.getWindowToken(), 0);
        }
    }

    /**
     * Stores the answer, then reloads the questionnaire and rebuilds the current section, since
     * refreshQuestions may change which questions it contains.
     */
    protected void nextScreen() {
        Log.d("Questionnaire", "" + mIdCurrentQuestionnaire);
        Utils.storeAnswers(getActivity(), answerSelected, null, Integer.toString(mIdCurrentQuestionnaire), mCurrentQuestion.getId(), mCurrentSection.getId(), mIdCurrentQuestionnaire);
        // If the current question is no longer in the refreshed section, the position stays 0 and
        // the question at index 1 is opened next.
        positionQuestion = 0;

        Questionnaire q = Utils.loadQuestionnaire(getActivity(), "Questionnaire" + mIdCurrentQuestionnaire + ".json");

        mCurrentSection = Utils.refreshQuestions(getActivity(), q, mCurrentSection.getId(), null);

        for (int i = 0; i < mCurrentSection.getQuestions().size(); i++) {
            if (mCurrentSection.getQuestions().get(i).getId().equalsIgnoreCase(mCurrentQuestion.getId())) {
                positionQuestion = i;
                break;
            }
        }

        // Si la question n'est pas la dernière dans la section
        if (positionQuestion < mCurrentSection.getQuestions().size() - 1) {
            final FragmentManager fm = getActivity().getSupportFragmentManager();

            // Both calls throw unless the back stack holds at least two entries.
            fm.getBackStackEntryAt(0);
            fm.getBackStackEntryAt(1);
            ((FragmentListener) getActivity()).openQuestionBlue(mIdCurrentQuestionnaire, mCurrentSection, mCurrentSection.getQuestions().get(positionQuestion + 1).getId());
        } else {
            ((FragmentListener) getActivity()).openListQuestionsBlue(mIdCurrentQuestionnaire);
        }
    }

    @Override
    public void onDestroy() {
        // A task that was set is cancelled with interruption before the fragment is destroyed.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Builds one toggle per choice, in key order: a top layout for the first, middle layouts for
     * the inner ones and a bottom layout for the last. A lone choice gets only the top one.
     */
    protected void loadChoixQuestion() {
        // Récupération de la réponse sauvegardée
        Answer selected = Answer.getByQuestionId(getActivity(), mCurrentQuestion.getId());

        // Holds the toggle whose key equals the saved answer; it is checked only after every row
        // has been added.
        ToggleButton selectedButton = null;

        // On cache le bouton suivant pour les questions comportant des togglesButtons
        next.setVisibility(View.GONE);

        // Only the choices whose label holds the searched text, whatever its case, are shown:
        // none if nothing matches.
        String search = mSearchText == null ? "" : mSearchText.toString().toLowerCase();
        final LinkedHashMap<String, String> choices = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> choice : mCurrentQuestion.getChoices().entrySet()) {
            if (choice.getValue().toLowerCase().contains(search)) {
                choices.put(choice.getKey(), choice.getValue());
            }
        }
        // With no matching choice no rows are added and the saved answer cannot be shown.
        if (choices.isEmpty()) {
            return;
        }

        Iterator iterator = choices.keySet().iterator();
        // The first choice always uses the top layout; this depends on the filtered map holding at
        // least one entry, which the check above ensures.
        View v = getLayoutInflater(null).inflate(R.layout.item_choix_blue_top, null);
        final ToggleButton topButton = (ToggleButton) v.findViewById(R.id.togglebutton_choix_top);

        // La boucle bouge l'itérateur donc on sauvegarde l'id de la bonne réponse
        String topId = (String) iterator.next();

        topButton.setText(choices.get(topId));
        topButton.setTextOn(choices.get(topId));
        topButton.setTextOff(choices.get(topId));
        topButton.setTag(topId);
        if (selected != null) {
            if (selected.getAnswer().equals(topId)) {
                selectedButton = topButton;
            }
        }

        topButton.setOnClickListener(this);
        mChoiceButtons.add(topButton);
        // Rows are inserted at their own index, so with four choices the top goes at 0, the middle
        // ones at 1 and 2 and the bottom at 3.
        insertPointLinear.addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // S'il y a plus de deux choix
        if (choices.size() > 2) {
            // On gère les choix qui ne sont ni le premier ni le dernier
            for (int j = 1; j < choices.size() - 1; j++) {

                View middleView = getLayoutInflater(null).inflate(R.layout.item_choix_blue_middle, null);
                final ToggleButton middleButton = (ToggleButton) middleView.findViewById(R.id.togglebutton_choix_middle);

                // La boucle itère sur les réponses, on sauvegarde donc l'id de la bonne
                String middleId = (String) iterator.next();

                // Giving the middle toggle id j keeps it out of the switch in onClick, so its
                // click behaviour is set right here.
                middleButton.setId(j);
                middleButton.setText(choices.get(middleId));
                middleButton.setTextOn(choices.get(middleId));
                middleButton.setTextOff(choices.get(middleId));
                middleButton.setTag(middleId);

                middleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No explicit setChecked here: updateToggleButtons checks the clicked
                        // toggle and unchecks all the others.
                        answerSelected = (String) v.getTag();
                        updateToggleButtons((ToggleButton) v);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                next();
                            }
                        }, 100L);
                    }
                });
                mChoiceButtons.add(middleButton);
                insertPointLinear.addView(middleView, j, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                if (selected != null) {
                    if (selected.getAnswer().equals(middleId)) {
                        selectedButton = middleButton;
                    }
                }

            }
        }

        // With exactly two choices the middle loop is skipped and the second key lands here as the
        // bottom toggle.
        if (iterator.hasNext()) {
            v = getLayoutInflater(null).inflate(R.layout.item_choix_blue_bottom, null);
            final ToggleButton bottomButton = (ToggleButton) v.findViewById(R.id.togglebutton_choix_bottom);

            // gestion de la dernière réponse
            String bottomId = (String) iterator.next();

            bottomButton.setText(choices.get(bottomId));
            bottomButton.setTextOn(choices.get(bottomId));
            bottomButton.setTextOff(choices.get(bottomId));
            bottomButton.setTag(bottomId);
            if (selected != null) {
                if (selected.getAnswer().equals(bottomId)) {
                    selectedButton = bottomButton;
                }
            }
            bottomButton.setOnClickListener(this);
            mChoiceButtons.add(bottomButton);
            insertPointLinear.addView(v, choices.size() - 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }


        if (selectedButton != null) {
            final ToggleButton finalSelectedButton = selectedButton;
            // The saved choice is checked 100 ms later instead of at once; setChecked does not
            // fire the click listener, so restoring it does not advance the question.
            selectedButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalSelectedButton.setChecked(true);
                }
            }, 100L);

        }
    }

    protected void loadPhotoQuestion() {
        next.setVisibility(View.GONE);

        // The right-hand next button is the only way forward; onClick sends photo questions
        // straight to showNextQuestion.
        mUiButtonNextRight.setOnClickListener(this);
        mUiButtonNextRight.setVisibility(View.VISIBLE);

        View v = getLayoutInflater(null).inflate(R.layout.item_button_photo, null);
        ImageButton takePicture = (ImageButton) v.findViewById(R.id.takePicture);
        takePicture.setOnClickListener(this);
        // 50 dp is converted to pixels with the screen density, e.g. a density of 2.0 gives a
        // 100-pixel square button.
        int sizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        insertPointLinear.addView(v, 0, params);
    }

    protected void loadBooleanQuestion() {
        next.setVisibility(View.GONE);

        Answer selected = Answer.getByQuestionId(getActivity(), mCurrentQuestion.getId());

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The first two keys of the choice map, in its order, become the left and right toggles;
        // fewer than two choices make iterator.next() throw.
        Iterator iterator = mCurrentQuestion.getChoices().keySet().iterator();
        View v = getLayoutInflater(null).inflate(R.layout.item_boolean_blue, null);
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

        // A saved answer equal to the left key checks the left toggle; any other saved value
        // checks the right one.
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

    protected void loadTextQuestion(int kind) {
        // kind selects the field set-up: 1 whole numbers, 0 free text limited in length, anything
        // else decimal numbers.
        Answer selected = Answer.getByQuestionId(getActivity(), mCurrentQuestion.getId());

        next.setVisibility(View.GONE);
        mUiButtonNextRight.setOnClickListener(this);
        mUiButtonNextRight.setVisibility(View.VISIBLE);

        View v = getLayoutInflater(null).inflate(R.layout.item_text_blue, null);
        writtenAnswer = (EditText) v.findViewById(R.id.myAnswer);

        if (selected != null) {
            // A saved answer fills the field; without one the question default is shown only as a
            // hint, and the literal string "null" means there is no default.
            writtenAnswer.setText(selected.getAnswer());
        } else if (!mCurrentQuestion.getDefault().equals("null")) {
            writtenAnswer.setHint(mCurrentQuestion.getDefault());
        }

        // 1 : entier, 0 : texte limité en longueur, sinon réel
        if (kind == 1) {
            writtenAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (kind == 0) {
            int maxLength = mCurrentQuestion.getMaxLength();
            InputFilter[] filters = new InputFilter[1];
            // The length filter blocks input beyond the question's maximum length; free text keeps
            // the input type from the layout.
            filters[0] = new InputFilter.LengthFilter(maxLength);
            writtenAnswer.setFilters(filters);
        } else {
            // The decimal type also accepts a sign, but onClick still refuses any value its reel
            // pattern does not match.
            writtenAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        insertPointLinear.addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void loadCumulQuestion() {
        final ArrayList<ToggleButton> selectedButtons = new ArrayList<ToggleButton>();
        Answer savedAnswer = Answer.getByQuestionId(getActivity(), mCurrentQuestion.getId());

        ArrayList<String> selectedIds = new ArrayList<String>();
        if (savedAnswer != null) {
            selectedIds = Utils.getSelectedAnswersAsArray(savedAnswer.getAnswer());
        }

        // Cumul questions keep the regular next button, which onClick uses to sum the checked
        // values; it is not hidden here.
        next.setOnClickListener(this);

        Iterator iterator = mCurrentQuestion.getChoices().keySet().iterator();
        int i = 0;

        while (iterator.hasNext()) {

            View v = getLayoutInflater(null).inflate(R.layout.item_cumul_blue, null);
            // The field is overwritten on each pass, so after the loop it refers only to the last
            // toggle built.
            cumul = (ToggleButton) v.findViewById(R.id.togglebutton_cumul_blue);

            String id = (String) iterator.next();
            cumul.setText(mCurrentQuestion.getChoices().get(id));
            cumul.setTextOn(mCurrentQuestion.getChoices().get(id));
            cumul.setTextOff(mCurrentQuestion.getChoices().get(id));

            cumul.setTag(id);

            if (savedAnswer != null) {
                // A saved answer of exactly "0" pre-checks only the first toggle in key order;
                // otherwise each toggle whose key equals a saved id, ignoring case, is
                // pre-checked.
                if (savedAnswer.getAnswer().equals("0") && i == 0) {
                    selectedButtons.add(cumul);
                } else {
                    for (int j = 0; j < selectedIds.size(); j++) {
                        if (id.equalsIgnoreCase(selectedIds.get(j))) {
                            selectedButtons.add(cumul);
                            break;
                        }
                    }
                }
            }

            cumul.setOnClickListener(this);
            insertPointLinear.addView(v, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            i++;
        }

        // Saved toggles are checked 100 ms later through setChecked, which does not call onClick,
        // so answers is not changed again; chooseRightQuestion has already filled it from the
        // saved ids.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ToggleButton button : selectedButtons) {
                    button.setChecked(true);
                }
            }
        }, 100L);
    }
}
