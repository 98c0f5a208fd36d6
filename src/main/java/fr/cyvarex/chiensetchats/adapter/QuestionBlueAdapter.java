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
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Question;

import java.util.ArrayList;

/**
 * adapter pour afficher les questions, avec la réponse donnée lorsqu'il y en a une
 */
public class QuestionBlueAdapter extends BaseAdapter implements Constants {
    private static final int TYPE_ANSWERED = 1;
    private static final int TYPE_NOT_ANSWERED = 0;

    //the list of Questions to display
    private ArrayList<Question> mQuestions;

    private Context mContext ;

    public QuestionBlueAdapter(ArrayList<Question> questions, Context context) {
        mQuestions = questions;
        mContext = context;
    }
    @Override
    public int getCount() {
        return mQuestions.size();
    }

    @Override
    public int getItemViewType(int position) {
        Question question = getItem(position);

        Answer answer = Answer.getByQuestionId(mContext, question.getId());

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
        // Computed before inflating so a fresh view gets the layout of its kind; a recycled
        // convertView already has it, because the list only hands back views of the same type.
        int type = getItemViewType(position);
        if (view == null) {
            holder = new QuestionHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            switch (type) {
                case TYPE_ANSWERED:
                    view = inflater.inflate(R.layout.item_question_blue_done, parent, false);
                    holder.name = (TextView) view.findViewById(R.id.question);
                    break;

                case TYPE_NOT_ANSWERED:
                    view = inflater.inflate(R.layout.item_question_blue_todo, parent, false);
                    holder.name = (TextView) view.findViewById(R.id.question);
                    break;

            }
            view.setTag(holder);

        } else {
            holder = (QuestionHolder) view.getTag();

        }

        if (question != null) {
            Answer answer = Answer.getByQuestionId(mContext, question.getId());
            switch (type) {
                case TYPE_ANSWERED:
                    // Type and presentation comparisons ignore case, so "Booleen" or "PHOTO" also
                    // match; a boolean question presented as a photo shows the word photo instead
                    // of the stored value.
                    if(question.getType().equalsIgnoreCase("booleen")){
                        if(question.getPresentation().equalsIgnoreCase("photo")){
                            holder.name.setText("photo");
                        } else {
                            holder.name.setText(Utils.getTextForBoolean(answer != null ? answer.getAnswer() : "", question));
                        }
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
