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
import fr.cyvarex.chiensetchats.objects.Questionnaire;

import java.util.ArrayList;

/**
 * adapter pour afficher la liste des questionnaires.
 * implemente le getItemViewType afin d'afficher un layout different
 * selon le statut du questionnaire.
 */
public class QuestionnaireAdapter extends BaseAdapter {
    /**
     * Must stay below getViewTypeCount(), since ListView indexes its recycled views by these
     * values.
     */
    private static final int TYPE_ANSWERED = 1;
    private static final int TYPE_NOT_ANSWERED = 0;

    //the list of questionnaires to display in questionnaire list
    private ArrayList<Questionnaire> mQuestionnaires;

    private Context mContext;
    /**
     * May be null; the status lookup then uses animal id 0.
     */
    private Animal mAnimal;


    public QuestionnaireAdapter(ArrayList<Questionnaire> questionnaires, Context context, Animal animal) {
        mQuestionnaires = questionnaires;
        mContext = context;
        mAnimal = animal;


    }

    @Override
    public int getItemViewType(int position) {
        Questionnaire questionnaire = getItem(position);
        // Example: with mAnimal null the call becomes getStatus(context, id, TYPE_QUESTIONNAIRE,
        // 0), so the status read is the one stored under animal 0.
        int status = DataStatus.getStatus(mContext, questionnaire.getId(), DataStatus.TYPE_QUESTIONNAIRE, mAnimal != null ? mAnimal.getId() : 0 );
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
    public int getCount() {
        return mQuestionnaires.size();
    }

    @Override
    public Questionnaire getItem(int position) {
        return mQuestionnaires.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionHolder holder;
        View view = convertView;
        Questionnaire questionnaire = getItem(position);
        int type = getItemViewType(position);
        if (view == null) {
            holder = new QuestionHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            switch (type) {
                case TYPE_ANSWERED:
                    view = inflater.inflate(R.layout.item_questionnaire_done, parent, false);
                    break;

                case TYPE_NOT_ANSWERED:
                    view = inflater.inflate(R.layout.item_questionnaire_todo, parent, false);
                    break;

            }
            holder.name = (TextView) view.findViewById(R.id.questionnaire);
            view.setTag(holder);

        } else {
            holder = (QuestionHolder) view.getTag();

        }

        if (questionnaire != null) {
            holder.name.setText(questionnaire.getTitle());
        }

        return view;
    }

    private class QuestionHolder {
        TextView name;
    }
}
