/*
 * Shows a read-only list of one section's questions with the stored answer to each, under the
 * questionnaire name and the section duration. onCreate reads the section and name from the
 * arguments. onActivityCreated fills the header and calls loadAnswers, which adds one row per
 * question. Each time the fragment starts, an analytics event carrying the section id is logged
 * through FlurryAgent.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Section;

public class DisplayAnswersFragment extends Fragment implements Constants {
 
	private Section mCurrentSection;
	private TextView mTitle;
	private String mNameQuestionnaire;
	private TextView mUiTextTime;
	private LinearLayout mListAnswers;
	
	public static DisplayAnswersFragment newInstance(Section section, String nameQuestionnaire) {
		DisplayAnswersFragment displayAnswersFragment = new DisplayAnswersFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", section);
		args.putString("nameQuestionnaire", nameQuestionnaire);
		displayAnswersFragment.setArguments(args);
		return displayAnswersFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From the arguments, which the system keeps when it rebuilds the fragment.
		mCurrentSection = (Section) getArguments().getSerializable("section");
		mNameQuestionnaire = getArguments().getString("nameQuestionnaire");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_answers, null);
		
		mTitle = (TextView) view.findViewById(R.id.title_section);
		mUiTextTime = (TextView) view.findViewById(R.id.time);
		mListAnswers = (LinearLayout) view.findViewById(R.id.listAnswers);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		// Add back button
		setHasOptionsMenu(true);
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// text
		mTitle.setText(mNameQuestionnaire);
		mUiTextTime.setText(mCurrentSection.getDuration());
		
		loadAnswers();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The event name ends with the section id, so id 4 logs section_resultat_4.
		FlurryAgent.logEvent("section_resultat_" + mCurrentSection.getId());
	}
	
	/**
	 * Only the home arrow is consumed, and it acts as the back key. Other items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				getActivity().onBackPressed();
				consumed = true;
				break;
			}
			default: {
				break;
			}
		}
		return consumed;
	}

	/**
	 * Answers are looked up one question at a time, and each row is added at index i, so the rows
	 * keep the section's question order.
	 */
	protected void loadAnswers() {
		for(int i = 0; i < mCurrentSection.getQuestions().size(); i++) {
			
			Question question = mCurrentSection.getQuestions().get(i);
			
			View v = getLayoutInflater(null).inflate(R.layout.item_display_answers_blue, null);
			
			TextView questionView = (TextView) v.findViewById(R.id.label_question);
			// The substitution text replaces the label only when it is non-null, non-empty and not
			// the word "null" in any letter case. Otherwise the plain label is shown.
			if(question.getSubstitution() != null && question.getSubstitution().length() > 0 && !question.getSubstitution().equalsIgnoreCase("null")) {
				questionView.setText(question.getSubstitution());
			} else {
				questionView.setText(question.getLabel());
			}
			
			TextView answerView = (TextView) v.findViewById(R.id.label_answer);
			// A question with no stored answer passes an empty string to whichever formatter below
			// is chosen.
			Answer dbAnswer = Answer.getByQuestionId(getActivity(), question.getId());
			
			// The question type, compared case-insensitively, picks the formatter. booleen, Choix
			// and cumul each have their own. Pays, raceD and raceC share the spinner formatter,
			// which also needs the activity. Any other type shows the raw answer.
			if(question.getType().equalsIgnoreCase("booleen")) {
				answerView.setText(Utils.getTextForBoolean(dbAnswer != null ? dbAnswer.getAnswer() : "", question));
			} else if(question.getType().equalsIgnoreCase("Choix")) {
				answerView.setText(Utils.getTextForChoix(dbAnswer != null ? dbAnswer.getAnswer() : "", question));
			} else if(question.getType().equalsIgnoreCase("cumul")) {
				answerView.setText(Utils.getTextForCumul(dbAnswer != null ? dbAnswer.getAnswer() : "", question));
			} else if(question.getType().equalsIgnoreCase("Pays") || question.getType().equalsIgnoreCase("raceD") || question.getType().equalsIgnoreCase("raceC")) {
				answerView.setText(Utils.getTextForSpinner(dbAnswer != null ? dbAnswer.getAnswer() : "", question, getActivity()));
			} else {
				answerView.setText(dbAnswer != null ? dbAnswer.getAnswer() : "");
			}
			mListAnswers.addView(v,i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
