/*
 * Exercises the question logic in Utils against answers stored in the test database. It covers
 * conditions such as "q3_S1_H0==1", the question list a section keeps once conditions are applied,
 * progress percentages, and reading stored values back as labels. Answers go in through
 * AppTest.answer, mostly under animal id 0. Sections are loaded again through AppTest.section
 * after each change, so they reflect the answers stored so far. Choice ordering, cumulative
 * answers, sorting and year intervals are checked on Utils directly.
 */
package fr.cyvarex.chiensetchats.rules;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Section;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;

import static org.junit.Assert.*;

/** Question conditions, the list they leave, progress, and how stored answers read back. */
public class QuestionRulesTest extends AppTest {

    private boolean holds(String condition) {
        // With a null animal the condition reads answers stored under animal id 0, which is where
        // most tests here put them.
        return Utils.getConditions(app, condition, null);
    }

    private Question home(String id) {
        // Looks a question up in questionnaire 1's section S1_H0 as shown with no animal; it gives
        // null when a condition hides the question.
        return Utils.getQuestionFromSection(section(1, "S1_H0", null), id);
    }

    @Test
    public void equalityComparesTheStoredNumber() {
        // Stored value "1" satisfies ==1 and !=0 only.
        answer(0, 1, "q3_S1_H0", "1");
        assertTrue(holds("q3_S1_H0==1"));
        assertFalse(holds("q3_S1_H0==0"));
        assertTrue(holds("q3_S1_H0!=0"));
        assertFalse(holds("q3_S1_H0!=1"));
    }

    @Test
    public void strictOrderingExcludesTheBound() {
        // With 3 stored, >3 and <3 are false, unlike >= and <= below.
        answer(0, 1, "q5_S1_H0", "3");
        assertTrue(holds("q5_S1_H0>2"));
        assertFalse(holds("q5_S1_H0>3"));
        assertTrue(holds("q5_S1_H0<4"));
        assertFalse(holds("q5_S1_H0<3"));
    }

    @Test
    public void inclusiveOrderingIncludesTheBound() {
        answer(0, 1, "q5_S1_H0", "3");
        assertTrue(holds("q5_S1_H0>=3"));
        assertFalse(holds("q5_S1_H0>=4"));
        assertTrue(holds("q5_S1_H0<=3"));
        assertFalse(holds("q5_S1_H0<=2"));
    }

    @Test
    public void everyPartOfAnAndMustHold() {
        answer(0, 1, "q3_S1_H0", "1");
        answer(0, 1, "q5_S1_H0", "2");
        // Spaces around operators and && are accepted, and any failing part makes the whole
        // condition false.
        assertTrue(holds("q3_S1_H0 == 1 && q5_S1_H0 > 1"));
        assertFalse(holds("q3_S1_H0==1 && q5_S1_H0>2"));
        assertFalse(holds("q3_S1_H0==0 && q5_S1_H0>1"));
    }

    @Test
    public void conditionThatCannotBeCheckedHides() {
        // With nothing stored even !=1 is false, so a missing answer hides the question rather
        // than passing.
        assertFalse(holds("q3_S1_H0!=1"));
        answer(0, 1, "q3_S1_H0", "1");
        // A single = is not an operator here and reads false even though the stored value is 1.
        assertFalse(holds("q3_S1_H0=1"));
    }

    @Test
    public void conditionsReadTheAnswersOfTheAnimalAsked() {
        Animal cat = animal("Minou", "Chat");
        Animal other = animal("Felix", "Chat");
        answer(cat.getId(), 4, "q1_S1_C1", "1");
        // Animal 0 gets its own contrary answer, which the cat's check ignores.
        answer(0, 4, "q1_S1_C1", "0");
        assertTrue(Utils.getConditions(app, "q1_S1_C1==1", cat));
        // Felix has no answer of his own, and the condition fails rather than falling back to
        // animal 0's answer.
        assertFalse(Utils.getConditions(app, "q1_S1_C1==1", other));
        assertTrue(holds("q1_S1_C1==0"));
    }

    @Test
    public void wordsAndTextAnswersCountAsNumbers() {
        // "true" counts as 1, a comparison with false matches a stored 0, and free text such as
        // "Lyon" passes >0.
        answer(0, 1, "q3_S1_H0", "true");
        answer(0, 1, "q7_S1_H0", "Lyon");
        answer(0, 1, "q5_S1_H0", "0");
        assertTrue(holds("q3_S1_H0==1"));
        assertTrue(holds("q5_S1_H0==false"));
        assertTrue(holds("q7_S1_H0>0"));
    }

    @Test
    public void questionListKeepsAConditionalQuestionOnlyWhileItsConditionHolds() {
        // q4 is hidden until q3 is answered 1.
        assertNull(home("q4_S1_H0"));
        answer(0, 1, "q3_S1_H0", "1");
        Section shown = section(1, "S1_H0", null);
        // Once shown, q4 takes fourth place among 8 questions; answering 0 hides it again and
        // leaves 7.
        assertEquals(8, shown.getQuestions().size());
        assertEquals("q4_S1_H0", shown.getQuestions().get(3).getId());
        answer(0, 1, "q3_S1_H0", "0");
        assertEquals(7, section(1, "S1_H0", null).getQuestions().size());
    }

    @Test
    public void listProgressFollowsTheAnsweredQuestions() {
        Animal cat = animal("Minou", "Chat");
        Section health = section(4, "S3_C6", cat);
        assertEquals(0, Utils.getProgressBarPercent(app, 4, health, cat.getId()));
        answer(cat.getId(), 4, "q1_S3_C6", "1");
        answer(cat.getId(), 4, "q2_S3_C6", "0");
        // Two of the section's four questions answered give 50; the same section measured for
        // animal 0, which has no answers, stays at 0.
        assertEquals(50, Utils.getProgressBarPercent(app, 4, health, cat.getId()));
        assertEquals(0, Utils.getProgressBarPercent(app, 4, health, 0L));
    }

    @Test
    public void pageProgressIsThePositionOfTheQuestionShown() {
        Section health = section(4, "S3_C6", null);
        // Page progress is (index + 1) over four questions: the first gives 1 × 100 / 4 = 25, the
        // third 3 × 100 / 4 = 75, and a question from another section gives 0.
        assertEquals(25, Utils.getProgressBarPercent(app, 4, health, health.getQuestions().get(0)));
        assertEquals(75, Utils.getProgressBarPercent(app, 4, health, health.getQuestions().get(2)));
        assertEquals(0, Utils.getProgressBarPercent(app, 4, health, home("q2_S1_H0")));
    }

    @Test
    public void choiceValuesComeFromTheDataWithFixedYesNoAndBooleanOrder() throws Exception {
        LinkedHashMap<String, String> choix = Utils.getListChoix(new JSONObject("{\"Très\":3,\"Peu\":1,\"Assez\":2}"), "choix");
        // For a "choix" list the numbers in the data become the keys, in ascending order, each
        // mapped to its label.
        assertEquals(Arrays.asList("1", "2", "3"), new ArrayList<>(choix.keySet()));
        assertEquals("Assez", choix.get("2"));
        LinkedHashMap<String, String> yesNo = Utils.getListChoix(new JSONObject("{\"Oui\":7,\"Non\":8}"), "choix");
        // Oui and Non always get "1" and "0", whatever numbers the data holds.
        assertEquals("Oui", yesNo.get("1"));
        assertEquals("Non", yesNo.get("0"));
        LinkedHashMap<String, String> bool = Utils.getListChoix(new JSONObject("{\"Jamais\":5,\"Souvent\":2}"), "booleen");
        // For "booleen" the data's numbers are ignored as well: here Jamais gets "0" and Souvent
        // "1".
        assertEquals("Jamais", bool.get("0"));
        assertEquals("Souvent", bool.get("1"));
    }

    @Test
    public void storedValuesReadBackAsTheirLabels() {
        assertEquals("Maison", Utils.getTextForChoix("2", home("q2_S1_H0")));
        // A choice value with no label reads as the empty string.
        assertEquals("", Utils.getTextForChoix("9", home("q2_S1_H0")));
        assertEquals("Oui", Utils.getTextForBoolean("1", home("q3_S1_H0")));
        assertEquals("Belgique", Utils.getTextForSpinner("2", home("q1_S1_H0"), app));
    }

    @Test
    public void unknownBreedReadsDontKnowButUnknownCountryReadsNothing() {
        Question breed = Utils.getQuestionFromSection(section(4, "S1_C1", null), "q5_S1_C1");
        // For the breed spinner an unknown value reads as the dontKnow text, while the country
        // spinner returns null.
        assertEquals(app.getString(R.string.dontKnow), Utils.getTextForSpinner("99", breed, app));
        assertEquals("Siamois", Utils.getTextForSpinner("3", breed, app));
        assertNull(Utils.getTextForSpinner("99", home("q1_S1_H0"), app));
    }

    @Test
    public void cumulDecodesOneChoicePerDigit() {
        // Each 1 digit becomes its place value, so "101" gives "100" and "1", and "10" gives "10".
        assertEquals(Arrays.asList("100", "1"), Utils.getSelectedAnswersAsArray("101"));
        assertEquals(Arrays.asList("10"), Utils.getSelectedAnswersAsArray("10"));
        String labels = Utils.getTextForCumul("110", home("q6_S1_H0"));
        // "110" selects the choices keyed "100" and "10", joined with " | "; their order is not
        // fixed, so they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Rongeur", "Poisson")), new HashSet<>(Arrays.asList(labels.split(" \\| "))));
    }

    @Test
    public void cumulZeroReadsAsTheExclusiveNoneChoice() {
        assertTrue(Utils.getSelectedAnswersAsArray("0").isEmpty());
        // "0" decodes to no selections, yet as text it reads as the none choice Aucun.
        assertEquals("Aucun", Utils.getTextForCumul("0", home("q6_S1_H0")));
    }

    @Test
    public void countriesSortByNumericIdAndBreedsByName() {
        LinkedHashMap<String, String> ids = new LinkedHashMap<>();
        ids.put("10", "Alpha");
        ids.put("9", "Zulu");
        ids.put("1", "Mike");
        // With true the keys sort as numbers, so "10" follows "9" where a text sort would put it
        // first; with false the entries sort by label.
        assertEquals(Arrays.asList("1", "9", "10"), new ArrayList<>(Utils.sortHashMap(ids, true).keySet()));
        assertEquals(Arrays.asList("Alpha", "Mike", "Zulu"), new ArrayList<>(Utils.sortHashMap(ids, false).values()));
    }

    @Test
    public void openIntervalRunsFromItsMinimumToTheCurrentYear() {
        ArrayList<String> years = new ArrayList<>(home("q8_S1_H0").getChoices().keySet());
        assertEquals("2000", years.get(0));
        // q8's years start at 2000 and end at the current year, so this expected value moves each
        // new year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), years.get(years.size() - 1));
        // buildIntervalle includes both ends: 3 to 5 gives three keys.
        assertEquals(Arrays.asList("3", "4", "5"), new ArrayList<>(Utils.buildIntervalle(3, 5).keySet()));
    }
}
