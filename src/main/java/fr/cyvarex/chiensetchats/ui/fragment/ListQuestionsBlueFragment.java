/*
 * Shows the questions of the first section of one questionnaire, with a progress bar and a send
 * button in the list footer. onActivityCreated loads "Questionnaire<id>.json", takes that section
 * back from Utils.refreshQuestions and binds its questions to the adapter. onResume refreshes the
 * progress and, once a question has been opened, scrolls to the end of the list. Send checks the
 * required answers first. For questionnaire 1 it marks the section finished; for any other id it
 * builds and stores an Animal from the answers (a cat for 2, a dog otherwise) and links the
 * section's answers to it. Every successful send then calls Utils.sendSections and pops the back
 * stack.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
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

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.QuestionBlueAdapter;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListQuestionsBlueFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView mListQuestions;
	private QuestionBlueAdapter mAdapter;
	private TextView mTitle, mTime;
	private ArrayList<Question> mQuestions;
	private Questionnaire mQuestionnaire;
	private Section mSection;
	private Button mSend;
	/**
	 * Read from the arguments in onCreate. It picks the JSON file to load and the branch that runs
	 * on send.
	 */
	private int idCurrentQuestionnaire;
	/**
	 * Set when a question is opened so that coming back scrolls to the end. Nothing here resets
	 * it, so it stays on for every later resume.
	 */
	private boolean mScrollDownOnResume;
	private ProgressBar mProgressBar;
    private boolean DISABLE_ANIMATION = false;

	public static ListQuestionsBlueFragment newInstance(int idQuestionnaire) {
		ListQuestionsBlueFragment f = new ListQuestionsBlueFragment();
		Bundle args = new Bundle();
		args.putInt("idQuestionnaire", idQuestionnaire);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From the arguments, which the system keeps when it rebuilds the fragment.
		idCurrentQuestionnaire = getArguments().getInt("idQuestionnaire");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list_questions_blue,
				null);
		mTitle = (TextView) v.findViewById(R.id.title_section);
		mListQuestions = (ListView) v.findViewById(R.id.listOfBlueQuestions);
		mTime = (TextView) v.findViewById(R.id.time);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		View footer = getLayoutInflater(null).inflate(
				R.layout.footer_listview, null, false);
		// The send button lives in a footer row, not in the fragment layout.
		mSend = (Button) footer.findViewById(R.id.sendQuestionnaire);
		mSend.setBackgroundColor(getResources().getColor(R.color.blue));
		mSend.setOnClickListener(this);
		setHasOptionsMenu(true);
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mQuestionnaire = Utils.loadQuestionnaire(getActivity(),
				"Questionnaire" + idCurrentQuestionnaire + ".json");
		// Only the first section is used. mSection is then replaced by what Utils.refreshQuestions
		// returns for that section's id, and its questions feed the list.
		mSection = mQuestionnaire.getSections().get(0);
		mSection = Utils.refreshQuestions(getActivity(), mQuestionnaire,
				mSection.getId(), null);
		mQuestions = mSection.getQuestions();

		mTitle.setText(mQuestionnaire.getTitle());
		mTime.setText(mSection.getDuration());

		mAdapter = new QuestionBlueAdapter(mQuestions, getActivity());
		mAdapter.notifyDataSetChanged();
		// The footer is added before setAdapter because older Android versions refuse
		// addFooterView once an adapter is set.
		mListQuestions.addFooterView(footer);
		mListQuestions.setAdapter(mAdapter);
		mListQuestions.setOnItemClickListener(this);
		// This is only a starting value; onResume, which runs after this, sets the real percent.
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including each return from a question screen.
		FlurryAgent.logEvent("questionnaire_"+idCurrentQuestionnaire);
		FlurryAgent.logEvent("section_"+mSection.getId());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on each resume, so answers given on the question screen show up in the bar
		// when the user comes back.
		mProgressBar.setProgress(Utils.getProgressBarPercent(getActivity(),
				idCurrentQuestionnaire, mSection, 0L));

		if (mScrollDownOnResume && mListQuestions != null
				&& mListQuestions.getCount() > 0) {
			// The 500 ms delay lets the list lay out first. getCount includes the footer, so the
			// last position is the send button: with 5 questions getCount is 6 and row 5 is
			// selected.
			mListQuestions.postDelayed(new Runnable() {
				@Override
				public void run() {
                    mListQuestions.setSelection(mListQuestions.getCount() - 1);
				}
			}, 500);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			consumed = true;
			break;
		}
		return consumed;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 to n-1 are the question rows. The questionnaire id is kept as a string and
		// parsed to an int for the activity.
		mScrollDownOnResume = true;
		((FragmentListener) getActivity()).openQuestionBlue(Integer
				.parseInt(mQuestionnaire.getId()), mSection, mQuestions.get(
				position).getId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendQuestionnaire:
			Answer answer;
			boolean sectionIsComplete = true;

			// Checks that every required question has an answer
			for (int i = 0; i < mQuestions.size(); i++) {
				// A question counts as answered when an Answer is stored for its id. The loop
				// stops at the first required question that has none.
				answer = Answer.getByQuestionId(getActivity(), mQuestions.get(i)
						.getId());
				if (answer == null) {
					// Required only when the flag is exactly the string "true". Any other value,
					// "True" included, is treated as optional.
					if (mQuestions.get(i).getRequired().equals("true")) {
						sectionIsComplete = false;
						break;
					}
				}
			}
			if (sectionIsComplete) {
				// Questionnaire 1 creates no animal: it stores a finished status for the section,
				// ties its answers to animal id 0 and sets "priority" to 1.
				if (idCurrentQuestionnaire == 1) {
					DataStatus dataStatus = new DataStatus(-1L, DataStatus.TYPE_SECTION,
							mSection.getId(), DataStatus.STATUS_FINISHED, 0L);
					dataStatus.insert(getActivity());
					Answer.setAnimalBySectionId(getActivity(), mSection.getId(), 0L);

					Utils.sendSections(getActivity());
					SimpleStorage.setInt(getActivity(), "priority", 1);

					getActivity().getSupportFragmentManager().popBackStack();
				} else if (idCurrentQuestionnaire == 2) {

					// Questionnaire 2 builds a cat from the answers; the new animal's id is then
					// used to tie the section's answers to it.
					Animal animal = saveAnimalInDb(0);
					Answer.setAnimalBySectionId(getActivity(), mSection.getId(),
							animal.getId());

					Utils.sendSections(getActivity());
					getActivity().getSupportFragmentManager().popBackStack();
				} else {

					// Every other questionnaire id builds a dog the same way.
					Animal animal = saveAnimalInDb(1);
					Answer.setAnimalBySectionId(getActivity(), mSection.getId(),
							animal.getId());

					Utils.sendSections(getActivity());
					getActivity().getSupportFragmentManager().popBackStack();
				}
			} else {
				Toast.makeText(getActivity(),
                        "Vous n'avez pas répondu à toutes les questions",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * A type of 0 reads the cat answers (ids ending in C0, RaceC.json, the cat string); any other
	 * value reads the dog answers (D0, RaceD.json). A missing answer leaves its field null. Race
	 * and gender answers hold keys that are turned into display names further down. Returns the
	 * animal after insert, and the caller uses its id.
	 */
	protected Animal saveAnimalInDb(int type) {
		String name;
		String raceP;
		String raceS;
		String genre;
		String image;
		String annee;
		String poids;
		String kindOfAnimal;
		String fileName;
		if (type == 0) {
			Answer answer = Answer.getByQuestionId(getActivity(),
					"q1_S1_C0");
			if (answer != null) {
				name = answer.getAnswer();
			} else {
				name = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q4_S1_C0");
			if (answer != null) {
				raceP = answer.getAnswer();
			} else {
				raceP = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q8_S1_C0");
			if (answer != null) {
				raceS = answer.getAnswer();
			} else {
				raceS = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q14_S1_C0");
			if (answer != null) {
				genre = answer.getAnswer();
			} else {
				genre = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q3_S1_C0");
			if (answer != null) {
				image = answer.getAnswer();
			} else {
				image = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q9_S1_C0");
			if (answer != null) {
				annee = answer.getAnswer();
			} else {
				annee = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q12_S1_C0");
			if (answer != null) {
				poids = answer.getAnswer();
			} else {
				poids = null;
			}
			kindOfAnimal = getActivity().getResources().getString(R.string.cat);
			fileName = "RaceC.json";
		} else {
			Answer answer = Answer.getByQuestionId(getActivity(),
					"q1_S1_D0");
			if (answer != null) {
				name = answer.getAnswer();
			} else {
				name = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q4_S1_D0");
			if (answer != null) {
				raceP = answer.getAnswer();
			} else {
				raceP = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q8_S1_D0");
			if (answer != null) {
				raceS = answer.getAnswer();
			} else {
				raceS = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q14_S1_D0");
			if (answer != null) {
				genre = answer.getAnswer();
			} else {
				genre = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q3_S1_D0");
			if (answer != null) {
				image = answer.getAnswer();
			} else {
				image = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q9_S1_D0");
			if (answer != null) {
				annee = answer.getAnswer();
			} else {
				annee = null;
			}
			answer = Answer.getByQuestionId(getActivity(), "q12_S1_D0");
			if (answer != null) {
				poids = answer.getAnswer();
			} else {
				poids = null;
			}
			kindOfAnimal = getActivity().getResources().getString(R.string.dog);
			fileName = "RaceD.json";
		}

		boolean racePFound = false;
		boolean raceSFound = false;

		// The race file maps an integer key to a name, and the answer holds that key as text. So
		// an answer "12" matches key 12 and is replaced by that key's name.
		LinkedHashMap<Integer, String> races = Utils.getContentFromJSON(
				getActivity(), fileName);
		// There is no break, because both races are looked up in the same pass; if both answers
		// hold the same key, both are found.
		for (Map.Entry<Integer, String> race : races.entrySet()) {
			if (race.getKey().toString().equals(raceP)) {
				raceP = race.getValue();
				racePFound = true;
			}
			if (race.getKey().toString().equals(raceS)) {
				raceS = race.getValue();
				raceSFound = true;
			}
		}

		// The gender key becomes its choice label only when the gender question is in this
		// section's list. Otherwise genre keeps the raw answer.
		for (int i = 0; i < mQuestions.size(); i++) {
			if (mQuestions.get(i).getId().equals("q14_S1_D0") || mQuestions.get(i).getId().equals("q14_S1_C0")) {
				for (Map.Entry<String, String> existingGenre : mQuestions.get(i).getChoices().entrySet()) {
					if (existingGenre.getKey().toString().equals(genre)) {
						genre = existingGenre.getValue();
						break;
					}
				}
			}
		}

        // The picture is renamed to "<name>.jpg" in its own folder, or "<name>_2.jpg" and so on
        // when another animal's picture has that name. The new path is saved once renamed.
        if(image != null) {
            // On renomme l'image avec le nom de l'animal
            File imageFile = new File(image);
            File newImageFile = new File(imageFile.getParent(),name+".jpg");
            // The check also matches the picture itself: a file already named "<name>.jpg" is
            // moved to "<name>_2.jpg".
            for (int i = 2; newImageFile.exists(); i++) {
                newImageFile = new File(imageFile.getParent(), name + "_" + i + ".jpg");
            }
            if (imageFile.renameTo(newImageFile)) {
                image = newImageFile.getAbsolutePath();
            }
        }


		// A race that was not found in the file is stored as the "don't know" string. The id -1L
		// is passed in before insert.
		Animal animal = new Animal(-1L, name, image,
				(racePFound ? raceP : getString(R.string.dontKnow)),
				(raceSFound ? raceS : getString(R.string.dontKnow)),
				genre, annee, poids, kindOfAnimal, 0, false, false);
		animal.insert(getActivity());

		return animal;
	}

}
