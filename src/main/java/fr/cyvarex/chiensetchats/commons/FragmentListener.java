package fr.cyvarex.chiensetchats.commons;

import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;

/**
 * Navigation callbacks that fragments call on their host. Each overload pair takes either an
 * Animal or a plain string for the same screen.
 */
public interface FragmentListener {

    void openAnimalInfos(Animal animal);
    /**
     * Same as the one-argument form, plus the update flag.
     */
    void openAnimalInfos(Animal animal, boolean update);
    void goOtherApps();
    void goImportantActualisation();

    void openListSections(Animal mAnimalEntity, Questionnaire questionnaire);
    void openListSections(String s, Questionnaire questionnaire);

    void openAnswers(String idQuestionnaire, Section section);

    void openListQuestionsOrange(int position, Animal mAnimalEntity, Section section);
    /**
     * Unlike the orange variant, this takes only a position and no animal or section.
     */
    void openListQuestionsBlue(int position);


    void openQuestionBlue(int position, Section section, String idSection);
    void openQuestionOrange(int position, Section section, String idSection, Animal mAnimalEntity);

    void openStats(int position, Animal currentAnimal, Section section);
    void openIntroSection(int position, Animal mAnimalEntity, Section section);

    void goPresentationVideo();
    void goCredits();
    void goAnimalsAndYou();
    void goActivities();

    /**
     * Section and animal are final so anonymous callbacks can capture them.
     */
    void goContributions(final Section section, final Animal animalEntity);

    void setToolBarBackgroundColor(int color);

    void openListQuestionnaires(Animal mAnimalEntity);
    void openListQuestionnaires(String s);
}
