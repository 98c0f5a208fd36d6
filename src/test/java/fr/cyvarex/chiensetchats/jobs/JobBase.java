package fr.cyvarex.chiensetchats.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import fr.cyvarex.chiensetchats.AppRunner;
import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.adapter.PagerQuestionsBlueAdapter;
import fr.cyvarex.chiensetchats.adapter.PagerQuestionsOrangeAdapter;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.database.DbStorage;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as its users do: real screens, real clicks, the stand-in server. */
@RunWith(AppRunner.class)
public abstract class JobBase {

    protected Context app;

    @Before
    public void startApp() throws Exception {
        stubs.SurveyServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // DbStorage keeps its connection in a static field, which outlives each test's fresh data
        // folder: drop it as a new process would, and reopen it here.
        Field database = DbStorage.class.getDeclaredField("database");
        database.setAccessible(true);
        if (database.get(null) != null) ((SQLiteDatabase) database.get(null)).close();
        database.set(null, null);
        DbStorage.getInstance(app);
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        // What SplashActivity stores on first start: the server refuses data without it.
        SimpleStorage.setString(app, "id_user", "test_" + UUID.randomUUID());
    }

    /** The device's media store: Android has it scan the file a camera intent names (target API < 30). */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Runs what is due on the main thread, letting short delays (choices, animations) pass. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Waits for background work (AsyncTasks, threads) to show its effect, up to 10 s. */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what);
    }

    private static ActivityController<MainActivity> sMain;

    protected static MainActivity main(int item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("whichItemOfMenu", item);
        sMain = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return sMain.get();
    }

    /** The system rebuilds the last opened MainActivity and its screens, as after a rotation. */
    protected static MainActivity rebuilt() {
        sMain.recreate();
        idle();
        return sMain.get();
    }

    /** The next activity started from that one, checked to be of that class. */
    protected static Intent opened(Activity from, Class<? extends Activity> target) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen shown in the content frame. */
    protected static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected static ListView list(FragmentActivity activity, int id) {
        return (ListView) view(screen(activity), id);
    }

    protected static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected static void click(View v) {
        if (!v.performClick()) fail("nothing handles the click on " + v);
        idle();
    }

    protected static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The rows of a list as the user reads them (footer left out). */
    protected static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** Taps the Send button at the foot of a question list. */
    protected static void send(ListView list) {
        int footer = list.getAdapter().getCount() - 1;
        click(list.getAdapter().getView(footer, null, list).findViewById(R.id.sendQuestionnaire));
    }

    /** The page the question pager of that screen shows. */
    protected static View page(Fragment pagerScreen) {
        View pager = view(pagerScreen, R.id.viewpager_blue_questions);
        if (pager == null) pager = view(pagerScreen, R.id.viewpager_orange_questions);
        int at = ((ViewPager) pager).getCurrentItem();
        PagerAdapter adapter = ((ViewPager) pager).getAdapter();
        String id = (adapter instanceof PagerQuestionsBlueAdapter ? ((PagerQuestionsBlueAdapter) adapter).getQuestion(at)
                : ((PagerQuestionsOrangeAdapter) adapter).getQuestion(at)).getId();
        for (Fragment question : pagerScreen.getChildFragmentManager().getFragments()) {
            if (question != null && question.getView() != null && id.equals(question.getArguments().getString("idQuestion"))) {
                return question.getView();
            }
        }
        throw new AssertionError("no page for " + id);
    }

    /** Taps the answer showing that text on the current question. */
    protected static void answer(Fragment pagerScreen, String label) {
        View choice = withText(page(pagerScreen), label);
        assertNotNull(label, choice);
        click(choice);
    }

    /** Writes the answer to the current question and goes on. */
    protected static void write(Fragment pagerScreen, String text) {
        View page = page(pagerScreen);
        ((EditText) page.findViewById(R.id.myAnswer)).setText(text);
        click(page.findViewById(R.id.next_right));
    }

    /** A dog with its profile, as adding it (job 6) leaves it. */
    protected Animal dog(String name) {
        Animal dog = new Animal(-1L, name, null, "Labrador", "Croisé", "Mâle", "2018", "12,5", "Chien", 0, false, false);
        dog.insert(app);
        return dog;
    }

    /** A section answered and sent for that animal as job 8 leaves it: answers validated, status 2. */
    protected void done(Animal animal, int questionnaire, String section, String... questionAnswer) {
        for (int i = 0; i < questionAnswer.length; i += 2) {
            Utils.storeAnswers(app, questionAnswer[i + 1], animal, "" + questionnaire, questionAnswer[i], section, questionnaire);
        }
        Answer.validateBySectionIdAndAnimalId(app, section, animal.getId());
        new DataStatus(-1, 1, section, 2, animal.getId()).insert(app);
    }

    private static File jpeg(File file, int width) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** In the picture dialog, the camera takes a photo: returns the file it wrote. */
    protected static File camera(Activity activity, int width) throws IOException {
        ShadowActivity.IntentForResult started = pickSource(activity, 0, MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = jpeg(new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle();
        return photo;
    }

    /** The camera takes a photo while the system rebuilds the activity: the new one gets it. */
    protected static MainActivity cameraAcrossRebuild(MainActivity activity, int width) throws IOException {
        ShadowActivity.IntentForResult started = pickSource(activity, 0, MediaStore.ACTION_IMAGE_CAPTURE);
        jpeg(new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width);
        MainActivity rebuilt = rebuilt();
        shadowOf(rebuilt).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent());
        idle();
        return rebuilt;
    }

    /** In the picture dialog, a photo is picked from the gallery that cannot be read. */
    protected static void unreadableGallery(Activity activity) {
        ShadowActivity.IntentForResult started = pickSource(activity, 1, Intent.ACTION_PICK);
        Uri gone = Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(gone));
        idle();
    }

    /** In the picture dialog, a photo is picked from the gallery. */
    protected static void gallery(Activity activity, int width) throws IOException {
        ShadowActivity.IntentForResult started = pickSource(activity, 1, Intent.ACTION_PICK);
        Uri picked = Uri.fromFile(jpeg(new File(activity.getCacheDir(), "picked.jpg"), width));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    private static ShadowActivity.IntentForResult pickSource(Activity activity, int item, String action) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        return started;
    }

    /** A finger swipe over the question pager: towards the left (next) or the right (back). */
    protected static void swipe(Fragment pagerScreen, boolean next) {
        ViewPager pager = (ViewPager) view(pagerScreen, R.id.viewpager_orange_questions);
        long t = SystemClock.uptimeMillis();
        pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, next ? 400 : 100, 50, 0));
        pager.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, next ? 100 : 400, 50, 0));
        idle();
    }

    protected static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    protected static String question(Fragment pagerScreen) {
        return ((TextView) page(pagerScreen).findViewById(R.id.question_label)).getText().toString();
    }

    /** Opens that section of the animal's questionnaire from the activities screen (job 8). */
    protected static Fragment openSection(MainActivity main, String animal, int section) {
        View row = withText(view(screen(main), R.id.listAnimals), animal);
        click(((View) row.getParent()).findViewById(R.id.img));
        clickItem(list(main, R.id.listQuestionnaires), 0);
        clickItem(list(main, R.id.listSections), section);
        return screen(main);
    }

    /** The first view under root showing that text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
