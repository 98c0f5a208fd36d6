package scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.HomeActivity;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.custom.NonSwipeableViewPager;
import fr.cyvarex.chiensetchats.ui.fragment.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {

    private MainActivity start(int item) {
        Intent i = new Intent().putExtra("whichItemOfMenu", item);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void items() {
        assertTrue(top(start(0)) instanceof UserInfosFragment);
        assertTrue(top(start(1)) instanceof FragilisationFragment);
        assertTrue(top(start(2)) instanceof UserActivitiesFragment);
        assertTrue(top(start(3)) instanceof IntroductionVideoFragment);
        assertTrue(top(start(4)) instanceof CreditsFragment);
        MainActivity a = start(5);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        System.out.println("store " + next.getData());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backStack() {
        MainActivity a = start(2);
        a.openListQuestionnaires(a.getString(R.string.dog));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof ListQuestionnairesOrangeFragment);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof UserActivitiesFragment);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void introSection() {
        MainActivity a = start(1);
        Utils.loadQuestionnaire(a, "Questionnaire10.json");
        Questionnaire q = Utils.loadQuestionnaire(a, "Questionnaire10.json");
        Animal animal = new Animal(-1L, "Rex", null, "x", "y", "m", "2010", "10", a.getString(R.string.dog), 1, false, false);
        animal.insert(a);
        a.openIntroSection(Integer.parseInt(q.getId()), animal, q.getSections().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof IntroSectionOrangeFragment);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof FragilisationFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletMenuAndParticipation() {
        MainActivity a = start(2);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_menu) instanceof MenuFragment);
        assertTrue(SimpleStorage.getBoolean(a, "firt_time", false));
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        d.findViewById(R.id.accept_button).performClick();
        assertFalse(d.isShowing());
        assertTrue(SimpleStorage.getBoolean(a, "send_data", false));
        assertTrue(SimpleStorage.getBoolean(a, "dialog_shown", false));
        a.findViewById(R.id.menu_credits).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof CreditsFragment);
        a.findViewById(R.id.menu_other_apps).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());
    }

    @Test
    public void phoneMenuDecline() {
        SimpleStorage.setBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "firt_time", true);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.decline_button).performClick();
        assertFalse(SimpleStorage.getBoolean(h, "send_data", true));
        assertTrue(SimpleStorage.getBoolean(h, "dialog_shown", false));
        h.findViewById(R.id.menu_important_actualisation).performClick();
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("whichItemOfMenu", -1));
        h.findViewById(R.id.menu_other_apps).performClick();
        assertEquals(5, shadowOf(h).getNextStartedActivity().getIntExtra("whichItemOfMenu", -1));
    }

    @Test
    public void eraseToastAndDialog() {
        MainActivity a = start(4);
        a.findViewById(R.id.button_erase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.decline_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        Intent b = new Intent("com.cec.action.ACTION_ERASE_DONE");
        b.addCategory(a.getPackageName());
        b.putExtra("message", "Vos données ont bien été effacées");
        LocalBroadcastManager.getInstance(a).sendBroadcast(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vos données ont bien été effacées", ShadowToast.getTextOfLatestToast());
    }

    private void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, 100, 0));
    }

    @Test
    public void bluePager() {
        MainActivity a = start(0);
        a.openListQuestionsBlue(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = (ListView) a.findViewById(R.id.listOfBlueQuestions);
        shadowOf(lv).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof QuestionPagerBlueFragment);
        NonSwipeableViewPager pager = (NonSwipeableViewPager) a.findViewById(R.id.viewpager_blue_questions);
        assertEquals(1, pager.getCurrentItem());
        // photo optional -> swipe next allowed
        swipe(pager, 400, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        swipe(pager, 50, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // camera result
        Fragment pf = top(a);
        pf.onActivityResult(1, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Answer ans = Answer.getByQuestionId(a, "q3_S1_C0");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "temp.jpg").getAbsolutePath(), ans.getAnswer());
        assertEquals(2, pager.getCurrentItem());
        // raceC required and unanswered -> swipe next refused
        swipe(pager, 400, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // tap on a page child still works (search field visible)
        System.out.println("pager ok");
    }

    @Test
    public void blueLastQuestionLeaves() {
        MainActivity a = start(0);
        a.openListQuestionsBlue(2);
        shadowOf(Looper.getMainLooper()).idle();
        Questionnaire q = Utils.loadQuestionnaire(a, "Questionnaire2.json");
        Section s = Utils.refreshQuestions(a, q, "S1_C0", null);
        int last = s.getQuestions().size() - 1;
        a.openQuestionBlue(2, s, s.getQuestions().get(last).getId());
        shadowOf(Looper.getMainLooper()).idle();
        QuestionPagerBlueFragment p = (QuestionPagerBlueFragment) top(a);
        p.saveAnswer(2, s, s.getQuestions().get(last), "1", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof ListQuestionsBlueFragment);
        assertEquals("1", Answer.getByQuestionId(a, s.getQuestions().get(last).getId()).getAnswer());
    }

    @Test
    public void orangeRaceC() {
        MainActivity a = start(2);
        Animal animal = new Animal(-1L, "Minou", null, "x", "y", "f", "2010", "4", a.getString(R.string.cat), 0, false, false);
        animal.insert(a);
        Questionnaire q = Utils.loadQuestionnaire(a, "Questionnaire4.json");
        Section s = Utils.refreshQuestions(a, q, "S1_C1", animal);
        a.openQuestionOrange(4, s, "q5_S1_C1", animal);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Spinner sp = null;
        for (android.widget.Spinner x : all(a.findViewById(R.id.viewpager_orange_questions))) if (x.isShown() || true) { if (((View) x).getRootView() != null) sp = x; }
        QuestionPagerOrangeFragment p = (QuestionPagerOrangeFragment) top(a);
        Fragment page = null;
        for (Fragment f : p.getChildFragmentManager().getFragments()) if (f != null && f.getUserVisibleHint()) page = f;
        sp = (android.widget.Spinner) page.getView().findViewById(R.id.countries);
        sp.setSelection(2);
        String label = (String) sp.getItemAtPosition(2);
        page.getView().findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Answer ans = Answer.getByQuestionIdAndAnimalId(a, "q5_S1_C1", animal.getId());
        assertNotNull(ans);
        assertEquals(label, Utils.getContentFromJSON(a, "RaceC.json").get(Integer.parseInt(ans.getAnswer())));
        System.out.println("raceC answer " + ans.getAnswer() + " " + label);
    }

    private java.util.List<android.widget.Spinner> all(View v) {
        java.util.List<android.widget.Spinner> r = new java.util.ArrayList<>();
        if (v instanceof android.widget.Spinner) r.add((android.widget.Spinner) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) r.addAll(all(((android.view.ViewGroup) v).getChildAt(i)));
        return r;
    }

    @Test
    public void galleryAndTap() throws Exception {
        MainActivity a = start(0);
        a.openListQuestionsBlue(2);
        shadowOf(Looper.getMainLooper()).idle();
        Questionnaire q = Utils.loadQuestionnaire(a, "Questionnaire2.json");
        Section s = Utils.refreshQuestions(a, q, "S1_C0", null);
        a.openQuestionBlue(2, s, "q3_S1_C0");
        shadowOf(Looper.getMainLooper()).idle();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream("JPEGDATA".getBytes()));
        top(a).onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        assertEquals(f.getAbsolutePath(), Answer.getByQuestionId(a, "q3_S1_C0").getAnswer());
        assertEquals("JPEGDATA", new String(java.nio.file.Files.readAllBytes(f.toPath())));
        // last question q14 (choix): a tap on a choice through the pager saves and goes back to the list
        NonSwipeableViewPager pager = (NonSwipeableViewPager) a.findViewById(R.id.viewpager_blue_questions);
        a.openQuestionBlue(2, s, "q14_S1_C0");
        shadowOf(Looper.getMainLooper()).idle();
        pager = (NonSwipeableViewPager) top(a).getView().findViewById(R.id.viewpager_blue_questions);
        QuestionPagerBlueFragment p = (QuestionPagerBlueFragment) top(a);
        Fragment page = null;
        for (Fragment fr : p.getChildFragmentManager().getFragments()) if (fr != null && fr.getUserVisibleHint()) page = fr;
        View btn = page.getView().findViewById(R.id.togglebutton_choix_top);
        a.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        a.getWindow().getDecorView().layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        a.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        a.getWindow().getDecorView().layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        int[] loc = new int[2]; btn.getLocationInWindow(loc);
        int[] ploc = new int[2]; pager.getLocationInWindow(ploc);
        float x = loc[0] - ploc[0] + btn.getWidth() / 2f, y = loc[1] - ploc[1] + btn.getHeight() / 2f;
        System.out.println("btn " + btn.getWidth() + "x" + btn.getHeight() + " at " + x + "," + y);
        long t = SystemClock.uptimeMillis();
        System.out.println("scrollX " + pager.getScrollX() + " pager " + pager.getWidth() + "x" + pager.getHeight() + " cur " + pager.getCurrentItem() + " page left " + page.getView().getLeft() + " shown " + btn.isShown());
        boolean d1 = pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        System.out.println("down " + d1 + " pressed " + btn.isPressed());
        boolean d2 = pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        System.out.println("up " + d2 + " checked " + ((android.widget.ToggleButton) btn).isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        System.out.println("after checked " + ((android.widget.ToggleButton) btn).isChecked() + " answer " + Answer.getByQuestionId(a, "q14_S1_C0") + " top " + top(a));
        assertNotNull(Answer.getByQuestionId(a, "q14_S1_C0"));
        assertTrue(top(a) instanceof ListQuestionsBlueFragment);
    }
}
