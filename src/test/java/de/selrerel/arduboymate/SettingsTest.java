/*
 * Checks Settings from three sides. The first test covers how a model maps to its saved JSON name
 * and back. The second covers how saved favourites are loaded, toggled through FavouriteRepository
 * and written back. The third covers how ApplicationInfo.init picks up the saved settings file.
 * Tests that call init share the Robolectric application's files directory, so each one writes the
 * file first and then calls init.
 */
package de.selrerel.arduboymate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.selrerel.arduboymate.repository.FavouriteRepository;
import de.selrerel.arduboymate.repository.IRepositoryItem;
import de.selrerel.arduboymate.repository.Repository;
import de.selrerel.arduboymate.repository.RepositoryTest;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The file ApplicationInfo.init reads. Tests write it before init so they control what gets
     * loaded.
     */
    static File settingsFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), ApplicationInfo.SETTINGS_FILE);
    }

    @Test
    public void modelsMapBothWays() throws Exception {
        Settings settings = new Settings(new JSONObject());
        settings.setModel(IRepositoryItem.Model.Microcard);
        // Microcard is saved under the same name as Arduboy, so it reads back as Arduboy. The
        // mapping is many-to-one, and only the JSON side is checked for Microcard.
        assertTrue(settings.toJSONString().contains("\"model\":\"Production\""));
        assertEquals(IRepositoryItem.Model.Arduboy, settings.getModel());
        settings.setModel(IRepositoryItem.Model.DevKit);
        assertEquals(IRepositoryItem.Model.DevKit, Settings.fromJSONString(settings.toJSONString()).getModel());
        // A model name that matches no model falls back to Arduboy rather than failing to parse.
        assertEquals(IRepositoryItem.Model.Arduboy, Settings.fromJSONString("{\"model\":\"Toaster\"}").getModel());
    }

    @Test
    public void favouritesToggleAndDropWhatNoLongerResolves() throws Exception {
        // "gone" names no item in any repository. The test expects it to be dropped, so after one
        // toggle the size is 1 and after two the list is empty.
        FileUtils.writeStringToFile(settingsFile(), "{\"favourites\":[\"gone\"],\"repositories\":[]}", StandardCharsets.UTF_8);
        ApplicationInfo.init(RuntimeEnvironment.getApplication());
        FavouriteRepository favourites = ApplicationInfo.instance().getRepoList().getFavouriteRepo();
        Repository repo = RepositoryTest.parse("{'api-version':'1.0','repository':'R','maintainer':'m','items':[{'title':'x'}]}");
        ApplicationInfo.instance().getRepoList().add(repo);
        IRepositoryItem item = repo.get(0);

        favourites.ToggleFavourite(item);
        assertTrue(favourites.IsFavourite(item));
        assertEquals(1, favourites.size());
        assertEquals(item, favourites.get(0));
        favourites.ToggleFavourite(item);
        assertFalse(favourites.IsFavourite(item));
        // Toggling off must also clear the favourite from the shared Settings, not only from the
        // favourite repository.
        assertTrue(ApplicationInfo.instance().getSettings().getFavourites().isEmpty());
    }

    @Test
    public void savedSettingsWinUnlessTheyAreNoJson() throws Exception {
        // "Dev Kit", with its space, is the saved name of DevKit.
        FileUtils.writeStringToFile(settingsFile(), "{\"model\":\"Dev Kit\"}", StandardCharsets.UTF_8);
        ApplicationInfo.init(RuntimeEnvironment.getApplication());
        assertEquals(IRepositoryItem.Model.DevKit, ApplicationInfo.instance().getSettings().getModel());

        // Content that is not JSON does not throw. init falls back to defaults, and the model is
        // then written as "Production".
        FileUtils.writeStringToFile(settingsFile(), "not json", StandardCharsets.UTF_8);
        ApplicationInfo.init(RuntimeEnvironment.getApplication());
        assertTrue(ApplicationInfo.instance().getSettings().toJSONString().contains("\"model\":\"Production\""));
    }
}
