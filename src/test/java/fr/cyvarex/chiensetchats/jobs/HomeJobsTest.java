/*
 * Runs the app's start: the splash screen, the introduction video, the menu, and the participation
 * dialog. launch starts SplashActivity from the launcher intent. home builds HomeActivity. Which
 * screen comes next is read through opened from the intents that were started. Tests marked
 * sw600dp-land run with a tablet layout, where skipping or finishing opens MainActivity on item 2
 * instead of the phone screens. The SimpleStorage flags "firt_time", "dialog_shown" and
 * "send_data" are set or checked to choose the path and to prove what each step stores.
 */
package fr.cyvarex.chiensetchats.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.ui.HomeActivity;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.SplashActivity;
import fr.cyvarex.chiensetchats.ui.fragment.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4: start, introduction video, menu, participation. */
public class HomeJobsTest extends JobBase {

    /**
     * Checks that the package's launcher intent names SplashActivity, then builds it with that
     * intent.
     */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void phoneStoresUserIdOnceAndOpensHomeOnTapOnceLoaded() {
        // With an empty id, the splash stores a new one matching some text, an underscore and
        // digits.
        SimpleStorage.setString(app, "id_user", "");
        Activity splash = launch();
        assertTrue(SimpleStorage.getString(app, "id_user", "").matches(".+_\\d+"));
        // No clock time passes: only the tap, once the lists are loaded, opens the home screen.
        waitFor("home opened by a tap", () -> {
            splash.findViewById(R.id.image_splash).performClick();
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // The tap opens HomeActivity.
        opened(splash, HomeActivity.class);

        // A later start keeps the id, and opens the home screen after 3 s.
        SimpleStorage.setString(app, "id_user", "earlier_id");
        Activity again = launch();
        // Three seconds of clock time are enough to open the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("earlier_id", SimpleStorage.getString(app, "id_user", ""));
        opened(again, HomeActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensActivitiesOnceVisited() {
        Activity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        opened(splash, HomeActivity.class);

        // This flag is set by the tablet test below once MainActivity has been shown. With it set,
        // a tablet start goes straight to activities.
        SimpleStorage.setBoolean(app, "firt_time", true);
        splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, opened(splash, MainActivity.class).getIntExtra("whichItemOfMenu", 0));
    }

    /**
     * Builds HomeActivity and lets its fragment transaction and dialogs run.
     */
    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /**
     * A single ACTION_DOWN at (10, 10), with no UP, is enough to bring back the video controls.
     */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void introductionVideoPlaysThenSkipsToMenuAndComesBackFromIt() {
        HomeActivity home = home();
        Fragment intro = screen(home);
        assertTrue(intro instanceof IntroductionVideoFragment);
        VideoView video = (VideoView) view(intro, R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        assertTrue(player.getVideoURIString().endsWith(app.getPackageName() + "/" + R.raw.video_intro));
        player.setDuration(60_000);
        // Robolectric does not prepare videos, so the duration is set and the prepared callback is
        // fired by hand; the fragment then starts playback.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        click(view(intro, R.id.button_pause));
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, view(intro, R.id.button_play).getVisibility());
        click(view(intro, R.id.button_play));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        SeekBar seek = (SeekBar) view(intro, R.id.seek_progress);
        seek.setProgress(20_000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // The seek bar's progress is in the video's milliseconds: 20 000 on the bar seeks to 20
        // 000 ms.
        assertEquals(20_000, video.getCurrentPosition());

        // The controls hide after 3 s; a tap on the video shows them again.
        View controls = view(intro, R.id.linear_control);
        // Four seconds cover the 3 s after which the controls hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, controls.getVisibility());
        touch(video);
        assertEquals(View.VISIBLE, controls.getVisibility());

        View subtitles = view(intro, R.id.subtitles);
        assertEquals(View.INVISIBLE, subtitles.getVisibility());
        click(view(intro, R.id.show_subtitles));
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        click(view(intro, R.id.show_subtitles));
        assertEquals(View.INVISIBLE, subtitles.getVisibility());

        click(view(intro, R.id.skipVideo));
        assertTrue(screen(home) instanceof MenuFragment);

        // Later the video is one entry of the menu, without skip.
        intro = screen(main(3));
        assertTrue(intro instanceof IntroductionVideoFragment);
        assertEquals(View.GONE, view(intro, R.id.skipVideo).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletSkipOpensActivities() {
        HomeActivity home = home();
        click(view(screen(home), R.id.skipVideo));
        assertEquals(2, opened(home, MainActivity.class).getIntExtra("whichItemOfMenu", 0));
    }

    @Test
    public void menuEntriesOpenTheirScreenOnTheBackStack() {
        // With this flag set, HomeActivity opens on the menu instead of the video.
        SimpleStorage.setBoolean(app, "firt_time", true);
        HomeActivity home = home();
        Fragment menu = screen(home);
        assertTrue(menu instanceof MenuFragment);
        int[] entries = {R.id.menu_you, R.id.menu_important_actualisation, R.id.menu_activities,
                R.id.menu_video, R.id.menu_credits, R.id.menu_other_apps};
        Class<?>[] screens = {UserInfosFragment.class, FragilisationFragment.class, UserActivitiesFragment.class,
                IntroductionVideoFragment.class, CreditsFragment.class};
        // Each of the six entries starts MainActivity with its own index. The first five show
        // their screen; the last opens the other-apps URI with ACTION_VIEW and finishes.
        for (int item = 0; item < entries.length; item++) {
            click(view(menu, entries[item]));
            Intent intent = opened(home, MainActivity.class);
            assertEquals(item, intent.getIntExtra("whichItemOfMenu", -1));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            idle();
            if (item < screens.length) {
                assertEquals(screens[item], screen(main).getClass());
            } else {
                Intent store = shadowOf(main).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals(app.getString(R.string.other_apps_uri), store.getDataString());
                assertTrue(main.isFinishing());
            }
        }

        // Screens stack up; Up and Back take them off, the first one leaves.
        MainActivity main = main(2);
        click(view(screen(main), R.id.dogs));
        assertTrue(screen(main) instanceof ListQuestionnairesOrangeFragment);
        // Up pops the questionnaire list. Back on the first screen finishes the activity.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(screen(main) instanceof UserActivitiesFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletMenuStandsBesideTheScreenAndMarksTheVisit() {
        MainActivity main = main(2);
        // On a tablet, showing MainActivity sets the visit flag.
        assertTrue(SimpleStorage.getBoolean(app, "firt_time", false));
        Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.frame_menu);
        assertTrue(menu instanceof MenuFragment);
        assertTrue(screen(main) instanceof UserActivitiesFragment);
        click(view(menu, R.id.menu_credits));
        assertTrue(screen(main) instanceof CreditsFragment);
        // On a tablet, the menu entry swaps the content frame in place and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void participationIsAskedOnceAndDecliningKeepsTheHomeQuestionnaireClosed() {
        SimpleStorage.setBoolean(app, "firt_time", true);
        home();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        click(ask.findViewById(R.id.decline_button));
        assertFalse(ask.isShowing());
        assertTrue(SimpleStorage.getBoolean(app, "dialog_shown", false));
        // Declining stores false, since the default read here is true.
        assertFalse(SimpleStorage.getBoolean(app, "send_data", true));

        home();
        // A second home start shows no new dialog, because dialog_shown is set.
        assertSame(ask, ShadowDialog.getLatestDialog());

        MainActivity main = main(0);
        Fragment you = screen(main);
        click(view(you, R.id.your_home));
        assertEquals(app.getString(R.string.must_accept_participation), ShadowToast.getTextOfLatestToast());
        // Without participation, the home questionnaire refuses with a toast and the screen stays.
        assertSame(you, screen(main));
    }
}
