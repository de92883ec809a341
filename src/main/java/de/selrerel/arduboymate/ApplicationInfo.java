/*
 * Keeps one process-wide holder for the Application, the settings and the repository list, so
 * other classes can reach them without passing a context. init must run before instance, and both
 * settings and repository list are loaded lazily on first request and then cached. Settings come
 * from a JSON file in the app's private files directory, falling back to the bundled asset of the
 * same name. Saving first copies the user repositories from the repository list into the settings,
 * then writes the whole JSON file.
 */
package de.selrerel.arduboymate;

import android.app.Application;

import de.selrerel.arduboymate.repository.RepositoryList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class ApplicationInfo {


    public static final String SETTINGS_FILE = "settings.json";

    private static ApplicationInfo sApplicationInfo;

    private Application mApp;
    private Settings mSettings;
    private RepositoryList mRepoList;

    /**
     * Throws instead of creating the instance, because construction needs the Application that
     * only init supplies.
     */
    public static ApplicationInfo instance() {
        if (sApplicationInfo == null) {
            throw new NullPointerException("Application Info Singleton was not initialized!");
        }
        return sApplicationInfo;
    }

    private ApplicationInfo(Application app) {
        mApp = app;
    }

    public Application getApplication() {
        return mApp;
    }

    /**
     * Each call replaces the singleton, which drops any cached settings and repository list.
     */
    public static void init(Application app) {
        sApplicationInfo = new ApplicationInfo(app);
    }

    public File settingsFile() {
        return new File(mApp.getFilesDir(), SETTINGS_FILE);
    }

    public void SaveSettings() throws IOException, JSONException{
        if (mSettings==null)
            throw new NullPointerException("mSettings is null");
        // Syncs repository edits into the settings so that they are part of the written JSON.
        mSettings.setUserRepositories(mRepoList.getUserRepositories());
        FileUtils.writeStringToFile(settingsFile(), mSettings.toJSONString(), StandardCharsets.UTF_8);
    }

    /**
     * Lookup order is cached value, then saved file, then bundled asset; it can still return null
     * if both loads fail, since their errors are only printed.
     */
    public Settings getSettings(){
        if (mSettings == null)
            mSettings = getSavedSettings();
        if (mSettings == null)
            mSettings = getAssetSettings();
        return mSettings;
    }

    /**
     * Reads through the singleton rather than this instance, and returns null when the asset
     * cannot be read or parsed.
     */
    private static Settings getAssetSettings(){
        Settings s = null;
        Application app = ApplicationInfo.instance().getApplication();
        try (InputStream i = app.getAssets().open(SETTINGS_FILE)) {
            String sJson = IOUtils.toString(i, StandardCharsets.UTF_8);
            s =  Settings.fromJSONString(sJson);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns null when the file is missing, unreadable or not valid JSON, so getSettings moves on
     * to the asset.
     */
    private Settings getSavedSettings(){
        if (settingsFile().exists()){
            String sJson;
            try {
                sJson = FileUtils.readFileToString(settingsFile(), StandardCharsets.UTF_8);
                return Settings.fromJSONString(sJson);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public RepositoryList getRepoList() {
        if (mRepoList == null) {
            // The asset list is read fresh here, separately from the effective settings, so the
            // built-in repositories are always passed in alongside the saved ones.
            List<String> assetRepos = getAssetSettings().getRepositories();
            List<String> savedRepos = getSettings().getRepositories();
            List<String> savedFavourites = getSettings().getFavourites();
            mRepoList = new RepositoryList(assetRepos, savedRepos, savedFavourites);
        }
        return mRepoList;
    }
}
