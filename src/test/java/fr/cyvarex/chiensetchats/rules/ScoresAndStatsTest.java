/*
 * Checks the section scores that Utils.loadScoreForSection derives from stored answers, the
 * statistics a real send through Utils.sendSections stores, and what the stats screen shows for a
 * cat. Score tests only store answers and read the key each score goes under, such as h1_S1_C1.
 * Stats tests go through openStats, which stores the cat's answers, starts MainActivity and
 * empties the SectionStat table. It then lets the test insert its own bars and opens the stats
 * fragment. The activity and cat fields it sets are shared with bars and with the photo test.
 */
package fr.cyvarex.chiensetchats.rules;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.database.DbStorage;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Contribution;
import fr.cyvarex.chiensetchats.objects.SectionStat;
import fr.cyvarex.chiensetchats.ui.MainActivity;

import org.apache.http.NameValuePair;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;

/** Scores computed from stored answers, the statistics a send brings back, what the stats screen shows. */
public class ScoresAndStatsTest extends AppTest {

    private HashMap<String, String> scores(String section, long animalId) {
        HashMap<String, String> scores = new HashMap<>();
        // The list argument is null here, so scores land only in the map; the first test passes a
        // list and a null map instead.
        Utils.loadScoreForSection(app, null, scores, section, animalId);
        return scores;
    }

    private void answers(long animalId, String section, int from, int... values) {
        // Stores questionnaire 5 answers for consecutive questions starting at from, so from 1
        // with values 45 and 5 gives q1=45 and q2=5.
        for (int i = 0; i < values.length; i++) answer(animalId, 5, "q" + (from + i) + "_" + section, String.valueOf(values[i]));
    }

    @Test
    public void copiedScoreIsTheStoredAnswerAndOnlyWhenThereIsOne() {
        List<NameValuePair> parameters = new ArrayList<>();
        Utils.loadScoreForSection(app, parameters, null, "S1_C1", 3);
        // Animal 3 has no answer to q13 yet, so nothing is added.
        assertTrue(parameters.isEmpty());
        answer(3, 4, "q13_S1_C1", "2");
        answer(4, 4, "q13_S1_C1", "3");
        Utils.loadScoreForSection(app, parameters, null, "S1_C1", 3);
        // Only animal 3's "2" is copied, under h1_S1_C1; animal 4's "3" is ignored.
        assertEquals(1, parameters.size());
        assertEquals("h1_S1_C1", parameters.get(0).getName());
        assertEquals("2", parameters.get(0).getValue());
        assertEquals("2", scores("S1_C1", 3).get("h1_S1_C1"));
        // Each section's score goes under its own key.
        answer(3, 4, "q3_S2_C1", "4");
        assertEquals("4", scores("S2_C1", 3).get("h1_S2_C1"));
        assertEquals("2", scores("S1_C1", 3).get("h1_S1_C1"));
    }

    @Test
    public void averagedScoreNeedsEnoughAnswersAndStartsAtOne() {
        answer(3, 9, "q1_S1_C5", "1");
        answer(3, 9, "q2_S1_C5", "2");
        // Two answers are too few for a score.
        assertFalse(scores("S1_C5", 3).containsKey("h1_S1_C5"));
        answer(3, 9, "q4_S1_C5", "2");
        // A third answer yields the score 3, and the section still has no h2 score.
        assertEquals("3", scores("S1_C5", 3).get("h1_S1_C5"));
        assertFalse(scores("S1_C5", 3).containsKey("h2_S1_C5"));
        // A cat's section reads the cat's questions.
        answers(3, "S4_C5", 11, 2, 2);
        answer(3, 9, "q14_S4_C5", "2");
        // q11, q12 and q14 all at 2 give h2_S4_C5 = 2.
        assertEquals("2", scores("S4_C5", 3).get("h2_S4_C5"));
    }

    @Test
    public void balanceScoreFollowsTheFirstAnswersShareOnceThereAreEnough() {
        answers(3, "S3_D3", 1, 45, 5);
        // With 45 and 5 the first answer holds 90% of the total, giving 5; with 5 and 45 it holds
        // 10%, giving 1.
        assertEquals("5", scores("S3_D3", 3).get("h1_S3_D3"));
        answers(4, "S3_D3", 1, 5, 45);
        assertEquals("1", scores("S3_D3", 4).get("h1_S3_D3"));
        answers(5, "S3_D3", 1, 20, 20);
        // 20 and 20, a total of 40, give no score at all.
        assertFalse(scores("S3_D3", 5).containsKey("h1_S3_D3"));
    }

    @Test
    public void reverseScoredItemsAreTurnedBeforeAveraging() {
        answers(3, "S1_D5", 1, 3, 3, 3, 3, 1);
        // Five answers give nothing; with the sixth, q6 = 1, the score is 4.
        assertFalse(scores("S1_D5", 3).containsKey("h1_S1_D5"));
        answer(3, 5, "q6_S1_D5", "1");
        assertEquals("4", scores("S1_D5", 3).get("h1_S1_D5"));
    }

    @Test
    public void frailtyLevelFallsAsWarningSignsAddUp() {
        // With no warning signs answered the level is 3.
        assertEquals("3", scores("S3_D6", 3).get("h1_S3_D6"));
        answer(3, 5, "q1_S3_D6", "1");
        // q1 = 1 lowers it to 2, q2 = 1 as well leaves it at 2, and q3 = 2 lowers it to 1.
        assertEquals("2", scores("S3_D6", 3).get("h1_S3_D6"));
        answer(3, 5, "q2_S3_D6", "1");
        assertEquals("2", scores("S3_D6", 3).get("h1_S3_D6"));
        answer(3, 5, "q3_S3_D6", "2");
        assertEquals("1", scores("S3_D6", 3).get("h1_S3_D6"));
    }

    @Test
    public void behaviourLevelNeedsTwoAffectedAreasThenSeverity() {
        answers(3, "S2_D6", 1, 1, 1, 1, 1, 1, 1);
        answer(3, 5, "q22_S2_D6", "2");
        // Six items at 1 plus q22 = 2 give level 1.
        assertEquals("1", scores("S2_D6", 3).get("h1_S2_D6"));
        answers(3, "S2_D6", 7, 1, 1, 1, 1);
        answer(3, 5, "q23_S2_D6", "2");
        // Four more items at 1 and q23 = 2 give level 2, and q24 = 3 then gives 3.
        assertEquals("2", scores("S2_D6", 3).get("h1_S2_D6"));
        answer(3, 5, "q24_S2_D6", "3");
        assertEquals("3", scores("S2_D6", 3).get("h1_S2_D6"));
    }

    private static SectionStat bar(List<SectionStat> bars, String key) {
        for (SectionStat b : bars) if (b.getBarKey().equals(key)) return b;
        // The message includes the number of bars found, so a missing key shows what the list
        // held.
        throw new AssertionError("no bar " + key + " in " + bars.size());
    }

    @Test
    public void sendKeepsGeneralStatsForAllAndBreedStatsForTheAnimal() throws Exception {
        String uid = "rules-" + UUID.randomUUID();
        SimpleStorage.setString(app, "id_user", uid);
        // "rules-" is 6 characters, so characters 6 to 13 are the first eight of the UUID and give
        // the cat a name tied to this user id.
        String name = "Stat" + uid.substring(6, 14);
        Animal cat = animal(name, "Chat");
        new Answer(-1, cat.getId(), "2", "S1_C0", "q1_S1_C0", name, false, true, 2).insert(app);
        new Answer(-1, cat.getId(), "2", "S1_C0", "q4_S1_C0", "3", false, true, 2).insert(app);
        new Answer(-1, cat.getId(), "4", "S1_C1", "q13_S1_C1", "2", false, true, 4).insert(app);
        Utils.sendSections(app);
        // The three answers are sent through sendSections, and drainSerial waits for the send and
        // the statistics it stores.
        drainSerial();

        // Nothing is left waiting to be sent.
        assertTrue(Answer.getSectionsWithAnimalToSend(app).isEmpty());
        // The general bar b2 for h1_S1_C1, matching the cat's score 2, comes back in section S1_C1
        // at position 2 with at least one response counted.
        SectionStat general = bar(SectionStat.getByGraphId(app, "h1_S1_C1", false, 0), "b2");
        assertEquals("S1_C1", general.getSectionId());
        assertEquals(2, general.getPosition());
        assertTrue(Integer.parseInt(general.getBarValue()) >= 1);
        // Breed bars are stored under the cat's id, and none under id 0.
        assertTrue(Integer.parseInt(bar(SectionStat.getByGraphId(app, "h1_S1_C1", true, cat.getId()), "b2").getBarValue()) >= 1);
        assertTrue(SectionStat.getByGraphId(app, "h1_S1_C1", true, 0).isEmpty());
    }

    private MainActivity activity;
    private Animal cat;

    private void bars(String graph, boolean specific, int... values) {
        for (int i = 0; i < values.length; i++) {
            // One stat per value, keyed b1, b2 and so on with 1-based positions; breed bars carry
            // the cat's id and general ones 0, and the title "Titre " + graph is what graph
            // searches for.
            new SectionStat(-1, specific ? cat.getId() : 0, specific, "S1_C1", graph, "Titre " + graph, "b" + (i + 1),
                    String.valueOf(values[i]), "Score " + (i + 1), i + 1).insert(app);
        }
    }

    /** The cat answered "2" to the scored question; returns the stats screen's root. */
    private View openStats(Runnable data) throws Exception {
        cat = animal("Minou", "Chat");
        answer(cat.getId(), 4, "q1_S1_C1", "1");
        answer(cat.getId(), 4, "q13_S1_C1", "2");
        activity = host();
        // Emptying the table after host drops whatever the start-up download stored, so only the
        // bars that data inserts remain.
        DbStorage.getInstance(app).delete(SectionStat.TABLE_NAME, null, null);
        data.run();
        // Stats for questionnaire 4 and the cat's S1_C1 section; idle then applies the fragment
        // change.
        activity.openStats(4, cat, section(4, "S1_C1", cat));
        idle();
        return top(activity).getView();
    }

    private View graph(View screen, String graphId) {
        ViewGroup graphs = (ViewGroup) screen.findViewById(R.id.linear_stats);
        for (int i = 0; i < graphs.getChildCount(); i++) {
            View g = graphs.getChildAt(i);
            // Graphs are matched by the title text bars gave them.
            if (((TextView) g.findViewById(R.id.text_title)).getText().toString().equals("Titre " + graphId)) return g;
        }
        throw new AssertionError("no graph " + graphId);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void breedAnswersAreOfferedWhenTheAnimalsScoreIsAmongThem() throws Exception {
        // General bars 3, 5 and 2 total 10; breed bars 1, 2 and 0 total 3, and b2, the cat's
        // score, is non-zero, so the breed choice and the cat's marker show.
        View g = graph(openStats(() -> { bars("h1_S1_C1", false, 3, 5, 2); bars("h1_S1_C1", true, 1, 2, 0); }), "h1_S1_C1");
        assertEquals(View.VISIBLE, g.findViewById(R.id.linear_race_answers).getVisibility());
        assertEquals(View.VISIBLE, g.findViewById(R.id.linear_my_animal).getVisibility());
        assertEquals(app.getString(R.string.responses_count, 10), text(g, R.id.text_responses_count));

        g.findViewById(R.id.linear_race_answers).performClick();
        // After choosing breed answers the count is 3, and bar 2 shows 2 out of a maximum of 3.
        assertEquals(app.getString(R.string.responses_count, 3), text(g, R.id.text_responses_count));
        ProgressBar mine = (ProgressBar) g.findViewById(R.id.progress_2);
        assertEquals(2, mine.getProgress());
        assertEquals(3, mine.getMax());
    }

    @Test
    public void breedChoiceIsHiddenWithoutBreedAnswersForTheAnimalsScore() throws Exception {
        View screen = openStats(() -> {
            bars("h1_S1_C1", false, 3, 5, 2);
            // The breed bar for score 2 is 0, so the breed choice is hidden; h2 has no breed bars
            // and shows no marker.
            bars("h1_S1_C1", true, 4, 0, 1);
            bars("h2_S1_C1", false, 1, 1);
        });
        assertEquals(View.GONE, graph(screen, "h1_S1_C1").findViewById(R.id.linear_race_answers).getVisibility());
        View other = graph(screen, "h2_S1_C1");
        assertEquals(View.GONE, other.findViewById(R.id.linear_race_answers).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.linear_my_animal).getVisibility());
        // h2's general bars 1 and 1 count 2 responses.
        assertEquals(app.getString(R.string.responses_count, 2), text(other, R.id.text_responses_count));
    }

    private View answerRow(View screen, String label) {
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.listAnswersOrange);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.label_question).equals(label)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void answersCarryTheExpertResponseOnlyWhereOneIsGiven() throws Exception {
        View screen = openStats(() -> { });
        // q13 was answered 2, which reads as Assez wrapped in your_response, with its expert text
        // shown.
        View scored = answerRow(screen, "Votre chat est-il joueur ?");
        assertEquals(View.VISIBLE, scored.findViewById(R.id.text_expert).getVisibility());
        assertEquals(app.getString(R.string.expert_response, "La plupart des chats jouent un peu chaque jour."), text(scored, R.id.text_expert));
        assertEquals(app.getString(R.string.your_response, "Assez"), text(scored, R.id.label_answer));
        // q1 was answered 1 and reads plainly as Oui, with no expert text.
        View plain = answerRow(screen, "Votre chat sort-il dehors ?");
        assertEquals(View.GONE, plain.findViewById(R.id.text_expert).getVisibility());
        assertEquals("Oui", text(plain, R.id.label_answer));
    }

    @Test
    public void photoRequestsCollapseIntoOneLinkBeyondTwo() throws Exception {
        ViewGroup links = (ViewGroup) openStats(() -> { }).findViewById(R.id.insertLinkToPictures);
        // With no contributions stored, the area holds only the moreContributions link.
        assertEquals(1, links.getChildCount());
        assertEquals("moreContributions", links.getChildAt(0).getTag());

        // A photo1 contribution is stored for the cat, and the stats are reopened so the screen is
        // built again.
        new Contribution(-1, "photo1_S1_C1", "/tmp/p1.jpg", cat.getId(), true).insert(app);
        activity.openStats(4, cat, section(4, "S1_C1", cat));
        View screen = top(activity).getView();
        links = (ViewGroup) screen.findViewById(R.id.insertLinkToPictures);
        assertEquals(2, links.getChildCount());
        // There are now two links, the first for photo2, and the contributions label shows.
        assertEquals("photo2_S1_C1", links.getChildAt(0).getTag());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.label_contributions).getVisibility());
    }
}
