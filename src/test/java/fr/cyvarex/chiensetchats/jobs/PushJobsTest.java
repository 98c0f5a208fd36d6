/*
 * Robolectric tests that drive the app through its push flows. They send a dog's health section
 * and then a death follow-up, deliver a simulated push message as a broadcast, and answer a
 * follow-up reached from the home links. Each test builds state through base-class helpers,
 * performs clicks, then polls with waitFor. Results are observed through log tags, the
 * notification shadow and stored answers rather than return values, and they can appear after the
 * action that triggers them.
 */
package fr.cyvarex.chiensetchats.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.ui.HomeActivity;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.fragment.FragilisationFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 12 and 13: push registration, push notification, important update. */
public class PushJobsTest extends JobBase {

    /**
     * Scans every message Robolectric captured for the tag and is true as soon as one contains the
     * text; the tests call it inside waitFor so the entry can arrive later than the click that
     * causes it.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void finishingTheHealthSectionRegistersThePetAndItsDeathUnregistersIt() {
        Animal rex = dog("Rex");
        // Pre-fills q1_S3_D6 to q5_S3_D6 with "5" for Rex under questionnaire "0", so the section
        // already holds answers when its list is sent.
        for (int q = 1; q <= 5; q++) Utils.storeAnswers(app, "0", rex, "5", "q" + q + "_S3_D6", "S3_D6", 5);
        MainActivity main = main(2);
        Fragment intro = openSection(main, "Rex", 3);
        click(view(intro, R.id.button_goToQuestions));
        send(list(main, R.id.listOfOrangeQuestions));
        // Registration is seen only through the "PUSH REGISTERED" log tag; the stored
        // push_project_id then shows the id was also saved.
        waitFor("pet registered", () -> logged("PUSH REGISTERED", "PUSH REGISTERED"));
        assertNotNull(SimpleStorage.getString(app, "push_project_id", null));

        // Its first follow-up says it died.
        rex = Animal.getById(app, rex.getId());
        rex.setEmbrittlement(1);
        rex.update(app);
        // Stored under questionnaire "1", unlike the health answers stored under "0".
        Utils.storeAnswers(app, "1", rex, "10", "q9_S4_D6", "S4_D6", 10);
        main = main(1);
        // Two clicks on the same id: the first hits the home link, the second hits the intro
        // screen that replaces it, which is why screen(main) is read again each time.
        click(view(screen(main), R.id.button_goToQuestions));
        click(view(screen(main), R.id.button_goToQuestions));
        send(list(main, R.id.listOfOrangeQuestions));
        // The server's answer, as the app logs it: it removed the registration.
        waitFor("pet unregistered", () -> logged("CEC", "unregisterPushIdOnServer {\"status\":\"DELETED\",\"removed\":1}"));
    }

    @Test
    public void sixMonthPushRaisesTheLevelAndNotifiesTowardsTheUpdate() {
        Animal rex = dog("Rex");
        // Simulates a cloud-messaging delivery with a RECEIVE broadcast in the app's own category;
        // petname picks the pet and notif_type "6mois" picks the kind of push.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Comment va Rex ?").putExtra("petname", "Rex").putExtra("notif_type", "6mois"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor("notification", () -> notifications.size() == 1);
        // The push alone raises Rex's level to 1, with no screen opened.
        assertEquals(1, Animal.getById(app, rex.getId()).getEmbrittlement());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Chiens & Chats souhaite votre contribution au sujet de Rex", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Comment va Rex ?", shown.extras.getString(Notification.EXTRA_TEXT));

        // The notification's pending intent is unwrapped to its saved Intent so its target
        // activity and menu extra (1) can be checked.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra("whichItemOfMenu", 0));
        // Launching MainActivity with exactly that intent and idling shows the tap lands on
        // FragilisationFragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opens).setup().get();
        idle();
        assertTrue(screen(main) instanceof FragilisationFragment);
    }

    @Test
    public void importantUpdateIsAnsweredThenMarkedSentAndGoesHome() {
        Animal rex = dog("Rex");
        rex.setEmbrittlement(1);
        rex.update(app);
        MainActivity main = main(1);
        // With embrittlement 1 the home screen lists a link whose text is the pet name in
        // capitals.
        View links = view(screen(main), R.id.insertLinkToQuestions);
        assertNotNull(withText(links, "Actualisation 1 - REX"));
        click(links.findViewById(R.id.button_goToQuestions));
        Fragment intro = screen(main);
        assertEquals("Actualisation 1", text(intro, R.id.title_section));
        click(view(intro, R.id.button_goToQuestions));
        // Opens the first question of the list, then answers two pager pages by their labels.
        clickItem(list(main, R.id.listOfOrangeQuestions), 0);
        Fragment pager = screen(main);
        answer(pager, "Non");
        answer(pager, "Bien");
        send(list(main, R.id.listOfOrangeQuestions));

        // "Non" is stored as "0": the answer keeps the choice's key, not its label.
        assertEquals("0", Answer.getByQuestionIdAndAnimalId(app, "q9_S4_D6", rex.getId()).getAnswer());
        // The sent flag changes later than the local save, so it is polled.
        waitFor("follow-up sent", () -> Answer.getByQuestionIdAndAnimalId(app, "q9_S4_D6", rex.getId()).isSent());
        assertTrue(Animal.getById(app, rex.getId()).hasSentEmbrittlement());
        Intent home = opened(main, HomeActivity.class);
        // Masks the flags so the check holds whatever other flags are set, as long as CLEAR_TASK
        // is one of them.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A fresh main(1) no longer shows the link once the follow-up was sent.
        assertNull(withText(view(screen(main(1)), R.id.insertLinkToQuestions), "Actualisation 1 - REX"));
    }
}
