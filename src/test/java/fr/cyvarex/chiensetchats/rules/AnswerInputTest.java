/*
 * Tests what question pages accept and when Send is refused. They cover integer and real limits,
 * signs and separators, the breed spinner, empty required versus optional answers, cumul toggles
 * on the dog's page, home (blue) pages and section sending. openCatPage and openDogActivities
 * create the pet, set activity and open the orange pager. page finds a question's fragment by its
 * idQuestion argument, write types into it and moves on, and stored reads back what was saved.
 * Toast text and stored answers are the only outputs checked, together with DataStatus and the
 * pager position.
 */
package fr.cyvarex.chiensetchats.rules;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.fragment.DisplayStatsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** What a question page accepts (numbers, empty answers, cumul toggles) and when Send is refused. */
public class AnswerInputTest extends AppTest {

    /**
     * Compared as plain text because the tests read it from the toast, not from a resource.
     */
    private static final String NOT_ALL_ANSWERED = "Vous n'avez pas répondu à toutes les questions";

    private MainActivity activity;
    /**
     * Stays null in the home tests, where stored then looks answers up under animal id 0.
     */
    private Animal pet;

    /** The cat's "life" section with q2 (integer, required) shown, its pager opened on that question. */
    private void openCatPage(String questionId) throws InterruptedException {
        pet = animal("Minou", "Chat");
        answer(pet.getId(), 4, "q1_S1_C1", "1");
        activity = host();
        activity.openQuestionOrange(4, section(4, "S1_C1", pet), questionId, pet);
    }

    private View page(String questionId) {
        // Walks the top screen's child fragments and skips null entries before reading their
        // arguments.
        for (Fragment f : top(activity).getChildFragmentManager().getFragments()) {
            if (f != null && questionId.equals(f.getArguments().getString("idQuestion"))) return f.getView();
        }
        throw new AssertionError("no page for " + questionId);
    }

    private void write(String questionId, String text) {
        View page = page(questionId);
        ((EditText) page.findViewById(R.id.myAnswer)).setText(text);
        // next_right triggers validation and saving; idle lets posted work finish before the toast
        // or storage is read.
        page.findViewById(R.id.next_right).performClick();
        idle();
    }

    private String stored(String questionId) {
        Answer a = Answer.getByQuestionIdAndAnimalId(app, questionId, pet == null ? 0 : pet.getId());
        return a == null ? null : a.getAnswer();
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void integerAboveTenThousandIsRefusedTenThousandIsKept() throws Exception {
        openCatPage("q2_S1_C1");
        // 10001 is one above the limit; the eleven-digit value exceeds int range yet still gets
        // the too-big message, not the not-a-number one; 10000 itself is kept.
        write("q2_S1_C1", "10001");
        assertToast(R.string.number_too_big);
        assertNull(stored("q2_S1_C1"));
        write("q2_S1_C1", "12345678901");
        assertToast(R.string.number_too_big);
        write("q2_S1_C1", "10000");
        assertEquals("10000", stored("q2_S1_C1"));
    }

    @Test
    public void integerWithASignIsNotANumber() throws Exception {
        openCatPage("q2_S1_C1");
        // A leading minus makes the text not a number, so negative values never reach the range
        // check.
        write("q2_S1_C1", "-3");
        assertToast(R.string.number);
        assertNull(stored("q2_S1_C1"));
    }

    @Test
    public void realTakesOneCommaOrDotUpToTenThousand() throws Exception {
        openCatPage("q3_S1_C1");
        // 10000.5 is over the limit while "0,5" is stored exactly as typed, comma included.
        write("q3_S1_C1", "10000.5");
        assertToast(R.string.number_too_big);
        assertNull(stored("q3_S1_C1"));
        write("q3_S1_C1", "0,5");
        assertEquals("0,5", stored("q3_S1_C1"));
    }

    @Test
    public void realWithTwoSeparatorsIsNotANumber() throws Exception {
        openCatPage("q3_S1_C1");
        // Two separators and a lone dot both give the not-a-number message, and nothing is stored.
        write("q3_S1_C1", "1,2.5");
        assertToast(R.string.number);
        write("q3_S1_C1", ".");
        assertToast(R.string.number);
        assertNull(stored("q3_S1_C1"));
    }

    @Test
    public void breedListShowsThisAnimalsAnswerAndSavesTheChosenKey() throws Exception {
        // Another cat's answer "4" must not appear on Minou's page, so the spinner shows this
        // animal's answer only.
        answer(animal("Felix", "Chat").getId(), 4, "q5_S1_C1", "4");
        openCatPage("q5_S1_C1");
        // The answer is written after the pager opened, so the pager is opened again to load it.
        answer(pet.getId(), 4, "q5_S1_C1", "3");
        activity.openQuestionOrange(4, section(4, "S1_C1", pet), "q5_S1_C1", pet);
        idle();
        Spinner breeds = (Spinner) page("q5_S1_C1").findViewById(R.id.countries);
        // Key "3" is shown as "Siamois"; choosing "Chartreux" stores its key "5", not the position
        // or label.
        assertEquals("Siamois", breeds.getSelectedItem());
        for (int i = 0; i < breeds.getCount(); i++) if ("Chartreux".equals(breeds.getItemAtPosition(i))) breeds.setSelection(i);
        page("q5_S1_C1").findViewById(R.id.next).performClick();
        idle();
        assertEquals("5", stored("q5_S1_C1"));
    }

    @Test
    public void emptyRequiredAnswerStaysEmptyOptionalOneMovesOn() throws Exception {
        openCatPage("q2_S1_C1");
        ViewPager pager = (ViewPager) top(activity).getView().findViewById(R.id.viewpager_orange_questions);
        // q2 is required: the mandatory toast appears and the pager stays on index 1.
        write("q2_S1_C1", "");
        assertToast(R.string.mandatory);
        assertEquals(1, pager.getCurrentItem());
        // Counting toasts proves the optional q3 moves to index 2 with no message and stores
        // nothing.
        int toasts = ShadowToast.shownToastCount();
        write("q3_S1_C1", "");
        assertEquals(2, pager.getCurrentItem());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(stored("q3_S1_C1"));
    }

    /**
     * Finds the toggle in the reponses_linear rows whose tag equals the value.
     */
    private ToggleButton choice(View page, String value) {
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.reponses_linear);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View b = rows.getChildAt(i).findViewById(R.id.togglebutton_cumul_orange);
            if (b != null && value.equals(b.getTag())) return (ToggleButton) b;
        }
        throw new AssertionError("no choice " + value);
    }

    private View openDogActivities() throws InterruptedException {
        pet = animal("Rex", "Chien");
        activity = host();
        activity.openQuestionOrange(5, section(5, "S1_D1", pet), "q1_S1_D1", pet);
        return page("q1_S1_D1");
    }

    @Test
    public void cumulSavesTheSumOfTheCheckedChoicesAndNeedsOne() throws Exception {
        View page = openDogActivities();
        // Next with no choice checked is refused as mandatory.
        page.findViewById(R.id.next).performClick();
        assertToast(R.string.mandatory);
        assertNull(stored("q1_S1_D1"));

        // Checks 1, 10 and 100, then unchecks 10, so the saved sum is 1 + 100 = 101.
        choice(page, "1").performClick();
        choice(page, "10").performClick();
        choice(page, "100").performClick();
        choice(page, "10").performClick();
        page.findViewById(R.id.next).performClick();
        idle();
        assertEquals("101", stored("q1_S1_D1"));
    }

    @Test
    public void cumulNoneExcludesEveryOtherChoice() throws Exception {
        View page = openDogActivities();
        choice(page, "1").performClick();
        // Checking "0" unchecks "1", so "0" is stored; checking "10" afterwards unchecks "0", so
        // "10" replaces it.
        choice(page, "0").performClick();
        assertFalse(choice(page, "1").isChecked());
        page.findViewById(R.id.next).performClick();
        idle();
        assertEquals("0", stored("q1_S1_D1"));

        choice(page, "10").performClick();
        assertFalse(choice(page, "0").isChecked());
        page.findViewById(R.id.next).performClick();
        idle();
        assertEquals("10", stored("q1_S1_D1"));
    }

    @Test
    public void homeIntegerPageRefusesTooBigAndNonNumbers() throws Exception {
        activity = host();
        // Home pages open with openQuestionBlue and a null pet.
        activity.openQuestionBlue(1, section(1, "S1_H0", null), "q5_S1_H0");
        write("q5_S1_H0", "10001");
        assertToast(R.string.number_too_big);
        write("q5_S1_H0", "12345678901");
        assertToast(R.string.number_too_big);
        write("q5_S1_H0", "2x");
        assertToast(R.string.number);
        assertNull(stored("q5_S1_H0"));
        write("q5_S1_H0", "4");
        assertEquals("4", stored("q5_S1_H0"));
        // q3_S1_H0 is answered "1" before the pager is reopened at q4_S1_H0, where a lone comma is
        // refused as not a number.
        answer(0, 1, "q3_S1_H0", "1");
        activity.openQuestionBlue(1, section(1, "S1_H0", null), "q4_S1_H0");
        idle();
        write("q4_S1_H0", ",");
        assertToast(R.string.number);
    }

    private void send() {
        top(activity).getView().findViewById(R.id.sendQuestionnaire).performClick();
        idle();
    }

    @Test
    public void homeSendIsRefusedWhileARequiredAnswerIsMissing() throws Exception {
        // Only these five home questions are answered, so Send is refused.
        for (String q : new String[] {"q1_S1_H0", "q2_S1_H0", "q3_S1_H0", "q5_S1_H0", "q7_S1_H0"}) answer(0, 1, q, "1");
        activity = host();
        activity.openListQuestionsBlue(1);
        send();
        assertEquals(NOT_ALL_ANSWERED, ShadowToast.getTextOfLatestToast());
        // A refused Send leaves everything as it was: section status none, priority 0, and q1 not
        // validated.
        assertEquals(DataStatus.STATUS_NONE, DataStatus.getStatus(app, "S1_H0", DataStatus.TYPE_SECTION, 0));
        assertEquals(0, SimpleStorage.getInt(app, "priority", 0));
        assertFalse(Answer.getByQuestionId(app, "q1_S1_H0").isValidated());
    }

    @Test
    public void sectionSendWaitsForRequiredAnswersNotHiddenOrOptionalOnes() throws Exception {
        pet = animal("Minou", "Chat");
        // q1 answered "0", unlike "1" in openCatPage, and S3_C6 already finished; the test then
        // shows q13_S1_C1 is the only answer still blocking Send.
        answer(pet.getId(), 4, "q1_S1_C1", "0");
        new DataStatus(-1, DataStatus.TYPE_SECTION, "S3_C6", DataStatus.STATUS_FINISHED, pet.getId()).insert(app);
        activity = host();
        activity.openListQuestionsOrange(4, pet, section(4, "S1_C1", pet));
        send();
        assertEquals(NOT_ALL_ANSWERED, ShadowToast.getTextOfLatestToast());
        assertEquals(DataStatus.STATUS_NONE, DataStatus.getStatus(app, "S1_C1", DataStatus.TYPE_SECTION, pet.getId()));

        answer(pet.getId(), 4, "q13_S1_C1", "2");
        send();
        // One more answer lets Send finish both the section and questionnaire 4, validate the
        // answers and show the statistics screen.
        assertEquals(DataStatus.STATUS_FINISHED, DataStatus.getStatus(app, "S1_C1", DataStatus.TYPE_SECTION, pet.getId()));
        assertEquals(DataStatus.STATUS_FINISHED, DataStatus.getStatus(app, "4", DataStatus.TYPE_QUESTIONNAIRE, pet.getId()));
        assertTrue(Answer.getByQuestionIdAndAnimalId(app, "q13_S1_C1", pet.getId()).isValidated());
        assertTrue(top(activity) instanceof DisplayStatsFragment);
    }
}
