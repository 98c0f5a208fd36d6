/*
 * Lists the questions of a section for one animal, showing the question label until an answer
 * exists for that question and animal, then the answer as readable text. getItemViewType and
 * getView both query answers by question id and the animal's id, so the adapter needs a non-null
 * animal. Views are recycled per row kind through a holder for the single TextView. Answer text is
 * formatted per question type by Utils helpers.
 */
package fr.cyvarex.chiensetchats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Question;

import java.util.ArrayList;

/**
 * adapter pour afficher les questions d'un animal, avec la réponse donnée lorsqu'il y en a une
 */
public class QuestionOrangeAdapter extends BaseAdapter implements Constants {
    /**
     * 0 and 1 index ListView's recycled-view pools, so they must stay below getViewTypeCount().
     */
    private static final int TYPE_ANSWERED = 1;
    private static final int TYPE_NOT_ANSWERED = 0;

    //the list of Questions to display
    private ArrayList<Question> mQuestions;

    private Context mContext;
    /**
     * Animal whose answers are shown; its id scopes every answer lookup, so the same question can
     * read as answered for one animal and unanswered for another.
     */
    private Animal mAnimal;


    public QuestionOrangeAdapter(ArrayList<Question> questions, Context context, Animal animal) {
        mQuestions = questions;
        mContext = context;
        mAnimal = animal;


    }

    @Override
    public int getCount() {
        return mQuestions.size();
    }

    @Override
    public int getItemViewType(int position) {
        Question question = getItem(position);

        Answer answer = Answer.getByQuestionIdAndAnimalId(mContext, question.getId(), mAnimal.getId());

        if (answer != null)
            return TYPE_ANSWERED;
        else
            return TYPE_NOT_ANSWERED;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public Question getItem(int position) {
        return mQuestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionHolder holder;
        View view = convertView;
        Question question = getItem(position);
        int type = getItemViewType(position);
        if (view == null) {
            holder = new QuestionHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            switch (type) {
                case TYPE_ANSWERED:
                    view = inflater.inflate(R.layout.item_question_orange_done, parent, false);
                    holder.name = (TextView) view.findViewById(R.id.question);
                    break;

                case TYPE_NOT_ANSWERED:
                    view = inflater.inflate(R.layout.item_question_orange_todo, parent, false);
                    holder.name = (TextView) view.findViewById(R.id.question);
                    break;

            }
            view.setTag(holder);

        } else {
            holder = (QuestionHolder) view.getTag();

        }

        if (question != null) {
            // The label is written first; for an answered row the switch below overwrites it with
            // the formatted answer, and for an unanswered row it writes the label again.
            holder.name.setText(question.getLabel());
        }

        if (question != null) {
            Answer answer = Answer.getByQuestionIdAndAnimalId(mContext, question.getId(), mAnimal.getId());
            switch (type) {
                case TYPE_ANSWERED:
                    // No photo case here: every boolean question is formatted by
                    // getTextForBoolean, and type comparisons ignore case.
                    if(question.getType().equalsIgnoreCase("booleen")){
                        holder.name.setText(Utils.getTextForBoolean(answer != null ? answer.getAnswer() : "", question));

                    } else if(question.getType().equalsIgnoreCase("Choix")){
                        holder.name.setText(Utils.getTextForChoix(answer != null ? answer.getAnswer() : "", question));

                    } else if(question.getType().equalsIgnoreCase("cumul")){
                        holder.name.setText(Utils.getTextForCumul(answer != null ? answer.getAnswer() : "", question));
                    } else if(question.getType().equalsIgnoreCase("Pays") ||  question.getType().equalsIgnoreCase("raceD") ||  question.getType().equalsIgnoreCase("raceC")){

                        holder.name.setText(Utils.getTextForSpinner(answer != null ? answer.getAnswer() : "", question, mContext));
                    }  else {
                        holder.name.setText(answer != null ? answer.getAnswer() : "");
                    }
                    break;

                case TYPE_NOT_ANSWERED:
                    holder.name.setText(question.getLabel());
                    break;

            }
        }
        return view;
    }

    private class QuestionHolder {
        TextView name;
    }
}
