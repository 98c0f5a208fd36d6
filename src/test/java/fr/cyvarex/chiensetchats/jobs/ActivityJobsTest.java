/*
 * Runs the activities part of the app through its real screens, using JobBase helpers. Each test
 * first puts animals, answers and section statuses into the database, then opens MainActivity on a
 * menu item. From there it taps, swipes and picks photos, checking which fragment the content
 * frame shows and what the database holds. Work the app does in the background is checked through
 * waitFor, which keeps running the main looper for up to 10 s. JobBase's @Before gives every test
 * a reopened database connection and a new user id.
 */
package fr.cyvarex.chiensetchats.jobs;

import android.graphics.drawable.*;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.*;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.fragment.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 10: activities and tests, their statistics, photo contributions. */
public class ActivityJobsTest extends JobBase {

    @Test
    public void activityIsAnsweredThroughItsIntroAndPagerThenSentToStats() {
        // Marks participation as accepted, the state in which this test later expects its answers
        // to be sent.
        SimpleStorage.setBoolean(app, "send_data", true);
        Animal rex = dog("Rex");
        // Marks three of Rex's sections as done (status 2) without storing any answers. The
        // section at position 2 of the list is not one of them, so it opens its intro and not its
        // statistics.
        for (String done : new String[] {"S1_D1", "S1_D2", "S3_D6"}) new DataStatus(-1, 1, done, 2, rex.getId()).insert(app);
        // Menu item 2 is the activities screen, as the screens table in HomeJobsTest shows.
        MainActivity main = main(2);
        Fragment activities = screen(main);
        // Once a dog is stored, the dogs shortcut is hidden.
        assertEquals(View.GONE, view(activities, R.id.dogs).getVisibility());

        // Without a cat, the cats' activities only say so.
        click(view(activities, R.id.cats));
        // The cats have a single questionnaire.
        assertEquals(Arrays.asList("La vie de votre chat"), rows(list(main, R.id.listQuestionnaires), R.id.questionnaire));
        clickItem(list(main, R.id.listQuestionnaires), 0);
        Fragment sections = screen(main);
        clickItem(list(main, R.id.listSections), 0);
        // With no cat stored, opening a section only shows a toast and leaves the sections screen
        // in place.
        assertEquals(app.getString(R.string.must_have_a), ShadowToast.getTextOfLatestToast());
        assertSame(sections, screen(main));
        // Two backs return to the activities screen; idle lets the fragment transactions run.
        main.onBackPressed();
        main.onBackPressed();
        idle();

        // Taps Rex's picture, the first questionnaire, then section 2, which is not done.
        Fragment intro = openSection(main, "Rex", 2);
        assertTrue(intro instanceof IntroSectionOrangeFragment);
        assertEquals("La carotte", text(intro, R.id.title_section));
        // A section with a video opens on it once the screen has slid in.
        VideoView video = (VideoView) view(intro, R.id.video_intro_section);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The video is named by its raw resource id at the end of the URI.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.orange_carotte));

        click(view(intro, R.id.button_goToQuestions));
        Fragment list = screen(main);
        assertTrue(list instanceof ListQuestionsOrangeFragment);
        clickItem(list(main, R.id.listOfOrangeQuestions), 0);
        Fragment pager = screen(main);
        assertTrue(pager instanceof QuestionPagerOrangeFragment);
        String first = question(pager);
        // Swiping forward on a question that has no answer yet does not move the pager.
        swipe(pager, true);
        assertEquals(first, question(pager));
        // Tapping a choice records it and moves to the next question.
        answer(pager, "Oui");
        String second = question(pager);
        assertNotEquals(first, second);
        swipe(pager, false);
        assertEquals(first, question(pager));
        // Swiping back keeps the earlier choice checked.
        assertTrue(((ToggleButton) withText(page(pager), "Oui")).isChecked());
        swipe(pager, true);
        assertEquals(second, question(pager));
        // Answering the last question returns to the same list instance, so the list was popped
        // back to and not rebuilt.
        answer(pager, "Il l'a mangée");
        assertSame(list, screen(main));
        // The list now shows each answer in question order.
        assertEquals(Arrays.asList("Oui", "Il l'a mangée"), rows(list(main, R.id.listOfOrangeQuestions), R.id.question));

        send(list(main, R.id.listOfOrangeQuestions));
        assertTrue(screen(main) instanceof DisplayStatsFragment);
        // Sending gives status 2 both to the section and to questionnaire "5".
        assertEquals(2, DataStatus.getStatus(app, "S3_D4", 1, rex.getId()));
        assertEquals(2, DataStatus.getStatus(app, "5", 0, rex.getId()));
        assertTrue(Answer.getByQuestionIdAndAnimalId(app, "q3_S3_D4", rex.getId()).isValidated());
        // Waits for two things: the answer marked as sent, and graphs stored for the section from
        // the server's reply.
        waitFor("answers and score sent", () -> Answer.getByQuestionIdAndAnimalId(app, "q3_S3_D4", rex.getId()).isSent()
                && !SectionStat.getGraphsBySection(app, "S3_D4").isEmpty());

        // A done section opens its statistics.
        main.onBackPressed();
        // The sent section now counts as done, so it opens its statistics instead of its intro.
        idle();
        clickItem(list(main, R.id.listSections), 2);
        assertTrue(screen(main) instanceof DisplayStatsFragment);
    }

    /**
     * After every step the activity is recreated, so each screen on the back stack must come back
     * from saved state.
     */
    @Test
    public void screensComeBackWhenTheSystemRebuildsThem() {
        Animal rex = dog("Rex");
        // Section S1_D1 is done for Rex with two answers; it is the one at position 0 of the
        // sections list.
        done(rex, 5, "S1_D1", "q1_S1_D1", "1", "q17_S1_D1", "2");
        MainActivity main = main(2);
        View row = withText(view(screen(main), R.id.listAnimals), "Rex");
        click(((View) row.getParent()).findViewById(R.id.img));
        // Each list is read from a freshly recreated activity, not from the one that was tapped.
        clickItem(list(rebuilt(), R.id.listQuestionnaires), 0);
        clickItem(list(rebuilt(), R.id.listSections), 0);
        main = rebuilt();
        // A done section opens straight on its feedback, even after being rebuilt.
        assertEquals("Un chien actif est un chien heureux.", text(screen(main), R.id.feedback_text));
        main.onBackPressed();
        idle();
        clickItem(list(main, R.id.listSections), 2);
        main = rebuilt();
        assertEquals("La carotte", text(screen(main), R.id.title_section));
        click(view(screen(main), R.id.button_goToQuestions));
        clickItem(list(rebuilt(), R.id.listOfOrangeQuestions), 0);
        Fragment pager = screen(rebuilt());
        String first = question(pager);
        answer(pager, "Oui");
        main = rebuilt();
        pager = screen(main);
        // A rebuild after one answer keeps the pager on the second question.
        assertNotEquals(first, question(pager));
        answer(pager, "Il l'a mangée");
        assertTrue(screen(main) instanceof ListQuestionsOrangeFragment);

        // Next on the last question, answered, stays there: back then shows the one before.
        clickItem(list(main, R.id.listOfOrangeQuestions), 1);
        pager = screen(main);
        String last = question(pager);
        // On an answered last question, swiping forward stays put; swiping back shows the first
        // question.
        swipe(pager, true);
        assertEquals(last, question(pager));
        swipe(pager, false);
        assertEquals(first, question(pager));
    }

    @Test
    public void statisticsShowAnswersAndAreRedrawnWhenTheServerAnswers() {
        Animal rex = dog("Rex");
        // S1_D0 holds profile answers (q1_S1_D0 is the name, as in the profile sent in
        // AnimalJobsTest), and S1_D1 holds the answers this screen shows.
        done(rex, 3, "S1_D0", "q1_S1_D0", "Rex", "q4_S1_D0", "1");
        done(rex, 5, "S1_D1", "q1_S1_D1", "1", "q17_S1_D1", "2");
        MainActivity main = main(2);
        Fragment stats = openSection(main, "Rex", 0);
        assertTrue(stats instanceof DisplayStatsFragment);
        View answers = view(stats, R.id.listAnswersOrange);
        // The stored value "1" is shown as the choice's label, next to the expert's text.
        assertNotNull(withText(answers, "Votre réponse : Assez"));
        assertNotNull(withText(answers, "L'avis de l'expert : L'obéissance s'apprend à tout âge."));
        assertEquals("Un chien actif est un chien heureux.", text(stats, R.id.feedback_text));
        LinearLayout graphs = (LinearLayout) view(stats, R.id.linear_stats);
        // Before the server has answered, no breed graph is drawn.
        assertNull(withText(graphs, "Chiens Labrador"));

        // What Send does once a section is done (job 8): the server answers with the statistics.
        Utils.sendSections(main);
        // The graphs are redrawn only after the server's reply, hence the polling.
        waitFor("graphs redrawn with the breed's answers", () -> withText(graphs, "Chiens Labrador") != null);
        assertEquals(1, graphs.getChildCount());
        View graph = graphs.getChildAt(0);
        assertNotNull(withText(graph, "Scores h1_S1_D1"));
        assertNotNull(withText(graph, "Rex"));
        assertEquals(View.VISIBLE, graph.findViewById(R.id.linear_my_animal).getVisibility());
        // In the row showing the animal's own score, child 1 is a progress bar. Its progress layer
        // must be filled in blue.
        View mine = (View) withText(graph, "Score 2").getParent();
        ProgressBar bar = (ProgressBar) ((ViewGroup) mine).getChildAt(1);
        Drawable filled = ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
        assertEquals(app.getColor(R.color.blue), ((GradientDrawable) ((ClipDrawable) filled).getDrawable()).getColor().getDefaultColor());

        TextView count = (TextView) graph.findViewById(R.id.text_responses_count);
        TextView breed = (TextView) graph.findViewById(R.id.text_race_answers);
        // Choosing the breed answers marks that label with an end drawable (index 2) and clears
        // the one on the all-answers label.
        click(graph.findViewById(R.id.linear_race_answers));
        assertNotNull(breed.getCompoundDrawables()[2]);
        assertNull(((TextView) graph.findViewById(R.id.text_all_answers)).getCompoundDrawables()[2]);
        // The count shown is the sum of the bar values stored for Rex's breed on that graph.
        int sameBreed = SectionStat.getByGraphId(app, "h1_S1_D1", true, rex.getId()).stream()
                .mapToInt(s -> Integer.parseInt(s.getBarValue())).sum();
        assertEquals(app.getString(R.string.responses_count, sameBreed), count.getText().toString());
        assertTrue(sameBreed > 0);
    }

    @Test
    public void photoContributionsAreTakenStoredAndSent() throws Exception {
        Animal mimi = new Animal(-1L, "Mimi", null, "Persan", "Persan", "Femelle", "2016", "4", "Chat", 0, false, false);
        mimi.insert(app);
        // Cat Mimi has S1_C1 done, which asks for three photos.
        done(mimi, 4, "S1_C1", "q1_S1_C1", "0", "q13_S1_C1", "2");
        MainActivity main = main(2);
        Fragment stats = openSection(main, "Mimi", 0);
        // Three photos asked: one link to the contributions screen.
        click(view(stats, R.id.insertLinkToPictures).findViewWithTag("moreContributions"));
        Fragment contributions = screen(main);
        assertTrue(contributions instanceof ContributionPhotoFragment);
        ViewGroup rows = (ViewGroup) view(contributions, R.id.insertLinkToTakePicture);
        assertEquals(3, rows.getChildCount());
        // A picked photo that cannot be read stores nothing: the photo is still asked.
        click(rows.findViewWithTag("photo1_S1_C1"));
        // The picked URI points to a file that was never written, so nothing is stored and the row
        // stays.
        unreadableGallery(main);
        assertEquals(3, rows.getChildCount());
        assertNull(Contribution.getByKeyAndAnimalId(app, "photo1_S1_C1", mimi.getId()));
        click(rows.findViewWithTag("photo1_S1_C1"));
        // The camera result reaches the recreated activity. The row disappears and the
        // contribution is stored.
        main = cameraAcrossRebuild(main, 40);
        rows = (ViewGroup) view(screen(main), R.id.insertLinkToTakePicture);
        assertEquals(2, rows.getChildCount());
        assertNull(rows.findViewWithTag("photo1_S1_C1"));
        waitFor("photo sent", () -> Contribution.getByKeyAndAnimalId(app, "photo1_S1_C1", mimi.getId()).isSent());

        // Two left: the statistics screen lists them itself.
        main.onBackPressed();
        idle();
        ViewGroup links = (ViewGroup) view(screen(main), R.id.insertLinkToPictures);
        // Back on the statistics screen, only the two photos still missing are listed.
        assertEquals(2, links.getChildCount());
        click(links.findViewWithTag("photo3_S1_C1").findViewById(R.id.button_goToQuestions));
        unreadableGallery(main);
        assertEquals(2, links.getChildCount());
        click(links.findViewWithTag("photo3_S1_C1").findViewById(R.id.button_goToQuestions));
        // A readable gallery photo removes its link and is sent.
        gallery(main, 50);
        assertEquals(1, links.getChildCount());
        waitFor("photo sent", () -> Contribution.getByKeyAndAnimalId(app, "photo3_S1_C1", mimi.getId()).isSent());
        click(links.findViewWithTag("photo2_S1_C1").findViewById(R.id.button_goToQuestions));
        main = cameraAcrossRebuild(main, 40);
        // Once the last photo is taken across a rebuild, the statistics screen lists no more
        // links.
        assertEquals(0, ((ViewGroup) view(screen(main), R.id.insertLinkToPictures)).getChildCount());
        waitFor("photo sent", () -> Contribution.getByKeyAndAnimalId(app, "photo2_S1_C1", mimi.getId()).isSent());
    }
}
