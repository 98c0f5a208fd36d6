/*
 * Gives the rule tests a shared base under AppRunner. Before each test it calls
 * stubs.SurveyServer.ensureStarted and drops the DbStorage singleton. After each test it waits for
 * queued background work, then drops the singleton again. Subclasses build data through animal and
 * answer, load sections through section, and drive MainActivity through host and top. The wait
 * helpers deal with two kinds of asynchronous work, tasks on AsyncTask's serial executor and
 * messages on the main looper, and run both until the state a test checks has settled.
 */
package fr.cyvarex.chiensetchats.rules;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;

import fr.cyvarex.chiensetchats.AppRunner;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.database.DbStorage;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the rule tests: a fresh database per test (DbStorage keeps it in statics), helpers. */
@RunWith(AppRunner.class)
public abstract class AppTest {

    /**
     * The Robolectric application context, passed to every database, storage and Utils call in the
     * subclasses.
     */
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        stubs.SurveyServer.ensureStarted();
        // Runs after the server call, so the first database access in the test starts from empty
        // DbStorage statics.
        forgetDatabase();
    }

    @After
    public void leaveNoDatabase() throws Exception {
        // Draining first lets tasks still queued by the test finish while their database is open,
        // before it is closed under them.
        drainSerial();
        forgetDatabase();
    }

    private static void forgetDatabase() throws Exception {
        // Both names must match DbStorage's private static fields, or getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        Field instance = DbStorage.class.getDeclaredField("instance");
        Field database = DbStorage.class.getDeclaredField("database");
        instance.setAccessible(true);
        database.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) database.get(null);
        // The connection is closed before the reference is dropped, so it is not left open with
        // nothing pointing at it; a null or already closed database is skipped.
        if (db != null && db.isOpen()) db.close();
        instance.set(null, null);
        database.set(null, null);
    }

    /** Waits until every AsyncTask queued on the app's serial executor so far has run. */
    protected static void drainSerial() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this latch task can
        // only count down after every earlier task has finished; the 20 second limit turns a hung
        // task into a failure.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("serial tasks did not finish", done.await(20, TimeUnit.SECONDS));
        // AsyncTask delivers results on the main thread, so the main looper is run afterwards to
        // let those callbacks happen.
        idle();
    }

    protected static void idle() {
        // Runs every message already queued on the main looper, such as posted callbacks and
        // pending fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper on each pass so work
        // posted there can make the condition true; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
    }

    protected Animal animal(String name, String type) {
        // Only name and type vary; -1 is passed as the id since the row does not exist yet, and
        // callers read getId after insert.
        Animal a = new Animal(-1, name, null, "Persan", "Je ne sais pas", "Mâle", "2015", "4", type, 0, false, false);
        a.insert(app);
        return a;
    }

    protected void answer(long animalId, int questionnaire, String questionId, String value) {
        // The section id is everything after the first underscore, so "q13_S1_C1" gives "S1_C1";
        // an id with no underscore gives indexOf -1 and so the whole id.
        String section = questionId.substring(questionId.indexOf('_') + 1);
        // The questionnaire number is stored both as text and as an int.
        new Answer(-1, animalId, String.valueOf(questionnaire), section, questionId, value, false, false, questionnaire).insert(app);
    }

    protected Section section(int questionnaire, String id, Animal animal) {
        // Loads "Questionnaire" + number + ".json", so 4 gives Questionnaire4.json, then refreshes
        // the given section's questions for the animal, which may be null.
        return Utils.refreshQuestions(app, Utils.loadQuestionnaire(app, "Questionnaire" + questionnaire + ".json"), id, animal);
    }

    /** MainActivity on the credits screen, its start-up statistics download finished. */
    protected MainActivity host() throws InterruptedException {
        Intent intent = new Intent(app, MainActivity.class).putExtra("whichItemOfMenu", 4);
        // setup() takes the activity through create, start and resume; drainSerial then waits for
        // the work it queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        drainSerial();
        return activity;
    }

    protected static Fragment top(MainActivity activity) {
        // Idling first applies any fragment transaction committed by the last action before the
        // frame container is looked up.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(fr.cyvarex.chiensetchats.R.id.frame);
    }
}
