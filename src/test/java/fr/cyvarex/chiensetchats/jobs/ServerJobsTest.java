/*
 * Tests that talk to the survey server: statistics downloaded at start and the erase of all user
 * data. The http helper issues a GET, or a form POST, through HttpURLConnection. It is used to
 * seed a result as another user and to fetch the same statistics JSON the app stores, so stored
 * SectionStat bars can be compared with the served ones. The erase test declines the confirm
 * dialog, then accepts it, and checks the local tables, the toast, the push unregistration and the
 * new user id.
 */
package fr.cyvarex.chiensetchats.jobs;

import android.app.Dialog;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.objects.*;
import fr.cyvarex.chiensetchats.ui.MainActivity;

import static org.junit.Assert.*;

/** Jobs 14 and 15: statistics download at start, credits and erase. */
public class ServerJobsTest extends JobBase {

    /** A plain GET, or a POST of that form. */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Turning output on makes HttpURLConnection send a POST instead of its default GET; with a
        // null form nothing is written and the request stays a GET.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so a failing server response fails the test
        // instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void generalStatisticsAreDownloadedAtStart() throws Exception {
        // Another user's dog answered S1_D1 (score 3).
        http("https://survey.example/accept_result.php", "UID=someone_else&q17_S1_D1=3&h1_S1_D1=3");
        main(2);
        // The served graph holds a "titre" entry plus one object per bar, which is why the
        // expected bar count is its length minus one.
        JSONObject graph = new JSONObject(http("https://survey.example/get_stat.php", null))
                .getJSONObject("General").getJSONObject("h1_S1_D1");
        // The bars are stored one by one: wait for every served one (all but the title).
        waitFor("statistics stored", () -> SectionStat.getByGraphId(app, "h1_S1_D1", false, 0L).size() == graph.length() - 1);

        // The first graph stored for S1_D1 must carry the served title.
        assertEquals(SectionStat.getGraphsBySection(app, "S1_D1").get(0).getGraphTitle(), graph.getString("titre"));
        int bars = 0;
        for (SectionStat bar : SectionStat.getByGraphId(app, "h1_S1_D1", false, 0L)) {
            // getJSONObject throws if the stored bar key is not served, so a stray stored bar
            // fails here; the count check below catches missing ones.
            JSONObject served = graph.getJSONObject(bar.getBarKey());
            assertEquals(served.getString("legende"), bar.getBarLegend());
            assertEquals(served.getString("value"), bar.getBarValue());
            bars++;
        }
        assertEquals(graph.length() - 1, bars);
    }

    @Test
    public void eraseWipesLocalDataAfterTheServerAndTellsTheUser() {
        Animal rex = dog("Rex");
        done(rex, 5, "S1_D1", "q17_S1_D1", "2");
        new Contribution(-1L, "photo1_S1_C1", "/nowhere.jpg", rex.getId(), true).insert(app);
        // Captured before the erase so the id can be compared with the one generated afterwards.
        String user = SimpleStorage.getString(app, "id_user", "");
        MainActivity main = main(4);

        click(view(screen(main), R.id.button_erase));
        Dialog asked = ShadowDialog.getLatestDialog();
        // Declining closes the dialog and leaves Rex in place.
        click(asked.findViewById(R.id.decline_button));
        assertFalse(asked.isShowing());
        assertEquals(1, Animal.getAll(app).size());

        click(view(screen(main), R.id.button_erase));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.accept_button));
        // The toast is polled because the wipe follows the server's reply.
        waitFor("the message", () -> "Vos données ont bien été effacées".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Animal.getAll(app).isEmpty());
        assertNull(Answer.getByQuestionIdAndAnimalId(app, "q17_S1_D1", rex.getId()));
        assertEquals(0, DataStatus.getStatus(app, "S1_D1", 1, rex.getId()));
        assertNull(Contribution.getByKeyAndAnimalId(app, "photo1_S1_C1", rex.getId()));
        // Pushes are unregistered for the whole device, which then gets a new user id.
        waitFor("pushes unregistered, new id", () -> !user.equals(SimpleStorage.getString(app, "id_user", user))
                && ShadowLog.getLogsForTag("CEC").stream().anyMatch(log -> log.msg.startsWith("unregisterPushIdOnServer {\"status\":\"DELETED\"")));
    }
}
