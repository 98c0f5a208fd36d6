/*
 * Shows a questionnaire's title, introduction and sections under a header for either a given
 * animal or, when none is given, a generic cat or dog. Each newInstance variant stores either an
 * animal or a type string together with the questionnaire. onCreate reads these back, and
 * onActivityCreated fills the header and sizes the section list to its full content height.
 * Tapping a section opens its intro, or its stats once it is finished for the animal; without an
 * animal a toast explains why it cannot open. Tapping the photo opens the animal's details.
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
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.SectionAdapter;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;

import java.util.ArrayList;

public class ListSectionsOrangeFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

    private ArrayList<Section> mSections;
    private Questionnaire mCurrentQuestionnaire;
    private SectionAdapter mAdapter;
    private TextView mTitle, mDescription, mName;
    private ImageView mPhoto;
    private Animal mAnimal;
    /**
     * typeAnimal first comes from the arguments and is overwritten by the animal's own type when
     * an animal is present.
     */
    private String typeAnimal, nameAnimal;

    private ListView mListSections;


    /**
     * Only one of animal or type is stored, so onActivityCreated relies on type being non-null
     * whenever animal is absent.
     */
    public static ListSectionsOrangeFragment newInstance(Animal animal, Questionnaire questionnaire){
        ListSectionsOrangeFragment f = new ListSectionsOrangeFragment();
        Bundle args = new Bundle();
        args.putSerializable("animal", animal);
        args.putSerializable("questionnaire", questionnaire);
        f.setArguments(args);
        return f;
    }

    public static ListSectionsOrangeFragment newInstance(String type, Questionnaire questionnaire){
        ListSectionsOrangeFragment f = new ListSectionsOrangeFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putSerializable("questionnaire", questionnaire);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From the arguments, which the system keeps when it rebuilds the fragment.
        mAnimal = (Animal) getArguments().getSerializable("animal");
        typeAnimal = getArguments().getString("type");
        mCurrentQuestionnaire = (Questionnaire) getArguments().getSerializable("questionnaire");
    }

    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_sections, null);

        mName = (TextView) view.findViewById(R.id.name);
        mTitle = (TextView) view.findViewById(R.id.title);
        mDescription = (TextView) view.findViewById(R.id.description);
        mListSections = (ListView) view.findViewById(R.id.listSections);
        mPhoto = (ImageView) view.findViewById(R.id.photo);

        return view;
    }

    public void onActivityCreated(android.os.Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setHasOptionsMenu(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((FragmentListener) getActivity()).setToolBarBackgroundColor(getResources().getColor(R.color.orange));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_activities_tests);

        nameAnimal = "";

        if(mAnimal != null){
            nameAnimal = mAnimal.getName();
            typeAnimal = mAnimal.getType();

            mName.setText(mAnimal.getName());

            // With no stored image, the placeholder depends on the animal's type compared exactly
            // with the localized dog string; any other type gets the cat placeholder.
            if(mAnimal.getImage() == null){
                if(mAnimal.getType().equals(getActivity().getResources().getString(R.string.dog)))
                    mPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_dog));
                else
                    mPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_cat));
            }
            else{
                mPhoto.setImageBitmap(Utils.loadImageFromStorage(mAnimal.getImage(), getActivity().getApplicationContext()));
            }
        }
        else{
            // With no animal, a case-insensitive match against the localized cat string picks the
            // generic cat name and picture; any other type gets the dog ones.
            if(typeAnimal.equalsIgnoreCase(getActivity().getResources().getString(R.string.cat))){
                mName.setText(getActivity().getResources().getString(R.string.one_cat));
                mPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_cat));
            }
            else{
                mName.setText(getActivity().getResources().getString(R.string.one_dog));
                mPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_dog));
            }
        }

        mPhoto.setClickable(true);
        mPhoto.setOnClickListener(this);

        mTitle.setText(mCurrentQuestionnaire.getTitle());
        mDescription.setText(mCurrentQuestionnaire.getIntroduction());

        mSections = mCurrentQuestionnaire.getSections();

        mAdapter = new SectionAdapter(mSections, getActivity(), mAnimal);

        // Called after the adapter exists and before setAdapter, since it asks the adapter for
        // rows directly.
        setListViewHeight();

        mAdapter.notifyDataSetChanged();

        mListSections.setAdapter(mAdapter);
        mListSections.setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("questionnaire_" + mCurrentQuestionnaire.getId());
    }

    /**
     * Measures every row unconstrained and sets the list height to their sum plus one divider
     * between each pair, so every row shows without the list scrolling on its own. Three rows of
     * 100 px with 2 px dividers give 304 px. Math.max keeps an empty adapter at 0 instead of a
     * negative divider count.
     */
    protected void setListViewHeight() {
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, mListSections);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListSections.getLayoutParams();
        params.height = totalHeight + (mListSections.getDividerHeight() * Math.max(mAdapter.getCount() - 1, 0));
        mListSections.setLayoutParams(params);
        mListSections.requestLayout();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A section with no questions only shows a toast.
        if(mSections.get(position).getQuestions().size() != 0){
            if(mAnimal != null){
                // An unfinished section opens its intro, and a finished one opens its stats; the
                // questionnaire id string is parsed as an int for both.
                if(DataStatus.getStatus(getActivity(), mSections.get(position).getId(), DataStatus.TYPE_SECTION, mAnimal.getId()) != DataStatus.STATUS_FINISHED)
                    ((FragmentListener)getActivity()).openIntroSection(Integer.parseInt(mCurrentQuestionnaire.getId()), mAnimal, mSections.get(position));
                else
                    ((FragmentListener)getActivity()).openStats(Integer.parseInt(mCurrentQuestionnaire.getId()), mAnimal, mSections.get(position));
            }
            else{
                // Without an animal, the stored send_data flag picks the message: must_have_a when
                // true, must_accept_participation otherwise.
                if(SimpleStorage.getBoolean(getActivity(), "send_data", false))
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.must_have_a), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.must_accept_participation), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_questions), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item){
        boolean returnValue;
        switch(item.getItemId()){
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
    public void onClick(View v) {
        // Taps on the photo do nothing when the header shows a generic animal.
        if(mAnimal != null){
            ((FragmentListener) getActivity()).openAnimalInfos(mAnimal, true);
        }
    }
}
