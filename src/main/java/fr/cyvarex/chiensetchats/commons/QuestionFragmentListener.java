package fr.cyvarex.chiensetchats.commons;

import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Section;

/**
 * Callbacks from a question screen to its host.
 */
public interface QuestionFragmentListener {
    void showNextQuestion();

    void saveAnswer(int position, Section section, Question questionEntity,
                    String responseId, Animal mAnimalEntity);
    /**
     * Same as the five-argument form, plus the isSubstitute flag.
     */
    void saveAnswer(int position, Section section, Question questionEntity,
                    String responseId, Animal mAnimalEntity, boolean isSubstitute);
}
