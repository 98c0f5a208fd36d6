/*
 * Lists the stored animals and offers a "your home" entry and an "add animal" entry.
 * onActivityCreated wires both entries and fills a ListView through AnimalAdapter when animals
 * exist. A row click hands that animal to the host activity's openAnimalInfos. The two entries are
 * gated by values in SimpleStorage: "send_data" must be true for "your home", and "priority" must
 * be at least 1 for "add animal".
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.AnimalAdapter;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.dialog.ChienOuChatDialog;

import java.util.ArrayList;

public class UserInfosFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ArrayList<Animal> mAnimals;
    private AnimalAdapter mAdapter;
    private ListView listView;
    private TextView listview_label;
    private RelativeLayout yourHome;
    private RelativeLayout addAnimal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_infos, null);
        listView = (ListView) view.findViewById(R.id.listview);
        listview_label = (TextView)view.findViewById(R.id.listanimals_label);
        yourHome = (RelativeLayout) view.findViewById (R.id.your_home);
        addAnimal = (RelativeLayout) view.findViewById(R.id.add_animal);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setHasOptionsMenu(true);
        ActionBarActivity activity = ((ActionBarActivity) getActivity());
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        yourHome.setOnClickListener(this);
        addAnimal.setOnClickListener(this);
        // When the list is empty, the list and its label are hidden and no adapter is set, so no
        // row clicks can arrive.
        mAnimals = Animal.getAll(getActivity());
        if (mAnimals.size() == 0) {
            listView.setVisibility(View.GONE);
            listview_label.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            mAdapter = new AnimalAdapter(mAnimals, getActivity());
            mAdapter.notifyDataSetChanged();
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter was built on this same list, so a row position indexes it directly.
        Animal animal = mAnimals.get(position);
        ((FragmentListener) getActivity()).openAnimalInfos(animal);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.your_home:
                // The flag defaults to false when it was never stored, and that path only shows
                // the participation toast.
                if (SimpleStorage.getBoolean(getActivity(), "send_data", false)) {
                    Questionnaire questionnaire = Utils.loadQuestionnaire(getActivity(),
                            "Questionnaire1.json");
                    // Uses the first section of questionnaire 1, refreshed with a null animal
                    // because this entry concerns the home and not an animal.
                    Section section = questionnaire.getSections().get(0);
                    section = Utils.refreshQuestions (getActivity (), questionnaire,
                            section.getId (), null);
                    // The section status is read with a fixed key, the section type and id 0L.
                    int status = DataStatus.getStatus(
                            getActivity (),
                            "S1_H0",
                            DataStatus.TYPE_SECTION,
                            0L);

                    // Any status other than finished opens the blue question list for
                    // questionnaire 1; a finished section opens its answers under the
                    // questionnaire title.
                    if (status != DataStatus.STATUS_FINISHED)
                        ((FragmentListener) getActivity()).openListQuestionsBlue(1);
                    else
                        ((FragmentListener) getActivity ()).openAnswers (
                                questionnaire.getTitle (),
                                section);
                } else Toast.makeText(getActivity(), getResources().getString(R.string.must_accept_participation),
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.add_animal:
                // The value defaults to 0 when unset. At 0 the type dialog stays closed, and at 1
                // or more it opens.
                int priority = SimpleStorage.getInt(getActivity(), "priority", 0);
                if (priority >= 1) {
                    ChienOuChatDialog dialog = new ChienOuChatDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "chienouchat");
                } else {
                    Boolean acceptsSendData = SimpleStorage.getBoolean(getActivity(), "send_data", false);
                    // Resets the tapped entry's background to white before the explanatory toast
                    // is shown.
                    v.setBackgroundColor(getResources().getColor(R.color.white));
                    // The toast says whether the home questions come first or participation must
                    // be accepted, depending on "send_data".
                    if (acceptsSendData)
                        Toast.makeText(getActivity(), getResources().getString(R.string.home_before), Toast.LENGTH_LONG).show();
                    else Toast.makeText(getActivity(), getResources().getString(R.string.must_accept_participation),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
