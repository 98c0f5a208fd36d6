/*
 * Lists the questionnaires that fit either one given animal or only an animal type, on a screen
 * with an orange toolbar. Each factory puts either an Animal or a type string into the arguments,
 * and onCreate reads both of them back. onActivityCreated then fills the header, loads a fixed
 * list of questionnaire JSON files and keeps those whose category matches the type. A row tap or
 * an image tap is handed to the host activity, which must be an ActionBarActivity that also
 * implements FragmentListener.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.QuestionnaireAdapter;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Questionnaire;

import java.util.ArrayList;

public class ListQuestionnairesOrangeFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private TextView mName;
	private ListView mListQuestionnaires;
	private QuestionnaireAdapter mAdapter;
	private Animal mAnimal;
	private ArrayList<Questionnaire> mQuestionnaires;
	/**
	 * Compared, ignoring case, with each questionnaire's category. It comes from the arguments and
	 * is replaced by the animal's own type when an animal is given.
	 */
	private String typeAnimal;
	private ImageView mImage;

	/**
	 * Builds the fragment for a known animal. The type is read later from the animal itself, in
	 * onActivityCreated.
	 */
	public static ListQuestionnairesOrangeFragment newInstance(Animal animal) {
		ListQuestionnairesOrangeFragment f = new ListQuestionnairesOrangeFragment();
		Bundle args = new Bundle();
		args.putSerializable("animal", animal);
		f.setArguments(args);
		return f;
	}

	/**
	 * Builds the fragment for a type with no animal, so mAnimal stays null and the header shows a
	 * generic name and a placeholder picture.
	 */
	public static ListQuestionnairesOrangeFragment newInstance(String type) {
		ListQuestionnairesOrangeFragment f = new ListQuestionnairesOrangeFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From the arguments, which the system keeps when it rebuilds the fragment.
		mAnimal = (Animal) getArguments().getSerializable("animal");
		// Each factory sets only one of the two keys, so one of these two fields is null after
		// this.
		typeAnimal = getArguments().getString("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list_questionnaires,
				null);
		mName = (TextView) v.findViewById(R.id.name);

		mListQuestionnaires = (ListView) v
				.findViewById(R.id.listQuestionnaires);
		mImage = (ImageView) v.findViewById(R.id.img);

		// List Questionnaires
		mQuestionnaires = new ArrayList<Questionnaire>();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		// Needed so that onOptionsItemSelected receives the toolbar's home (up) button.
		setHasOptionsMenu(true);
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		((FragmentListener) getActivity())
				.setToolBarBackgroundColor(getResources().getColor(
						R.color.orange));
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.menu_activities_tests);

        if (mAnimal != null) {
		typeAnimal = mAnimal.getType();
		mName.setText(mAnimal.getName());

        // With no stored picture, the placeholder is chosen by an exact, case-sensitive match with
        // the dog string. Any other type gets the cat placeholder.
        if(mAnimal.getImage() == null) {
            if (mAnimal.getType().equals(getActivity().getResources().getString(R.string.dog))) {
			    mImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_dog));
		    } else {
			    mImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_cat));
		    }
        } else {
        	mImage.setImageBitmap(Utils.loadImageFromStorage(mAnimal.getImage(), getActivity().getApplicationContext()));
        }
        } else {
            // Without an animal, the type is matched against the cat string ignoring case. Any
            // other value, the dog string included, takes the dog branch.
            if(typeAnimal.equalsIgnoreCase(getActivity().getResources().getString(R.string.cat))) {
                mName.setText(getActivity().getResources().getString(R.string.one_cat));
                mImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_cat));
            } else {
                mName.setText(getActivity().getResources().getString(R.string.one_dog));
                mImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_dog));
            }

        }


		mImage.setClickable(true);
		// The tap only does something when an animal is set; see onClick.
		mImage.setOnClickListener(this);

		// Load data from JSON
		ArrayList<String> fileNames = new ArrayList<String>();
		fileNames.add("Questionnaire4.json");
		fileNames.add("Questionnaire5.json");
		fileNames.add("Questionnaire6.json");
		fileNames.add("Questionnaire7.json");
		fileNames.add("Questionnaire8.json");
		fileNames.add("Questionnaire9.json");
		fileNames.add("Questionnaire12.json");
		fileNames.add("Questionnaire13.json");
		fileNames.add("Questionnaire14.json");
		fileNames.add("Questionnaire15.json");
		fileNames.add("Questionnaire16.json");
		fileNames.add("Questionnaire19.json");

		// Files that fail to load give null and are skipped. The rows keep the order of this list.
		for (String fileName : fileNames) {
			Questionnaire questionnaire = Utils.loadQuestionnaire(
					getActivity(), fileName);
			if (questionnaire != null) {
						if (questionnaire.getCategory().equalsIgnoreCase(
								typeAnimal)) {
							mQuestionnaires.add(questionnaire);
						}
			}
		}

		// The adapter gets this same list, so a click position indexes mQuestionnaires directly.
		// mAnimal may be null here.
		mAdapter = new QuestionnaireAdapter(mQuestionnaires, getActivity(), mAnimal);
		mAdapter.notifyDataSetChanged();

		mListQuestionnaires.setAdapter(mAdapter);
		mListQuestionnaires.setOnItemClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// Only the home button is consumed. Any other item returns false, so the activity can
		// still handle it.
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
        // With an animal, the section list opens for that animal; otherwise it opens for the bare
        // type string.
        if (mAnimal != null) {
		    ((FragmentListener) getActivity()).openListSections(mAnimal,
				    mQuestionnaires.get(position));
        }
        else {
		    ((FragmentListener) getActivity()).openListSections(typeAnimal,
				    mQuestionnaires.get(position));
        }
	}

	@Override
	public void onClick(View v) {
        if(mAnimal != null) {
		    ((FragmentListener) getActivity()).openAnimalInfos(mAnimal, true);
        }
	}
}
