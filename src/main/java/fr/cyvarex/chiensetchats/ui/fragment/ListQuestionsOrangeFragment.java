/*
 * Shows the questions of one questionnaire section for one animal and lets the user open each one.
 * The footer's send button checks that every required question has an answer before it records the
 * section as finished. newInstance puts the section, questionnaire id and animal into the
 * arguments, onCreate reads them back, and onActivityCreated reloads the questionnaire from its
 * JSON file and builds the list with the send button as footer. On send, questionnaires outside a
 * set of four ids record section and questionnaire completion, while those four flag the animal
 * and restart the app's main screen. For two section ids, a background thread registers the device
 * for push messages with a server.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.QuestionOrangeAdapter;
import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.HomeActivity;
import fr.cyvarex.chiensetchats.ui.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own listener for list rows and for the send button, and both are wired in
 * onActivityCreated. The host activity must be an ActionBarActivity that implements
 * FragmentListener, as the casts in the lifecycle methods assume.
 */
public class ListQuestionsOrangeFragment extends Fragment implements Constants, AdapterView.OnItemClickListener, View.OnClickListener {

    private int idQuestionnaire;
    private Section mCurrentSection;
    private Questionnaire mCurrentQuestionnaire;
    private QuestionOrangeAdapter mAdapter;
    private ArrayList<Question> mQuestions;
    private Button mSend;
    private Animal mAnimal;
    private ListView mListQuestions;
    private TextView mTime, mTitle;
    private ProgressBar mProgressBar;
    /**
     * Set once a question is opened from the list; from then on each onResume scrolls to the last
     * row, which is the send footer. Nothing here sets it back to false.
     */
    private boolean mScrollDownOnResume;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The arguments bundle outlives recreation of the fragment, so onCreate can read these values
     * back; section and animal must be Serializable.
     */
    public static ListQuestionsOrangeFragment newInstance(int idQuestionnaire, Animal animal, Section section){
        ListQuestionsOrangeFragment f = new ListQuestionsOrangeFragment();
        f.setArguments(new Bundle());
        f.getArguments().putSerializable("section", section);
        f.getArguments().putInt("idQuestionnaire", idQuestionnaire);
        f.getArguments().putSerializable("animal", animal);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From the arguments, which the system keeps when it rebuilds the fragment.
        mCurrentSection = (Section) getArguments().getSerializable("section");
        idQuestionnaire = getArguments().getInt("idQuestionnaire");
        mAnimal = (Animal) getArguments().getSerializable("animal");
    }

    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // The view is inflated without a parent, so the layout params of the XML root are not
        // resolved against container.
        View view = inflater.inflate(R.layout.fragment_list_questions_orange, null);

        mTitle = (TextView) view.findViewById(R.id.title_section);
        mListQuestions = (ListView) view.findViewById(R.id.listOfOrangeQuestions);
        mTime = (TextView) view.findViewById(R.id.time);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        return view;
    }

    public void onActivityCreated(android.os.Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((FragmentListener) getActivity()).setToolBarBackgroundColor(getResources().getColor(R.color.orange));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_activities_tests);

        // The send button sits in a footer row, so it scrolls with the questions and only comes
        // into view after the last one.
        View footer = getLayoutInflater(null).inflate(R.layout.footer_listview, null, false);
        mSend = (Button) footer.findViewById(R.id.sendQuestionnaire);
        mSend.setBackgroundColor(getResources().getColor(R.color.orange));
        mSend.setOnClickListener(this);

        setHasOptionsMenu(true);
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The file name is built from the id, so id 3 reads Questionnaire3.json. The section taken
        // from the arguments is then replaced by the one Utils.refreshQuestions returns for the
        // same section id and animal, and title, duration and questions come from that result.
        mCurrentQuestionnaire = Utils.loadQuestionnaire(getActivity(), "Questionnaire" + idQuestionnaire + ".json");
        mCurrentSection = Utils.refreshQuestions(getActivity(), mCurrentQuestionnaire, mCurrentSection.getId(), mAnimal);
        mTitle.setText(mCurrentSection.getTitle());
        mTime.setText(mCurrentSection.getDuration());
        mQuestions = mCurrentSection.getQuestions();

        mAdapter = new QuestionOrangeAdapter(mQuestions, getActivity(), mAnimal);
        mAdapter.notifyDataSetChanged();

        // The footer is added before setAdapter, because older platform versions throw when
        // addFooterView follows setAdapter.
        mListQuestions.addFooterView(footer);
        mListQuestions.setAdapter(mAdapter);
        mListQuestions.setOnItemClickListener(this);

        // For section S1_D2 with exactly one question, that question opens at once. The "started"
        // flag stored in the arguments keeps it from opening again when the user returns here or
        // the fragment is rebuilt.
        if (mQuestions.size() == 1 && mCurrentSection.getId().equalsIgnoreCase("S1_D2") && !getArguments().getBoolean("started", false)){
            // open the single question directly, only the first time
            getArguments().putBoolean("started", true);
            ((FragmentListener) getActivity()).openQuestionOrange(idQuestionnaire, mCurrentSection, mCurrentSection.getQuestions().get(0).getId(), mAnimal);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs one event per section, e.g. "section_S1_D2".
        FlurryAgent.logEvent("section_" + mCurrentSection.getId());
    }

    public void onResume(){
        super.onResume();
        // Progress is recomputed on every resume, so answers given in the question screen show on
        // return; with no animal, id 0 is passed.
        mProgressBar.setProgress(Utils.getProgressBarPercent(getActivity(), idQuestionnaire, mCurrentSection, (mAnimal != null) ? mAnimal.getId() : 0L));

        if(mScrollDownOnResume && mListQuestions != null && mListQuestions.getCount() > 0) {
            // The 500 ms delay lets the list lay out before it jumps to the last position.
            // getCount includes the footer, so the send button ends in view.
            mListQuestions.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListQuestions.setSelection(mListQuestions.getCount() - 1);
                }
            }, 500);
        }
    }

    /**
     * position indexes the section's question list directly, because the adapter is built from
     * that same list.
     */
    public void onItemClick (AdapterView<?> parent, View view, int position, long id){
        mScrollDownOnResume = true;
        ((FragmentListener) getActivity()).openQuestionOrange(idQuestionnaire, mCurrentSection, mCurrentSection.getQuestions().get(position).getId(), mAnimal);
    }

    /**
     * The up arrow acts like the back button; other items return false so the activity or other
     * fragments can handle them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = false;
        }
        return returnValue;
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.sendQuestionnaire:
                boolean canSend = true;
                // Stops at the first question that has the required string "true" and no stored
                // answer for this animal. With question A answered and question B required and
                // unanswered, canSend becomes false at B.
                for (int i = 0; i < mQuestions.size(); i++) {
                    Answer answer = Answer.getByQuestionIdAndAnimalId(getActivity(), mQuestions.get(i).getId(), mAnimal.getId());
                    if (answer == null && mQuestions.get(i).getRequired().equals("true")) {
                        canSend = false;
                        break;
                    }
                }
                if (canSend){
                    // Questionnaire ids 10, 11, 17 and 18 take the else branch; all others record
                    // completion statuses.
                    if (!(mCurrentQuestionnaire.getId().equals("10") || mCurrentQuestionnaire.getId().equals("17") || mCurrentQuestionnaire.getId().equals("11") || mCurrentQuestionnaire.getId().equals("18"))) {
                        // set section status to 2
                        DataStatus dataStatus = new DataStatus(-1, DataStatus.TYPE_SECTION, mCurrentSection.getId(), DataStatus.STATUS_FINISHED, mAnimal.getId());
                        // Inserts a finished status row for the section, then validates this
                        // animal's answers in it, then uploads sections, in that order.
                        dataStatus.insert(getActivity());
                        Answer.validateBySectionIdAndAnimalId(getActivity(), mCurrentSection.getId(), mAnimal.getId());
                        Utils.sendSections(getActivity());

                        // Finishing either of these two sections also starts push registration.
                        if (mCurrentSection.getId().equals("S3_D6") || mCurrentSection.getId().equals("S3_C6")) {
                            registerPushIdOnServer();
                        }
                        // The questionnaire counts as finished only when every one of its sections
                        // has status finished for this animal; the first unfinished section ends
                        // the loop.
                        boolean isQuestionnaireComplete = true;
                        for (int i = 0; i < mCurrentQuestionnaire.getSections().size(); i++){
                            int sectionStatus = DataStatus.getStatus(getActivity(), mCurrentQuestionnaire.getSections().get(i).getId(), DataStatus.TYPE_SECTION, mAnimal.getId());
                            if (sectionStatus != DataStatus.STATUS_FINISHED){
                                isQuestionnaireComplete = false;
                                break;
                            }
                        }
                        if(isQuestionnaireComplete){
                            // Stored under the questionnaire id as a string, with the same -1
                            // first argument as the section row.
                            DataStatus animalStatus = new DataStatus(-1, DataStatus.TYPE_QUESTIONNAIRE, String.valueOf(idQuestionnaire), DataStatus.STATUS_FINISHED, mAnimal.getId());
                            animalStatus.insert(getActivity());
                        }
                    } else {
                        // This branch validates and sends answers without writing a section
                        // status, and saves the animal with its embrittlement flag set.
                        Answer.validateBySectionIdAndAnimalId(getActivity(), mCurrentSection.getId(), mAnimal.getId());
                        Utils.sendSections(getActivity());
                        mAnimal.setHasSentEmbrittlement(true);
                        mAnimal.update(getActivity());

                        Answer catDeath = Answer.getByQuestionIdAndAnimalId(getActivity(), "q9_S4_C6", mAnimal.getId());
                        Answer dogDeath = Answer.getByQuestionIdAndAnimalId(getActivity(), "q9_S4_D6", mAnimal.getId());
                        // If question q9_S4_C6 or q9_S4_D6 holds the answer "1" for this animal,
                        // the device is unregistered from push for it.
                        if ((catDeath != null && catDeath.getAnswer().equals("1")) || ((dogDeath != null && dogDeath.getAnswer().equals("1")))){
                            Utils.unregisterPushIdOnServer(getActivity(), mAnimal);
                            Log.d("animal decede","animal decede");
                        }
                        Intent intent;
                        // Portrait-only configurations restart at HomeActivity, and others restart
                        // at MainActivity with menu item 2. Both clear the task, so the current
                        // screens leave the activity stack.
                        if (getResources().getBoolean(R.bool.portrait_only)){
                            intent = new Intent(getActivity(), HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }else{
                            intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("whichItemOfMenu", 2);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                    // Pops the two most recent back-stack entries before the stats screen for this
                    // section opens. This runs after both branches, including after a new activity
                    // was started.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((FragmentListener) getActivity()).openStats(idQuestionnaire, mAnimal, mCurrentSection);
                } else {
                    Toast.makeText(getActivity(), "Vous n'avez pas répondu à toutes les questions", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Returns true only when Play services report success. A recoverable error shows the
     * platform's resolution dialog, and an unrecoverable one finishes the host activity; both
     * return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("PUSH", "This device is not supported.");
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    protected void registerPushIdOnServer() {
        // Taken on the main thread: the screen leaves its activity at once, and the Play services
        // dialog can only show from here.
        final Activity activity = getActivity();
        // Checked before the thread starts, because the dialog and finish() in checkPlayServices
        // must run on the main thread.
        final boolean playServices = checkPlayServices();

        // The GCM registration and the HTTP request both block, so they run off the main thread;
        // any exception in them is only printed.
        new Thread() {

            @Override
            public void run() {

                try {

                    // A stored registration id is reused. gcm.register runs only when none is
                    // saved, and its result is stored under the same key, so later calls skip that
                    // network step.
                    String regId = SimpleStorage.getString(
                            activity,
                            "push_project_id", null);

                    if (playServices) {

                        GoogleCloudMessaging gcm = GoogleCloudMessaging
                                .getInstance(activity);

                        if (regId == null) {
                            regId = gcm.register("GCM_SENDER_ID_PLACEHOLDER");
                            SimpleStorage.setString(
                                    activity,
                                    "push_project_id", regId);
                        }
                        String id_user = SimpleStorage.getString(activity, "id_user", "");

                        StringBuffer strUrl = new StringBuffer();
                        strUrl.append("https://push.petsurvey.example/");
                        strUrl.append("RegisterPush?auth=" + "PUSH_AUTH_TOKEN_PLACEHOLDER");
                        strUrl.append("&device_id=" + id_user + "");
                        strUrl.append("&device_type=ANDROID");
                        String petName = mAnimal.getName();
                        // The pet name is URL-encoded as UTF-8; a null name is appended as the
                        // text "null".
                        strUrl.append("&petname=" + (petName != null ? URLEncoder.encode(petName, "UTF-8") : petName));
                        strUrl.append("&token=" + regId);
                        // Turns off HTTP keep-alive for the whole process, not just this request.
                        System.setProperty("http.keepAlive", "false");
                        URL myUrl = new URL(strUrl.toString());

                        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                        connection.setConnectTimeout(30000); // 30 sec
                        connection.setReadTimeout(30000); // 30 sec

                        connection.setDoInput(true); // true by default
                        InputStream is = connection.getInputStream();
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                        StringBuilder responseStrBuilder = new StringBuilder();
                        String inputStr;
                        // The response lines are joined without their line breaks before the whole
                        // text is parsed as one JSON object.
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr);
                        streamReader.close();
                        connection.disconnect();

                        JSONObject json = new JSONObject(responseStrBuilder.toString());

                        if (json != null) {
                            try {
                                // Only a status of CREATED is logged, and any other value passes
                                // silently. A missing status key throws JSONException, which the
                                // outer catch of Exception handles.
                                if (json.getString("status").equals("CREATED")) {
                                    Log.d("PUSH REGISTERED", "PUSH REGISTERED");
                                }
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            SimpleStorage.setString(activity, "PUSH_ID", null);
                        }
                    } else {
                        Log.d("PUSH",
                                "No valid google play services apk found");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
