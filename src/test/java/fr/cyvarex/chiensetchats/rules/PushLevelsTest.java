/*
 * Checks how PushReceiver turns a push naming a pet into that pet's stored update level and sent
 * flag, and the notification it posts. Each test stores a dog through pet, then delivers a push
 * through push. It waits until the notification count reaches the expected total and then reads
 * the animal back from the database. Because push waits on a running total, its third argument
 * counts every notification so far in the test, not just those from that push.
 */
package fr.cyvarex.chiensetchats.rules;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import fr.cyvarex.chiensetchats.commons.PushReceiver;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.objects.Animal;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PushReceiver: which update level a push gives the pet it names. */
public class PushLevelsTest extends AppTest {

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the system notification manager, which records every
        // notification posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a push and waits until its worker has posted the notification number expected. */
    private void push(String pet, String type, int notificationsAfter) throws InterruptedException {
        // An intent shaped like a GCM receive message, carrying the text, the pet's name and the
        // push type.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Des nouvelles ?").putExtra("petname", pet).putExtra("notif_type", type);
        new PushReceiver().onReceive(app, gcm);
        // Uses >= so it returns as soon as the total is reached; with 0 it returns at once,
        // without waiting for any worker.
        waitFor("notification " + notificationsAfter, () -> notifications().size() >= notificationsAfter);
    }

    private Animal pet(String name, int level, boolean sent) {
        Animal a = animal(name, "Chien");
        // The level and sent flag are set after insert and written with update, so the push finds
        // a stored row in the required state.
        a.setEmbrittlement(level);
        a.setHasSentEmbrittlement(sent);
        a.update(app);
        return a;
    }

    @Test
    public void sixMonthPushSetsLevelOneAndAsksAgain() throws Exception {
        Animal rex = pet("Rex", 2, true);
        // A 6mois push drops level 2 to 1 even though the previous level was sent, clears the sent
        // flag and sets the fragilite_ preference.
        push("Rex", "6mois", 1);
        Animal read = Animal.getById(app, rex.getId());
        assertEquals(1, read.getEmbrittlement());
        assertFalse(read.hasSentEmbrittlement());
        assertTrue(SimpleStorage.getBoolean(app, "fragilite_", false));
        Notification n = notifications().getAllNotifications().get(0);
        // The notification's intent opens menu item 1.
        assertEquals(1, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("whichItemOfMenu", 0));
    }

    @Test
    public void otherPushRaisesToLevelTwoOnlyOnceThePreviousWasSent() throws Exception {
        Animal rex = pet("Rex", 1, false);
        // At level 1 with the flag unsent, a 1an push leaves the level at 1, though a notification
        // is still posted, hence the total of 1.
        push("Rex", "1an", 1);
        assertEquals(1, Animal.getById(app, rex.getId()).getEmbrittlement());

        rex.setHasSentEmbrittlement(true);
        rex.update(app);
        // Once the sent flag is stored, the same push raises the level to 2 and clears the flag
        // again; the total is now 2.
        push("Rex", "1an", 2);
        Animal read = Animal.getById(app, rex.getId());
        assertEquals(2, read.getEmbrittlement());
        assertFalse(read.hasSentEmbrittlement());
    }

    @Test
    public void pushForAnUnknownPetChangesNothingAndNotifiesNothing() throws Exception {
        Animal rex = pet("Rex", 0, true);
        // No pet is named Médor, and waiting for 0 returns at once; the Rex push and a count of
        // exactly 1 after it are what show Médor's push posted nothing.
        push("Médor", "6mois", 0);
        push("Rex", "1an", 1);
        assertEquals(1, notifications().size());
        // Rex went from level 0, flag sent, straight to 2.
        assertEquals(2, Animal.getById(app, rex.getId()).getEmbrittlement());
        // The single notification's title names Rex.
        assertTrue(shadowOf(notifications().getAllNotifications().get(0)).getContentTitle().toString().contains("Rex"));
    }
}
