/*
 * Declares the navigation calls that a host offers to its screens. Each method names a destination
 * and takes the data that destination needs, such as a questionnaire id, an Animal, a Section or a
 * question id. Several destinations come in pairs that take either a full Animal or only an animal
 * type string. The question calls differ by whether an Animal is passed.
 */
package fr.cyvarex.chiensetchats.commons;

import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;

public interface FragmentListener {

    void openAnimalInfos(Animal animal);
    void openAnimalInfos(Animal animal, boolean update);
    void goOtherApps();
    void goImportantActualisation();

    void openListSections(Animal animal, Questionnaire questionnaire);
    void openListSections(String animalType, Questionnaire questionnaire);

    void openAnswers(String questionnaireTitle, Section section);

    void openListQuestionsOrange(int idQuestionnaire, Animal animal, Section section);
    /**
     * Unlike the orange variant, this takes only a questionnaire id and no animal or section.
     */
    void openListQuestionsBlue(int idQuestionnaire);


    void openQuestionBlue(int idQuestionnaire, Section section, String idQuestion);
    void openQuestionOrange(int idQuestionnaire, Section section, String idQuestion, Animal animal);

    void openStats(int idQuestionnaire, Animal animal, Section section);
    void openIntroSection(int idQuestionnaire, Animal animal, Section section);

    void goPresentationVideo();
    void goCredits();
    void goAnimalsAndYou();
    void goActivities();

    void goContributions(final Section section, final Animal animalEntity);

    void setToolBarBackgroundColor(int color);

    void openListQuestionnaires(Animal animal);
    void openListQuestionnaires(String animalType);
}
