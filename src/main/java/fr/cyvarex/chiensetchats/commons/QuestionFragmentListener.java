/*
 * Callbacks a question screen uses to move on to the next question and to store an answer,
 * identified by questionnaire id, section, question and animal.
 */
package fr.cyvarex.chiensetchats.commons;

import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Section;

public interface QuestionFragmentListener {
    void showNextQuestion();

    void saveAnswer(int questionnaireId, Section section, Question question,
                    String answer, Animal animal);
    /**
     * Same as the five-argument form, plus the showNext flag.
     */
    void saveAnswer(int questionnaireId, Section section, Question question,
                    String answer, Animal animal, boolean showNext);
}
