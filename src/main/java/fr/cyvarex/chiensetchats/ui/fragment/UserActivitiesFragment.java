/*
 * Shows the stored animals as tappable pictures, plus a "dogs" entry and a "cats" entry for each
 * type not yet owned. onActivityCreated loads every animal, inflates one row per animal into a
 * LinearLayout and hides whichever type entries are already covered. onClick passes either the
 * tapped animal or a type string to the host activity, which must implement FragmentListener.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.AnimalAdapter;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;

import java.util.ArrayList;

public class UserActivitiesFragment extends Fragment implements View.OnClickListener {
    /**
     * Filled in onActivityCreated and read again in onClick to turn a tapped picture's tag back
     * into its animal.
     */
    private ArrayList<Animal> mAnimals;
    private AnimalAdapter mAdapter;
    private LinearLayout listView;
    private TextView listview_label;
    private View listview_underline;
    private RelativeLayout dogs;
    private RelativeLayout cats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_activities, null);
        listView = view.findViewById(R.id.listAnimals);
        listview_label = view.findViewById(R.id.listview_label);
        listview_underline = view.findViewById(R.id.listview_underline_label);
        dogs = view.findViewById(R.id.dogs);
        cats = view.findViewById(R.id.cats);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        mAnimals = Animal.getAll(getActivity());
        if (mAnimals.size() == 0) {
            listView.setVisibility(View.GONE);
            listview_label.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            for (int i=0; i<mAnimals.size(); i++) {
                // Each row is inflated without a parent and added at index i, so rows keep the
                // order of the list.
                View v = getLayoutInflater(null).inflate(R.layout.item_animal, null);
                ImageView img = v.findViewById(R.id.img);
                TextView name = v.findViewById(R.id.name);
                name.setText(mAnimals.get(i).getName());
                // A saved image path is loaded from storage. Otherwise the placeholder is chosen
                // by an exact, case-sensitive match with the dog string, and any other type gets
                // the cat placeholder.
                if (mAnimals.get(i).getImage() != null) {
                    img.setImageBitmap(Utils.loadImageFromStorage(mAnimals.get(i).getImage(), getActivity().getApplicationContext()));
                } else {
                    if (mAnimals.get(i).getType().equals(getResources().getString(R.string.dog)))
                        img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_dog));
                    else img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_cat));
                }
                // The id travels in the tag because every picture shares R.id.img. onClick
                // compares it with equals against getId.
                img.setTag(mAnimals.get(i).getId());
                img.setOnClickListener(this);
                listView.addView(v, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        Boolean hasCat = false;
        Boolean hasDog = false;
        // Stops at the first animal whose type matches the dog string, ignoring case.
        for (Animal animal : mAnimals) {
            if (hasDog){
                break;
            } else if (animal.getType().equalsIgnoreCase(getResources().getString(R.string.dog))){
                hasDog = true;
                break;
            }
        }
        for (Animal animal : mAnimals) {
            if (hasCat){
                break;
            } else if (animal.getType().equalsIgnoreCase(getResources().getString(R.string.cat))){
                hasCat = true;
                break;
            }
        }
        // An owned type loses its entry, and only a still-visible entry listens for clicks.
        if (hasDog) {
            dogs.setVisibility(View.GONE);
        } else {
            dogs.setOnClickListener(this);
        }
        if (hasCat) {
            cats.setVisibility(View.GONE);
        } else {
            cats.setOnClickListener(this);
        }
        // When both types are owned there is nothing left to add, so the label and its underline
        // are hidden too.
        if (hasDog && hasCat){
            listview_label.setVisibility(View.GONE);
            listview_underline.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The cases are told apart by view id. For pictures, the tag then picks the animal, and
        // only the first match opens.
        switch (v.getId()) {
            case R.id.img :
                for (Animal animal : mAnimals) {
                    if (v.getTag().equals(animal.getId())) {
                        ((FragmentListener) getActivity()).openListQuestionnaires(animal);
                        break;
                    }
                }
                break;
            case R.id.cats :
                ((FragmentListener) getActivity()).openListQuestionnaires(getActivity().getResources().getString(R.string.cat));
                break;
            case R.id.dogs :
                ((FragmentListener) getActivity()).openListQuestionnaires(getActivity().getResources().getString(R.string.dog));
                break;
        }
    }
}
