/*
 * Runs the home questionnaire, the adding of an animal and the animal's details screen through the
 * real UI. The tests answer question pagers page by page with the JobBase helpers, send the lists,
 * and check the database and the screens. Adding an animal depends on the home questionnaire being
 * done: sending it sets "priority" to 1, and some tests set that value directly instead. Photos
 * come from the camera or gallery results that JobBase fakes, as JPEG files of a given width, so
 * each photo can be told apart by its bitmap width.
 */
package fr.cyvarex.chiensetchats.jobs;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.objects.*;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.fragment.*;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Jobs 5, 6 and 7: the home questionnaire, adding an animal, its details. */
public class AnimalJobsTest extends JobBase {

    @Test
    public void homeQuestionnaireIsAnsweredPageByPageThenSentAndShown() {
        SimpleStorage.setBoolean(app, "send_data", true);
        MainActivity main = main(0);
        click(view(screen(main), R.id.your_home));
        // The activity is recreated between steps to check that the list and the pager survive a
        // rebuild.
        main = rebuilt();
        assertTrue(screen(main) instanceof ListQuestionsBlueFragment);
        clickItem(list(main, R.id.listOfBlueQuestions), 0);
        main = rebuilt();
        Fragment pager = screen(main);
        assertTrue(pager instanceof QuestionPagerBlueFragment);
        answer(pager, "France");
        answer(pager, "Maison");
        answer(pager, "Oui");
        // Decimals are written with a comma.
        write(pager, "2,5");
        write(pager, "3");
        // This page takes several choices, so tapping them does not move on; the next button does.
        // The row lists them as "Rongeur | Oiseau", which is not the order in which they were
        // tapped.
        answer(pager, "Oiseau");
        answer(pager, "Rongeur");
        click(page(pager).findViewById(R.id.next));
        write(pager, "Lyon");
        answer(pager, "2010");
        // Answering the last question returns to the list.
        assertTrue(screen(main) instanceof ListQuestionsBlueFragment);
        assertEquals(Arrays.asList("France", "Maison", "Oui", "2,5", "3", "Rongeur | Oiseau", "Lyon", "2010"),
                rows(list(main, R.id.listOfBlueQuestions), R.id.question));

        send(list(main, R.id.listOfBlueQuestions));
        assertTrue(screen(main) instanceof UserInfosFragment);
        // The home questionnaire is stored under animal id 0, since it belongs to no animal.
        assertEquals(2, DataStatus.getStatus(app, "S1_H0", 1, 0L));
        // This value is what lets the add button work, as the next test shows.
        assertEquals(1, SimpleStorage.getInt(app, "priority", 0));
        waitFor("answers sent", () -> Answer.getByQuestionId(app, "q8_S1_H0").isSent());

        click(view(screen(main), R.id.your_home));
        Fragment shown = screen(rebuilt());
        assertTrue(shown instanceof DisplayAnswersFragment);
        View answers = view(shown, R.id.listAnswers);
        assertNotNull(withText(answers, "Rongeur | Oiseau"));
        assertNotNull(withText(answers, "Surface du jardin"));
    }

    @Test
    public void addingADogFillsItsProfileThenListsIt() throws Exception {
        SimpleStorage.setBoolean(app, "send_data", true);
        MainActivity main = main(0);
        click(view(screen(main), R.id.add_animal));
        // While priority is still 0, the add button only shows the home_before toast.
        assertEquals(app.getString(R.string.home_before), ShadowToast.getTextOfLatestToast());

        // Sets priority directly to skip the home questionnaire.
        SimpleStorage.setInt(app, "priority", 1);
        addDog(main, 40);

        Animal rex = Animal.getByName(app, "Rex");
        assertEquals(Arrays.asList("Chien", "Labrador", "Croisé", "Mâle", "2018", "12,5"), Arrays.asList(rex.getType(),
                rex.getMainRace(), rex.getSecondaryRace(), rex.getGenre(), rex.getBirthYear(), rex.getWeight()));
        // The photo is stored as a file named after the dog.
        assertEquals("Rex.jpg", new File(rex.getImage()).getName());
        assertTrue(new File(rex.getImage()).exists());
        assertEquals(Arrays.asList("Rex"), rows(list(main, R.id.listview), R.id.name));
        waitFor("profile sent", () -> Answer.getByQuestionIdAndAnimalId(app, "q1_S1_D0", rex.getId()).isSent());
        Fragment activities = screen(main(2));
        assertNotNull(withText(view(activities, R.id.listAnimals), "Rex"));
        assertEquals(View.GONE, view(activities, R.id.dogs).getVisibility());

        // Another dog of the same name gets its own picture file: the first one keeps its photo.
        long first = new File(rex.getImage()).length();
        addDog(main(0), 60);
        assertEquals(first, new File(rex.getImage()).length());
        for (Animal dog : Animal.getAll(app)) {
            if (dog.getId() != rex.getId()) assertNotEquals(rex.getImage(), dog.getImage());
        }
    }

    /** Adds a dog named Rex through the profile questionnaire, its photo that wide. */
    private static void addDog(MainActivity main, int photoWidth) throws Exception {
        click(view(screen(main), R.id.add_animal));
        // In this dialog, decline leads to the dog profile (Rex gets type Chien) and accept leads
        // to the cat one (question q4_S1_C0 in the breed test).
        click(ShadowDialog.getLatestDialog().findViewById(R.id.decline_button));
        Fragment list = screen(main);
        clickItem(list(main, R.id.listOfBlueQuestions), 0);
        Fragment pager = screen(main);
        write(pager, "Rex");
        click(page(pager).findViewById(R.id.takePicture));
        // The camera writes a JPEG to the path named in EXTRA_OUTPUT, then returns RESULT_OK.
        camera(main, photoWidth);
        answer(pager, "Labrador");
        answer(pager, "Croisé");
        answer(pager, "2018");
        write(pager, "12,5");
        answer(pager, "Mâle");
        // The last answer pops back to the same list, which holds the Send footer.
        assertSame(list, screen(main));
        send(list(main, R.id.listOfBlueQuestions));
    }

    @Test
    public void breedSearchShowsOnlyTheMatchingBreeds() {
        SimpleStorage.setInt(app, "priority", 1);
        MainActivity main = main(0);
        click(view(screen(main), R.id.add_animal));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.accept_button));
        clickItem(list(main, R.id.listOfBlueQuestions), 0);
        Fragment pager = screen(main);
        write(pager, "Minou");
        // The first next comes from write; this one leaves the photo page without taking a
        // picture.
        click(page(pager).findViewById(R.id.next_right));
        View breeds = page(pager);
        ViewGroup buttons = (ViewGroup) breeds.findViewById(R.id.reponses_linear);
        EditText search = (EditText) breeds.findViewById(R.id.text_search);
        // Mixed case still narrows the buttons to one, and it is the one labelled Siamois.
        search.setText("sI");
        assertEquals(1, buttons.getChildCount());
        answer(pager, "Siamois");
        // The stored answer is the breed's code, not its label.
        assertEquals("3", Answer.getByQuestionId(app, "q4_S1_C0").getAnswer());
        search.setText("zz");
        // A search that matches nothing leaves no buttons.
        assertEquals(0, buttons.getChildCount());
    }

    @Test
    public void animalDetailsShowItsProfileAndTakeANewPhoto() throws Exception {
        Animal rex = dog("Rex");
        MainActivity main = main(0);
        clickItem(list(main, R.id.listview), 0);
        Fragment details = screen(main);
        assertTrue(details instanceof AnimalFragment);
        int[] fields = {R.id.name, R.id.raceP, R.id.raceS, R.id.genre, R.id.naissance, R.id.poids};
        // The weight is shown with "kg" added.
        String[] shown = {"Rex", "Labrador", "Croisé", "Mâle", "2018", "12,5kg"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], ((TextView) view(details, fields[i])).getText().toString());
        }
        ImageView photo = (ImageView) view(details, R.id.photo);

        click(view(details, R.id.changePicture));
        File taken = camera(main, 40);
        // The animal's image path becomes the file the camera wrote, and the view shows the
        // 40-wide bitmap.
        assertEquals(taken.getAbsolutePath(), Animal.getById(app, rex.getId()).getImage());
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        click(view(details, R.id.changePicture));
        gallery(main, 60);
        // After a gallery pick the stored path does not change, but the view shows the 60-wide
        // picked bitmap.
        assertEquals(taken.getAbsolutePath(), Animal.getById(app, rex.getId()).getImage());
        assertEquals(60, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // The system rebuilds the screen while the camera is in front.
        click(view(details, R.id.changePicture));
        // The camera result reaches the recreated activity, and its new details screen shows the
        // 80-wide photo.
        main = cameraAcrossRebuild(main, 80);
        photo = (ImageView) view(screen(main), R.id.photo);
        assertEquals(80, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }
}
