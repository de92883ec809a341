/*
 * Drives MainActivity under Robolectric against a local TestServer. The server provides two
 * repositories, one in the 1.0 layout and one in the older 0.5 layout with name, hex, model and
 * website keys, plus the app's banner image under two names. Each test writes settings.json before
 * starting the activity, then checks the spinner entries and the rows of the item list. restart
 * pauses and destroys the activity, so onPause saves the state that a new activity reads back.
 */
package de.selrerel.arduboymate;

import static de.selrerel.arduboymate.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.selrerel.arduboymate.repository.IRepositoryItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    TestServer mServer;
    String mRepoUrl, mOldRepoUrl;
    ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = new TestServer();
        byte[] png = FileUtils.readFileToByteArray(new File("src/main/res/drawable-nodpi/banner.png"));
        mServer.serve("/zombie.png", png);
        mServer.serve("/shot.png", png);
        // Zombie has a banner, a website, a screenshot and an Arduboy binary. Asteroids has none
        // of these extras and a DevKit binary, which the model tests rely on.
        mRepoUrl = mServer.serve("/repo.json", json("{'api-version':'1.0','repository':'New Games','maintainer':'me','items':["
                + "{'title':'Zombie','description':'Run!','banner':'" + mServer.url("/zombie.png") + "','url':'https://example.org/zombie',"
                + "'screenshots':[{'filename':'" + mServer.url("/shot.png") + "'}],"
                + "'binaries':[{'filename':'" + mServer.url("/zombie.hex") + "','device':'Arduboy'}]},"
                + "{'title':'Asteroids','description':'Rocks','binaries':[{'filename':'" + mServer.url("/ast.hex") + "','device':'DevKit'}]}]}"));
        mOldRepoUrl = mServer.serve("/old.json", json("{'api-version':'0.5','repository':'Old Games','maintainer':'me','items':["
                + "{'name':'Pong','hex':'" + mServer.url("/pong.hex") + "','model':'Production','website':'https://example.org/pong'}]}"));
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * Single quotes keep the JSON readable inside Java strings; as a result, a value can never
     * contain an apostrophe.
     */
    public static byte[] json(String singleQuoted) {
        return singleQuoted.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    static void saveSettings(String model, String... repositories) throws Exception {
        // Example: repositories u1 and u2 give 'u1','u2', so the file reads
        // {"model":"Production","repositories":["u1","u2"],"favourites":[]}. No repositories give
        // an empty array.
        String list = repositories.length == 0 ? "" : "'" + String.join("','", repositories) + "'";
        FileUtils.writeStringToFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.json"),
                new String(json("{'model':'" + model + "','repositories':[" + list + "],'favourites':[]}"), StandardCharsets.UTF_8),
                StandardCharsets.UTF_8);
    }

    /** Starts MainActivity as its host does and waits until the given repository names show. */
    MainActivity start(String... names) throws Exception {
        // setup runs create, start and resume, as the system would.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> selectorEntries(mController.get()).equals(Arrays.asList(names)));
        return mController.get();
    }

    MainActivity restart(String... names) throws Exception {
        // Pausing saves the settings, and destroying drops the activity, so start builds a new one
        // from the saved file.
        mController.pause().stop().destroy();
        return start(names);
    }

    static List<String> selectorEntries(MainActivity activity) {
        Spinner selector = activity.findViewById(R.id.repo_selector);
        List<String> entries = new ArrayList<>();
        // Reads the names straight from the spinner's adapter, in spinner order.
        for (int i = 0; i < selector.getCount(); i++)
            entries.add((String) selector.getItemAtPosition(i));
        return entries;
    }

    static List<View> rows(MainActivity activity) {
        RecyclerView items = activity.findViewById(R.id.repo_items);
        List<View> rows = new ArrayList<>();
        // Returns only the rows the RecyclerView has laid out, in screen order.
        for (int i = 0; i < items.getChildCount(); i++)
            rows.add(items.getChildAt(i));
        return rows;
    }

    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity))
            titles.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        return titles;
    }

    /**
     * Goes through the spinner's listener, as a user's choice does.
     */
    static void choose(MainActivity activity, int entry) {
        ((Spinner) activity.findViewById(R.id.repo_selector)).setSelection(entry);
    }

    @Test
    public void startShowsRepositoriesSortedAndReportsOneThatFails() throws Exception {
        String missing = mServer.url("/missing.json");
        // A URL the server has no answer for serves as a failing repository.
        saveSettings("Production", mRepoUrl, mOldRepoUrl, missing);
        // The failing repository has no name, so its URL is its entry. Favourites is entry 0, and
        // onCreate shows entry 1.
        MainActivity activity = start("Favourites", "New Games", "Old Games", missing);

        // Items come sorted by title, although the JSON lists Zombie first.
        waitFor(() -> titles(activity).equals(Arrays.asList("Asteroids", "Zombie")));
        waitFor(() -> activity.getString(R.string.repository_failed, missing).equals(ShadowToast.getTextOfLatestToast()));
        choose(activity, 2);
        // Entry 2 uses the older layout and is read into the same kind of rows.
        waitFor(() -> titles(activity).equals(Arrays.asList("Pong")));
    }

    @Test
    public void tapShowsDetailsAndWebsiteOpens() throws Exception {
        saveSettings("Production", mRepoUrl);
        MainActivity activity = start("Favourites", "New Games");
        waitFor(() -> titles(activity).size() == 2);
        View asteroids = rows(activity).get(0), zombie = rows(activity).get(1);

        // A banner URL shows the banner; without one the banner is gone and the website button is
        // only hidden, keeping its space.
        assertEquals(View.VISIBLE, zombie.findViewById(R.id.banner).getVisibility());
        assertEquals(View.GONE, asteroids.findViewById(R.id.banner).getVisibility());
        assertEquals(View.INVISIBLE, asteroids.findViewById(R.id.button_website).getVisibility());

        // A tap shows the description and screenshots, and a second tap hides them again.
        zombie.performClick();
        assertEquals(View.VISIBLE, zombie.findViewById(R.id.description).getVisibility());
        assertEquals("Run!", ((TextView) zombie.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, zombie.findViewById(R.id.screenshots).getVisibility());
        zombie.performClick();
        assertEquals(View.GONE, zombie.findViewById(R.id.description).getVisibility());
        assertEquals(View.GONE, zombie.findViewById(R.id.screenshots).getVisibility());

        zombie.findViewById(R.id.button_website).performClick();
        // The website button starts an ACTION_VIEW intent for the item's url.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/zombie", intent.getDataString());
    }

    @Test
    public void starredItemsAreFavouritesAfterRestart() throws Exception {
        saveSettings("Production", mRepoUrl);
        MainActivity activity = start("Favourites", "New Games");
        waitFor(() -> titles(activity).size() == 2);
        // Row 1 is Zombie, because sorting placed Asteroids first.
        rows(activity).get(1).findViewById(R.id.button_favourite).performClick();
        choose(activity, 0);
        // Favourites then lists the starred Zombie.
        waitFor(() -> titles(activity).equals(Arrays.asList("Zombie")));

        MainActivity restarted = restart("Favourites", "New Games");
        choose(restarted, 0);
        // The star survived the restart because onPause saved it.
        waitFor(() -> titles(restarted).equals(Arrays.asList("Zombie")));
        rows(restarted).get(0).findViewById(R.id.button_favourite).performClick();
        // Unstarring in the Favourites view removes the row at once.
        waitFor(() -> titles(restarted).isEmpty());
    }

    @Test
    public void devKitChosenInSettingsFollowsBinariesAndSurvivesRestart() throws Exception {
        saveSettings("Production", mRepoUrl);
        MainActivity activity = start("Favourites", "New Games");
        waitFor(() -> titles(activity).size() == 2);
        rows(activity).get(1).findViewById(R.id.button_favourite).performClick();
        // With the Production model, Asteroids' DevKit binary cannot be downloaded, while Zombie's
        // Arduboy binary can.
        assertFalse(rows(activity).get(0).findViewById(R.id.button_download).isEnabled());
        assertTrue(rows(activity).get(1).findViewById(R.id.button_download).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButtonDevKit).performClick();
        dialog.dismiss();
        // Closing the settings dialog recreates the activity; idling the main looper lets that
        // happen before the controller is asked again.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = mController.get();
        assertTrue(recreated != activity);
        waitFor(() -> selectorEntries(recreated).get(1).equals("New Games") && titles(recreated).size() == 2);
        assertTrue(rows(recreated).get(0).findViewById(R.id.button_download).isEnabled());
        // Under DevKit the two buttons swap.
        assertFalse(rows(recreated).get(1).findViewById(R.id.button_download).isEnabled());
        choose(recreated, 0);
        // The starred Zombie no longer shows under Favourites once DevKit is chosen.
        waitFor(() -> titles(recreated).isEmpty());

        restart("Favourites", "New Games");
        // The model chosen in the dialog was saved and read back.
        assertEquals(IRepositoryItem.Model.DevKit, ApplicationInfo.instance().getSettings().getModel());
    }

    static void addRepository(MainActivity activity, String url) {
        shadowOf(activity).clickMenuItem(R.id.action_add_repository);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedRepositoryStaysUntilRemovedWithItsFavourites() throws Exception {
        saveSettings("Production");
        MainActivity activity = start("Favourites");
        // The new repository is selected at once, and takes its name once it loads.
        addRepository(activity, mRepoUrl);
        waitFor(() -> selectorEntries(activity).equals(Arrays.asList("Favourites", "New Games")));
        waitFor(() -> titles(activity).equals(Arrays.asList("Asteroids", "Zombie")));
        rows(activity).get(1).findViewById(R.id.button_favourite).performClick();

        MainActivity restarted = restart("Favourites", "New Games");
        waitFor(() -> titles(restarted).equals(Arrays.asList("Asteroids", "Zombie")));
        shadowOf(restarted).clickMenuItem(R.id.action_remove_repository);
        // After the restart, onCreate selects entry 1, the added repository, so that is the one
        // removed.
        assertEquals(Arrays.asList("Favourites"), selectorEntries(restarted));

        MainActivity again = restart("Favourites");
        // Removing the repository also dropped its starred item from the saved favourites.
        assertTrue(ApplicationInfo.instance().getSettings().getFavourites().isEmpty());
        shadowOf(again).clickMenuItem(R.id.action_remove_repository);
        // Favourites is not a user repository, so it cannot be removed.
        assertEquals(again.getString(R.string.repository_not_removable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrListedRepositoryIsRefused() throws Exception {
        saveSettings("Production", mRepoUrl);
        MainActivity activity = start("Favourites", "New Games");
        // A single space is trimmed to nothing and refused.
        addRepository(activity, " ");
        assertEquals(activity.getString(R.string.repository_refused), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next assertion see a new refusal rather than the first
        // one.
        ShadowToast.reset();
        addRepository(activity, mRepoUrl);
        assertEquals(activity.getString(R.string.repository_refused), ShadowToast.getTextOfLatestToast());
        // Neither refused URL reached the list.
        assertEquals(Arrays.asList("Favourites", "New Games"), selectorEntries(activity));
    }
}
