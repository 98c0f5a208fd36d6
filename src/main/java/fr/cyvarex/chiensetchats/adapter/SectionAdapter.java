/*
 * Lists sections by title, marking finished ones with their own row layout. The row kind comes
 * from DataStatus.getStatus for the section, scoped to the animal's id or to 0 without an animal,
 * and only STATUS_FINISHED counts as done. getView inflates the layout for that kind, keeps its
 * TextView in a holder and sets the section title.
 */
package fr.cyvarex.chiensetchats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.objects.Section;

import java.util.ArrayList;

/**
 * adapter pour afficher les différentes sections de la variété d'animaux
 */
public class SectionAdapter extends BaseAdapter {
    /**
     * Must stay below getViewTypeCount(), since ListView indexes its recycled views by these
     * values.
     */
    private static final int TYPE_ANSWERED = 1;
    private static final int TYPE_NOT_ANSWERED = 0;

    //the list of section to display in sections list
    private ArrayList<Section> mSections;

    private Context mContext;
    /**
     * Optional; when null, statuses are read under animal id 0.
     */
    private Animal mAnimal;


    public SectionAdapter(ArrayList<Section> sections, Context context, Animal animal) {
        mSections = sections;
        mContext = context;
        mAnimal = animal;


    }

    @Override
    public int getCount() {
        return mSections.size();
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getItem(position);
        int status = DataStatus.getStatus(mContext, section.getId(), DataStatus.TYPE_SECTION, mAnimal != null ? mAnimal.getId() : 0);
        if (status == DataStatus.STATUS_FINISHED) {
            return TYPE_ANSWERED;
        } else {
            return TYPE_NOT_ANSWERED;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public Section getItem(int position) {
        return mSections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionHolder holder;
        View view = convertView;
        Section section = getItem(position);
        int type = getItemViewType(position);
        if (view == null) {
            holder = new QuestionHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            switch (type) {
                case TYPE_ANSWERED:
                    view = inflater.inflate(R.layout.item_section_done, parent, false);

                    break;

                case TYPE_NOT_ANSWERED:
                    view = inflater.inflate(R.layout.item_questionnaire_todo, parent, false);
                    break;


            }
            // Both item_section_done and item_questionnaire_todo must therefore carry that id;
            // recycled rows skip this lookup and read the holder from the tag.
            holder.name = (TextView) view.findViewById(R.id.questionnaire);
            view.setTag(holder);

        } else {
            holder = (QuestionHolder) view.getTag();

        }

        if (section != null) {
            holder.name.setText(section.getTitle());
        }

        return view;
    }

    private class QuestionHolder {
        TextView name;
    }
}
