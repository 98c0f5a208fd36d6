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

/**
 * Read-only summary of the stored answers for every question of one section.
 */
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
		ActionBarActivity action = (ActionBarActivity) getActivity();
		action.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// text
		mTitle.setText(mNameQuestionnaire);
		mUiTextTime.setText(mCurrentSection.getDuration());
		
		loadAnswers();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Logs an analytics event each time the fragment starts, not just once. The section id is
		// in the name, e.g. id 4 gives "section_resultat_4".
		FlurryAgent.logEvent("section_resultat_" + mCurrentSection.getId());
	}
	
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

	protected void loadAnswers() {
		// Row i is added at position i, so rows follow the section's question order.
		for(int i = 0; i < mCurrentSection.getQuestions().size(); i++) {
			
			Question myQuestion = mCurrentSection.getQuestions().get(i);
			
			View v = getLayoutInflater(null).inflate(R.layout.item_display_answers_blue, null);
			
			TextView question = (TextView) v.findViewById(R.id.label_question);
			// The substitution wins only when non-null, non-empty and not the literal text "null"
			// in any case. Otherwise the label is shown.
			if(myQuestion.getSubstitution() != null && myQuestion.getSubstitution().length() > 0 && !myQuestion.getSubstitution().equalsIgnoreCase("null")) {
				question.setText(myQuestion.getSubstitution());
			} else {
				question.setText(myQuestion.getLabel());
			}
			
			TextView answer = (TextView) v.findViewById(R.id.label_answer);
			// A question with no stored answer passes an empty string to the formatters, or shows
			// nothing.
			Answer dbAnswer = Answer.getByQuestionId(getActivity(), myQuestion.getId());
			
			// Type names match case-insensitively. Pays, raceD and raceC use the spinner
			// formatter, which needs a Context. Unknown types show the raw stored answer.
			if(myQuestion.getType().equalsIgnoreCase("booleen")) {
				answer.setText(Utils.getTextForBoolean(dbAnswer != null ? dbAnswer.getAnswer() : "", myQuestion));
			} else if(myQuestion.getType().equalsIgnoreCase("Choix")) {
				answer.setText(Utils.getTextForChoix(dbAnswer != null ? dbAnswer.getAnswer() : "", myQuestion));
			} else if(myQuestion.getType().equalsIgnoreCase("cumul")) {
				answer.setText(Utils.getTextForCumul(dbAnswer != null ? dbAnswer.getAnswer() : "", myQuestion));
			} else if(myQuestion.getType().equalsIgnoreCase("Pays") || myQuestion.getType().equalsIgnoreCase("raceD") || myQuestion.getType().equalsIgnoreCase("raceC")) {
				answer.setText(Utils.getTextForSpinner(dbAnswer != null ? dbAnswer.getAnswer() : "", myQuestion, getActivity()));
			} else {
				answer.setText(dbAnswer != null ? dbAnswer.getAnswer() : "");
			}
			mListAnswers.addView(v,i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
