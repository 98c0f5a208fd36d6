/*
 * Shows the results of one questionnaire section for one animal: the section title, optional
 * feedback, the animal's stored answer to each question, links for photo contributions still to
 * make, and one stats graph per graph of the section. The graphs are built in a Runnable posted to
 * the stats container, so its measured width can size them. They are rebuilt from scratch when the
 * local answers-sent broadcast arrives. Each graph can switch between general bars and
 * animal-specific bars, and the choice is kept per graph id in a shared map. A photo goes from a
 * tap, to a take-or-pick dialog, to onActivityResult, which stores the contribution and rebuilds
 * the links.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Contribution;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.objects.SectionStat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;


/**
 * The fragment is its own click listener, so contribution links and camera buttons share onClick,
 * which tells them apart by tag and view id.
 */
public class DisplayStatsFragment extends Fragment implements Constants, View.OnClickListener {
    private Section currentSection;
    private Animal currentAnimal;
    private TextView mTitleSection;
    private TextView mUiTextFeedback;
    private TextView mUiLabelFeedback;
    private LinearLayout mListOfAnswers;
    private LinearLayout mUiLinearStats;
    /**
     * Target image on external storage, named key_animalId.jpg. For the camera it is set before
     * the capture starts; for the gallery it is set only when the result comes back.
     */
    private File mCurrentPhotoFile;
    /**
     * Key of the contribution whose photo is being asked for. It is set in onClick before the
     * dialog shows, and read in onActivityResult to name the stored contribution and the gallery
     * copy.
     */
    private String mCurrentPhotoKey;
    private LinearLayout mListOfContribution;
    private TextView mUiTextContribution;
    private View mUiViewContribution;
    /**
     * Per graph id, whether the animal-specific bars are shown; an id with no entry shows the
     * general bars. The map lives as long as the fragment instance and is not written to the saved
     * state.
     */
    private HashMap<String, Boolean> mGraphsSpecific = new HashMap<String, Boolean>();

    /**
     * Only the animal and the section go into the arguments, under the keys onCreate reads back,
     * "animal" and "section".
     */
    public static DisplayStatsFragment newInstance(int idQuestionnaire, Animal currentAnimal, Section currentSection) {
        DisplayStatsFragment fragment = new DisplayStatsFragment();
        Bundle args = new Bundle();
        args.putSerializable("animal", currentAnimal);
        args.putSerializable("section", currentSection);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From the arguments, which the system keeps when it rebuilds the fragment.
        currentAnimal = (Animal) getArguments().getSerializable("animal");
        currentSection = (Section) getArguments().getSerializable("section");
        // The photo asked for, kept while the camera or gallery app is in front.
        if (savedInstanceState != null) {
            mCurrentPhotoKey = savedInstanceState.getString("photoKey");
            mCurrentPhotoFile = (File) savedInstanceState.getSerializable("photoFile");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both keys must match the ones restored in onCreate, or the photo key and file are lost
        // when a rebuilt fragment gets the activity result.
        outState.putString("photoKey", mCurrentPhotoKey);
        outState.putSerializable("photoFile", mCurrentPhotoFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout attributes of the XML root are not applied
        // here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_stats, null);

        mUiLabelFeedback = (TextView) view.findViewById(R.id.label_feedback);

        mTitleSection = (TextView) view.findViewById(R.id.title_section);

        mUiTextFeedback = (TextView) view.findViewById(R.id.feedback_text);

        mListOfAnswers = (LinearLayout) view.findViewById(R.id.listAnswersOrange);

        mListOfContribution = (LinearLayout) view.findViewById(R.id.insertLinkToPictures);

        mUiLinearStats = (LinearLayout) view.findViewById(R.id.linear_stats);

        mUiTextContribution = (TextView) view.findViewById(R.id.label_contributions);

        mUiViewContribution = view.findViewById(R.id.view_contribution);

        ((RelativeLayout)view.findViewById(R.id.progression)).setVisibility(View.GONE);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar home arrow is handled, as a back press. Any other item returns
        // false, so the activity can handle it.
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Turns on the up arrow that onOptionsItemSelected maps to back; the cast requires the
        // hosting activity to be an ActionBarActivity.
        setHasOptionsMenu(true);
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTitleSection.setText(currentSection.getTitle());

        // The literal string "null" and an empty string both count as no feedback, and the label
        // and text are shown or hidden together.
        if (!currentSection.getFeedback().equals("null") && !(currentSection.getFeedback().length() == 0)) {
            mUiTextFeedback.setText(currentSection.getFeedback());
            mUiLabelFeedback.setVisibility(View.VISIBLE);
            mUiTextFeedback.setVisibility(View.VISIBLE);
        } else {
            mUiLabelFeedback.setVisibility(View.GONE);
            mUiTextFeedback.setVisibility(View.GONE);
        }

        loadAnswers();

        // loadContributions iterates the photo-contribution map, so it runs only when the map
        // exists; otherwise the block stays hidden.
        if (currentSection.getPhotosContribution() != null) {
            loadContributions();
        } else {
            mListOfContribution.setVisibility(View.GONE);
        }

        // Posted so it runs after the layout pass, when mUiLinearStats has a width; loadGraphs
        // falls back to full width if the width is still zero.
        mUiLinearStats.post(new Runnable() {
            @Override
            public void run() {
                loadGraphs();
            }
        });

        try {
            // The category is the package name, so only answers-sent broadcasts that carry this
            // app's package as a category reach the receiver, which rebuilds the graphs.
            IntentFilter intentFilter = new IntentFilter("com.cec.action.ACTION_ANSWERS_SENT");
            intentFilter.addCategory(getActivity().getPackageName());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onActivityCreated; any failure here is only logged,
            // and the destroy still completes.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // One analytics event is logged each time the fragment starts, named after the section;
        // for example, section id 12 gives section_resultat_12.
        FlurryAgent.logEvent("section_resultat_" + currentSection.getId());
    }

    /**
     * Method to call when we create the Fragment
     */
    private void loadGraphs() {
        // Each SectionStat returned stands for one graph of the section. Its item_graph view is
        // appended to mUiLinearStats in list order, so the container must be cleared before a
        // second call, as the broadcast receiver does.
        ArrayList<SectionStat> graphs = SectionStat.getGraphsBySection(getActivity(), currentSection.getId());

        for (SectionStat graph : graphs) {
            // With the landscape_only flag set and a measured container, each graph takes 60% of
            // the width; for example, 1000 px gives 600. Otherwise it matches the parent.
            int width = mUiLinearStats.getWidth() > 0 && getResources().getBoolean(R.bool.landscape_only) ? Math.round(mUiLinearStats.getWidth() * 0.6f) : LinearLayout.LayoutParams.MATCH_PARENT;

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

            View uiViewGraph = getLayoutInflater(null).inflate(R.layout.item_graph, mUiLinearStats, false);

            TextView uiTextTitle = (TextView) uiViewGraph.findViewById(R.id.text_title);
            TextView uiTextAnimal = (TextView) uiViewGraph.findViewById(R.id.text_animal);
            LinearLayout uiLinearAllAnswers = (LinearLayout) uiViewGraph.findViewById(R.id.linear_all_answers);
            LinearLayout uiLinearRaceAnswers = (LinearLayout) uiViewGraph.findViewById(R.id.linear_race_answers);

            uiTextAnimal.setText(currentAnimal.getName());
            uiTextTitle.setText(graph.getGraphTitle());

            // Records the general view for this graph id, redraws the graph, then moves the orange
            // highlight from the race toggle to this one.
            uiLinearAllAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GraphTag graphTag = (GraphTag) v.getTag();

                    mGraphsSpecific.put(graphTag.graph.getGraphId(), false);
                    loadGraph(graphTag.graph, graphTag.uiViewGraph);

                    ((View)v.getParent()).findViewById(R.id.linear_race_answers).setBackgroundResource(0);
                    v.setBackgroundResource(R.drawable.bg_orange_rect);
                }
            });
            // The tag carries the graph's view and its stat, so the listener knows which graph to
            // redraw without capturing loop variables.
            uiLinearAllAnswers.setTag(new GraphTag(uiViewGraph, graph));

            uiLinearRaceAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GraphTag graphTag = (GraphTag) v.getTag();

                    mGraphsSpecific.put(graphTag.graph.getGraphId(), true);
                    loadGraph(graphTag.graph, graphTag.uiViewGraph);

                    ((View)v.getParent()).findViewById(R.id.linear_all_answers).setBackgroundResource(0);
                    v.setBackgroundResource(R.drawable.bg_orange_rect);
                }
            });
            uiLinearRaceAnswers.setTag(new GraphTag(uiViewGraph, graph));

            // Drawn once with the current choice before it is added, so a rebuild after a
            // broadcast keeps each graph's earlier toggle.
            loadGraph(graph, uiViewGraph);

            mUiLinearStats.addView(uiViewGraph, params);
        }
    }

    /**
     * Fills a graph view with the general or race-specific bars
     */
    private void loadGraph(SectionStat graph, View uiViewGraph) {
        // Sums of bar values in each set. The sum for the shown set becomes the maximum of every
        // progress bar and the response count.
        int maxGeneral = 0;
        int maxSpecific = 0;

        TextView uiTextAllAnswers = (TextView) uiViewGraph.findViewById(R.id.text_all_answers);
        TextView uiTextRaceAnswers = (TextView) uiViewGraph.findViewById(R.id.text_race_answers);
        LinearLayout uiLinearMyAnimal = (LinearLayout) uiViewGraph.findViewById(R.id.linear_my_animal);
        TextView uiTextResponsesCount = (TextView) uiViewGraph.findViewById(R.id.text_responses_count);

        // Both sets are read again on every call, so a toggle or a rebuild shows current data. The
        // general set is asked for with flag false and id 0, the specific one with flag true and
        // the animal's id.
        ArrayList<SectionStat> bars = SectionStat.getByGraphId(getActivity(), graph.getGraphId(), false, 0L);
        ArrayList<SectionStat> barsSpecific = SectionStat.getByGraphId(getActivity(), graph.getGraphId(), true, currentAnimal.getId());

        boolean showSpecific = mGraphsSpecific.containsKey(graph.getGraphId()) ? mGraphsSpecific.get(graph.getGraphId()) : false;

        // Bar values are numeric strings; for example, values 3, 5 and 2 give a total of 10. A
        // non-numeric value makes parseInt throw NumberFormatException.
        for (int i = 0; i < bars.size(); i++) {
            SectionStat bar = bars.get(i);
            maxGeneral += Integer.parseInt(bar.getBarValue());
        }

        for (int i = 0; i < barsSpecific.size(); i++) {
            SectionStat bar = barsSpecific.size() > i ? barsSpecific.get(i) : null;

            if (bar != null) {
                maxSpecific += Integer.parseInt(bar.getBarValue());
            }
        }

        HashMap<String, String> scores = new HashMap<String, String>();
        // Fills scores for this section and animal. Here it is read by graph id, and the value
        // tells which bar is the animal's own, matched as "b" plus the value.
        Utils.loadScoreForSection(getActivity(), null, scores, graph.getSectionId(), currentAnimal.getId());

        // With no specific answers, the toggle is disabled: the all-answers row loses its click
        // listener and highlight, and the race row is hidden.
        if (maxSpecific == 0) {
            ((View)uiTextAllAnswers.getParent()).setOnClickListener(null);
            ((View)uiTextAllAnswers.getParent()).setBackgroundResource(0);

            ((View)uiTextRaceAnswers.getParent()).setVisibility(View.GONE);
        } else {
            boolean hasAnimalScore = false;
            // For example, a stored value of 3 gives the key b3, which is compared
            // case-insensitively with each specific bar's key.
            String animalBarKey = "b" + scores.get(graph.getGraphId());

            for (SectionStat bar : barsSpecific) {
                if (animalBarKey.equalsIgnoreCase(bar.getBarKey()) && Integer.parseInt(bar.getBarValue()) > 0) {
                    hasAnimalScore = true;
                }
            }

            // The race option stays offered only when the animal's own bar has a positive count in
            // the specific set; otherwise the same disabling as above applies.
            if (!hasAnimalScore) {
                ((View) uiTextAllAnswers.getParent()).setOnClickListener(null);
                ((View) uiTextAllAnswers.getParent()).setBackgroundResource(0);

                ((View) uiTextRaceAnswers.getParent()).setVisibility(View.GONE);
            }
        }

        // The count follows the toggle: the specific total in race mode, the general total
        // otherwise.
        uiTextResponsesCount.setText(getString(R.string.responses_count, showSpecific ? maxSpecific : maxGeneral));
        // An animal type of "Chien", in any case, picks the dog wording, and any other type picks
        // the cat wording; the animal's main race fills the string.
        uiTextRaceAnswers.setText(getString(currentAnimal.getType().equalsIgnoreCase("Chien") ? R.string.race_dog_answers : R.string.race_cat_answers, currentAnimal.getMainRace()));

        // The orange check appears on exactly one of the two labels, the one for the active
        // choice.
        uiTextAllAnswers.setCompoundDrawablesWithIntrinsicBounds(0, 0, !showSpecific ? R.drawable.check_orange : 0, 0);
        uiTextRaceAnswers.setCompoundDrawablesWithIntrinsicBounds(0, 0, showSpecific ? R.drawable.check_orange : 0, 0);

        // Bars map by position to views named text_1/progress_1, text_2/progress_2 and so on,
        // looked up by name at runtime. getIdentifier returns 0 for a missing name, so a bar with
        // no matching pair of views is skipped.
        for (int i = 0; i < bars.size(); i++) {
            int textId = getResources().getIdentifier("text_" + (i + 1), "id", getActivity().getPackageName());
            int progressId = getResources().getIdentifier("progress_" + (i + 1), "id", getActivity().getPackageName());

            if (textId > 0 && progressId > 0) {
                ProgressBar uiProgressStat = (ProgressBar) uiViewGraph.findViewById(progressId);
                TextView uiTextLabel = (TextView) uiViewGraph.findViewById(textId);

                ((TableRow) uiTextLabel.getParent()).setVisibility(View.VISIBLE);

                // Each bar's maximum is the total of its set, so a bar shows its share of the
                // answers; for example, 5 out of a total of 10 fills half.
                uiProgressStat.setMax(showSpecific ? maxSpecific : maxGeneral);

                // In specific mode, an index past the end of the specific list takes its legend
                // from the general bar, and its progress is set to zero on the next lines.
                SectionStat bar = showSpecific && barsSpecific.size() > i ? barsSpecific.get(i) : bars.get(i);

                uiTextLabel.setText(bar.getBarLegend());
                uiProgressStat.setProgress(showSpecific && barsSpecific.size() <= i ? 0 : Integer.parseInt(bar.getBarValue()));

                String animalBarKey = "b" + scores.get(graph.getGraphId());

                // The animal's own bar is drawn blue and reveals the "my animal" legend; every
                // other bar is orange.
                if (animalBarKey.equalsIgnoreCase(bar.getBarKey())) {
                    uiProgressStat.setProgressDrawable(getResources().getDrawable(R.drawable.progress_stats_blue));

                    // A zero count would draw an empty bar, so progress 1 out of a maximum of 100
                    // leaves a visible sliver for the animal's own bar.
                    if (Integer.parseInt(bar.getBarValue()) == 0) {
                        uiProgressStat.setProgress(1);
                        uiProgressStat.setMax(100);
                    }

                    uiLinearMyAnimal.setVisibility(View.VISIBLE);
                } else {
                    uiProgressStat.setProgressDrawable(getResources().getDrawable(R.drawable.progress_stats_orange));
                }
            }
        }
    }

    /**
     * Method to insert contribution to the sections that needs them
     */
    protected void loadContributions() {
        // Each key of the section's photo map is checked against the stored contributions of this
        // animal. Only keys with no stored contribution are kept as still to do.
        Set<String> keys = currentSection.getPhotosContribution().keySet();
        ArrayList<String> contributionsId = new ArrayList<String>();

        Iterator<String> keysIt = keys.iterator();

        while (keysIt.hasNext()) {
            String id = keysIt.next();

            Contribution contribution = Contribution.getByKeyAndAnimalId(getActivity(), id, currentAnimal.getId());

            if (contribution == null) {
                contributionsId.add(id);
            }
        }

        // More than two missing photos collapse into one link tagged moreContributions, which
        // opens the contributions screen; for example, 3 missing gives one link. One or two
        // missing photos get a row each, and none hides the whole block.
        if (contributionsId.size() > 2) {
            mUiTextContribution.setVisibility(View.GONE);

            View v = getLayoutInflater(null).inflate(R.layout.item_link_to_questions, null);
            v.requestFocus();
            v.setTag("moreContributions");

            TextView label = (TextView) v.findViewById(R.id.goTo_label);
            label.setTag("moreContributions");

            v.setOnClickListener(this);

            label.setText(getResources().getString(R.string.takePictureForQuizz));

            mListOfContribution.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListOfContribution.setVisibility(View.VISIBLE);
            mUiViewContribution.setVisibility(View.VISIBLE);
            mUiTextContribution.setVisibility(View.GONE);
        } else if (contributionsId.size() > 0) {
            // The row, label and camera button all carry the contribution key as their tag.
            // onClick recognises the button by its view id and stores that key as
            // mCurrentPhotoKey.
            for (String contributionId : contributionsId) {
                View v = getLayoutInflater(null).inflate(R.layout.item_link_to_questions, null);
                v.setTag(contributionId);

                ImageView button = (ImageView) v.findViewById(R.id.button_goToQuestions);
                button.setBackgroundColor(getResources().getColor(R.color.white));
                button.setImageDrawable(getResources().getDrawable(R.drawable.take_picture));

                TextView label = (TextView) v.findViewById(R.id.goTo_label);
                label.setTag(contributionId);
                button.setTag(contributionId);
                button.setOnClickListener(this);
                v.setOnClickListener(this);
                // The visible text is the map's value for the key.
                label.setText(currentSection.getPhotosContribution().get(contributionId));

                mListOfContribution.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            mListOfContribution.setVisibility(View.VISIBLE);
            mUiTextContribution.setVisibility(View.VISIBLE);
            mUiViewContribution.setVisibility(View.VISIBLE);
        } else {
            mListOfContribution.setVisibility(View.GONE);
            mUiTextContribution.setVisibility(View.GONE);
            mUiViewContribution.setVisibility(View.GONE);
        }
    }

    /**
     * Method to show animal's answers
     */
    protected void loadAnswers() {
        // One row per question, inserted at index i, so the rows keep question order ahead of any
        // views already in the container.
        for (int i = 0; i < currentSection.getQuestions().size(); i++) {
            Question myQuestion = currentSection.getQuestions().get(i);

            View v = getLayoutInflater(null).inflate(R.layout.item_display_answers, null);

            TextView question = (TextView) v.findViewById(R.id.label_question);
            ImageView photo = (ImageView) v.findViewById(R.id.image_photo);
            TextView answer = (TextView) v.findViewById(R.id.label_answer);
            TextView expert = (TextView) v.findViewById(R.id.text_expert);

            // Images are scaled to a third of the screen width, using integer division; for
            // example, 1080 px gives 360.
            int width = (getResources().getDisplayMetrics().widthPixels) / 3;

            // The question id names the asset image. When no image is found, the photo view keeps
            // the visibility it has in the layout.
            Bitmap bitmap = Utils.loadImageFromAssets(getActivity(), myQuestion.getId(), width);
            if (bitmap != null) {
                photo.setImageBitmap(bitmap);
                photo.setVisibility(View.VISIBLE);
            }

            String answerFormat;
            // When an expert response exists (not empty and not the literal "null"), it is shown,
            // and the answer is wrapped in the your_response format. Otherwise the plain %1$s
            // format prints the answer alone.
            if (myQuestion.getResponse().length() > 0 && !myQuestion.getResponse().equalsIgnoreCase("null")) {
                expert.setText(getString(R.string.expert_response, myQuestion.getResponse()));
                expert.setVisibility(View.VISIBLE);
                answerFormat = getString(R.string.your_response);
            } else {
                answerFormat = "%1$s";
            }

            question.setText(myQuestion.getLabel());
            // A missing stored answer is passed on as an empty string to every branch below.
            Answer dbAnswer = Answer.getByQuestionIdAndAnimalId(getActivity(), myQuestion.getId(), currentAnimal.getId());
            answer.setTextColor(getResources().getColor(R.color.orange));

            // The question type picks how the raw stored answer becomes text. booleen, Choix,
            // cumul and the spinner types Pays, raceD and raceC go through their Utils helper, and
            // any other type is shown as stored. Types are compared ignoring case.
            if (myQuestion.getType().equalsIgnoreCase("booleen")) {
                answer.setText(String.format(Locale.US, answerFormat, Utils.getTextForBoolean((dbAnswer != null ? dbAnswer.getAnswer() : ""), myQuestion)));
            } else if (myQuestion.getType().equalsIgnoreCase("Choix")) {
                answer.setText(String.format(Locale.US, answerFormat, Utils.getTextForChoix((dbAnswer != null ? dbAnswer.getAnswer() : ""), myQuestion)));
            } else if (myQuestion.getType().equalsIgnoreCase("cumul")) {
                answer.setText(String.format(Locale.US, answerFormat, Utils.getTextForCumul((dbAnswer != null ? dbAnswer.getAnswer() : ""), myQuestion)));
            } else if (myQuestion.getType().equalsIgnoreCase("Pays") || myQuestion.getType().equalsIgnoreCase("raceD")
                    || myQuestion.getType().equalsIgnoreCase("raceC")) {
                answer.setText(String.format(Locale.US, answerFormat, Utils.getTextForSpinner((dbAnswer != null ? dbAnswer.getAnswer() : ""), myQuestion, getActivity())));
            } else {
                if (myQuestion.getType().equalsIgnoreCase("entier")) {
                    answer.setText(String.format(Locale.US, answerFormat, (dbAnswer != null ? dbAnswer.getAnswer() : "")));
                } else {
                    answer.setText(String.format(Locale.US, answerFormat, (dbAnswer != null ? dbAnswer.getAnswer() : "")));
                }
            }

            // Rows fill both dimensions of the answers container.
            mListOfAnswers.addView(v, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onClick(final View v) {
        // Views without a tag are ignored. The moreContributions tag hands off to the hosting
        // activity, which must implement FragmentListener; the camera button opens the
        // take-or-pick dialog.
        if (v.getTag() != null) {
            if (v.getTag().equals("moreContributions")) {
                ((FragmentListener)getActivity()).goContributions(currentSection, currentAnimal);
            } else if (v.getId() == R.id.button_goToQuestions) {
                final CharSequence[] options = {
                        getResources().getString(R.string.takePicture),
                        getResources().getString(R.string.pickPicture)
                };

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.modif_picture_label));
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The chosen option is matched by its text, so the two strings must differ
                        // from each other.
                        if (options[which].equals(getResources().getString(R.string.takePicture))) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // The camera writes straight to key_animalId.jpg on external storage;
                            // for example, key p1 and animal 7 give p1_7.jpg. Request code 1
                            // routes the result.
                            mCurrentPhotoFile = new File(Environment.getExternalStorageDirectory(), v.getTag() + "_" + currentAnimal.getId() + ".jpg");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));

                            startActivityForResult(intent, 1);
                        } else if (options[which].equals(getResources().getString(R.string.pickPicture))) {
                            // The gallery returns only a content Uri. The file is created from it
                            // in onActivityResult under request code 2.
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            startActivityForResult(intent, 2);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

                // Set before the dialog shows, so the key is ready whichever option starts an
                // activity.
                mCurrentPhotoKey = (String) v.getTag();

                builder.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK store nothing and leave the links as they are.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The photo's key, file path and animal id are stored as a contribution. The links
                // are then cleared before loadContributions, because it only appends, and the
                // rebuilt list no longer includes this key.
                Contribution contribution = new Contribution(-1L, mCurrentPhotoKey, mCurrentPhotoFile.getAbsolutePath(), currentAnimal.getId(), false);
                contribution.insert(getActivity());

                mListOfContribution.removeAllViews();
                Utils.sendImages(getActivity());
                loadContributions();
            } else if (requestCode == 2) {
                mCurrentPhotoFile = new File(Environment.getExternalStorageDirectory(), mCurrentPhotoKey + "_" + currentAnimal.getId() + ".jpg");
                // The copy is on disk before the path is stored and sendImages runs. A failed
                // copy stores no contribution.
                if (!Utils.copyToFile(getActivity(), data.getData(), mCurrentPhotoFile)) {
                    return;
                }

                Contribution contribution = new Contribution(-1L, mCurrentPhotoKey, mCurrentPhotoFile.getAbsolutePath(), currentAnimal.getId(), false);
                contribution.insert(getActivity());

                mListOfContribution.removeAllViews();
                Utils.sendImages(getActivity());
                loadContributions();
            }
        }
    }

    /**
     * Clears the graphs before rebuilding them, since loadGraphs only appends. The toggle choices
     * in mGraphsSpecific carry over into the rebuilt graphs.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUiLinearStats.removeAllViews();
            loadGraphs();
        }
    };

    /**
     * Pairs a graph's view with its stat, so both toggle listeners can redraw the right graph from
     * the clicked view's tag.
     */
    private class GraphTag {
        public View uiViewGraph;
        public SectionStat graph;

        private GraphTag(View uiViewGraph, SectionStat graph) {
            this.uiViewGraph = uiViewGraph;
            this.graph = graph;
        }
    }
}
