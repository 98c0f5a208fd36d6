/*
 * Lists one link row for each animal that has a positive embrittlement level and has not sent it,
 * inside the shared intro-section layout, and hides the parts of that layout it does not use. A
 * tap on a row reads the animal name from the tapped view's tag and picks a questionnaire file
 * from the level and from whether the type matches the cat string. It then loads that file and
 * asks the host activity, which must implement FragmentListener, to open the questionnaire's first
 * section. Views are bound in onCreateView and filled in onActivityCreated, so loadLink depends on
 * that order.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;

import java.util.ArrayList;

public class FragilisationFragment extends Fragment implements View.OnClickListener{

    private TextView intro_label, intro_text, howTo_label, howTo_text,mTitle;
    private ImageView button_goToQuestions;
    private Button switch_text_video;
    private LinearLayout goToQuestions;
    private RelativeLayout mProgression;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intro_section, null);
        intro_label = (TextView) view.findViewById(R.id.intro_label);
        intro_text = (TextView) view.findViewById(R.id.intro_text);
        howTo_label = (TextView) view.findViewById(R.id.howTo_label);
        switch_text_video = (Button) view.findViewById(R.id.switch_text_video);
        howTo_text = (TextView) view.findViewById(R.id.howTo_text);
        mProgression = (RelativeLayout) view.findViewById(R.id.progression);
        mTitle=(TextView) view.findViewById(R.id.title_section);
        goToQuestions = (LinearLayout) view.findViewById(R.id.insertLinkToQuestions);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // The label and the title show the same string.
        intro_label.setText(getActivity().getResources().getString(R.string.menu_important_actualisation));
        mTitle.setText(getActivity().getResources().getString(R.string.menu_important_actualisation));
        intro_text.setText(getActivity().getResources().getString(R.string.fragilite_description));
        // The shared layout's how-to text, text/video switch and progression are not used on this
        // screen.
        howTo_label.setVisibility(View.GONE);
        switch_text_video.setVisibility(View.GONE);
        howTo_text.setVisibility(View.GONE);
        mProgression.setVisibility(View.GONE);
        loadLink(Animal.getAll(getActivity()));
    }

    /**
     * The insertion index i counts only the rows added, so rows keep the list order: for animals A
     * (level 0), B (level 2, unsent) and C (level 1, unsent), B goes in at 0 as "Actualisation 2 -
     * B" and C goes in at 1.
     */
    protected void loadLink(ArrayList<Animal> animals) {
        int i = 0;
        for (Animal animal : animals) {
            if(!animal.hasSentEmbrittlement() && animal.getEmbrittlement()>0) {
                View v = getLayoutInflater(null).inflate(R.layout.item_link_to_questions, null);
                TextView label = (TextView) v.findViewById(R.id.goTo_label);
                button_goToQuestions = (ImageView) v.findViewById(R.id.button_goToQuestions);
                button_goToQuestions.setOnClickListener(this);
                // The name on the tag is what onClick reads back to find the animal.
                button_goToQuestions.setTag(animal.getName());
                label.setText("Actualisation " + animal.getEmbrittlement() + " - " + animal.getName().toUpperCase());
                // The container's tag is overwritten for each row, so it ends with the last listed
                // animal's name, and a tap on the container opens that animal.
                goToQuestions.setTag(animal.getName());
                goToQuestions.addView(v, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                i++;
            }
        }
        goToQuestions.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String fileName = "";

        String animalName = (String) v.getTag();
        Animal animal = Animal.getByName(getActivity(), animalName);

        // Level 1 picks one pair of files and any other level picks the other. The type is
        // compared with the localized cat string, so a cat at level 2 gets Questionnaire18.json
        // and any non-cat type at level 1 gets Questionnaire10.json.
        if (animal.getEmbrittlement() == 1) {
            if (animal.getType().equals(getActivity().getResources().getString(R.string.cat))){
                fileName="Questionnaire17.json";
            }else{
                fileName="Questionnaire10.json";
            }

        } else {
            if (animal.getType().equals(getActivity().getResources().getString(R.string.cat))){
                fileName="Questionnaire18.json";
            }else{
                fileName="Questionnaire11.json";
            }
        }

        // The questionnaire id must parse as an int, the host must implement FragmentListener, and
        // the questionnaire needs at least one section, or this line throws.
        Questionnaire questionnaire = Utils.loadQuestionnaire(getActivity(), fileName);
        ((FragmentListener)getActivity()).openIntroSection(Integer.parseInt(questionnaire.getId()), animal, questionnaire.getSections().get(0));

    }
}
