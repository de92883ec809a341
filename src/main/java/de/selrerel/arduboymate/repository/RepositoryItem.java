/*
 * Wraps one game entry of a repository JSON document and answers item queries by reading keys from
 * the stored JSON on each call. Only the banner and screenshot list are worked out once, in the
 * constructor. The repository version passed in selects one of two key schemes. Version "0.5" (old
 * API) uses keys such as name, hex, model, cover and website. Version "1.0" uses title, binaries,
 * screenshots, banner and url. The identifier also differs: the old API uses the first binary URL,
 * and the current API uses the repository name joined with the title.
 */
package de.selrerel.arduboymate.repository;

import android.support.annotation.Nullable;

import de.selrerel.arduboymate.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepositoryItem implements IRepositoryItem{

    private String mRepoName;
    private JSONObject mJson;
    private String mBannerUrl = "";
    private ArrayList<String> mScreenShotUrls = new ArrayList<>();
    private boolean mOldApi;


    /**
     * Maps free-form device text to a Model, ignoring case: "DevKit" or "Dev Kit" gives DevKit,
     * "Arduboy" or "Production" gives Arduboy, and "Microcard" gives Microcard. Null, empty or any
     * other text gives null, which getBinaries uses to drop a binary.
     */
    @Nullable
    private static Model parseModel(String model){
        Model ret = null;
        if(model != null && !model.isEmpty()) {
            if(model.equalsIgnoreCase("DevKit") || model.equalsIgnoreCase("Dev Kit"))
                ret = Model.DevKit;
            else if(model.equalsIgnoreCase("Arduboy") || model.equalsIgnoreCase("Production"))
                ret = Model.Arduboy;
            else
            if(model.equalsIgnoreCase("Microcard"))
                ret = Model.Microcard;
        }

        return ret;
    }


    /**
     * The version must equal one of the two Repository constants, or the constructor throws.
     * mOldApi has to be set before updateBannerAndScreenshots runs, because that method branches
     * on it.
     */
    public RepositoryItem(String repoName, Version version, JSONObject json){
        mRepoName = repoName;
        mJson = json;

        if(version.equals(Repository.VERSION_CURRENT)){
            mOldApi = false;
        } else if(version.equals(Repository.VERSION_LAST)){
            mOldApi = true;
        } else {
            throw new IllegalArgumentException("unknown repository version number");
        }

        updateBannerAndScreenshots();
    }


    /**
     * get an identifier for this item
     *
     * @return identifier
     */
    @Override
    public String getIdentifier() {
        // In the old API getBinaries always builds exactly one element, so index 0 exists. In the
        // current API, repository "Main" with title "Tetris" gives "MainTetris".
        // RepositoryList.FindRepoItem matches on this string.
        return mOldApi ? getBinaries()[0].Url: mRepoName + getTitle();
    }

    /**
     * @return the title->name
     */
    @Override
    public String getTitle(){
        String ret = "";
        try{
            // getString throws when the key is missing. The exception is caught and printed, so a
            // missing title comes back as "".
            ret = mOldApi ? mJson.getString("name") : mJson.getString("title");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * @return the author
     */
    @Override
    public String getNameAuthor() {
        String ret = "";
        try {
            // A missing "author" key is handled the same way as a missing title and returns "".
            ret = mJson.getString("author");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * @return the game genre
     */
    @Nullable
    @Override
    public String getGenre() {
        // optString returns an empty string for a missing key. The same holds for every optString
        // getter below.
        return mJson.optString("genre");
    }

    /**
     * @return the description
     */
    @Nullable
    @Override
    public String getDescription() {
        return mJson.optString("description");
    }

    /**
     * @return the game version
     */
    @Nullable
    @Override
    public String getVersion() {
        return mJson.optString("version");
    }

    /**
     * @return the publisher
     */
    @Nullable
    @Override
    public String getNamePublisher() {
        return mJson.optString("publisher");
    }

    /**
     * @return the sound guy
     */
    @Nullable
    @Override
    public String getNameSound() {
        return mJson.optString("sound");
    }

    /**
     * @return the art
     */
    @Nullable
    @Override
    public String getNameArt() {
        return mJson.optString("art");
    }

    /**
     * @return code guy
     */
    @Nullable
    @Override
    public String getNameCode() {
        return mJson.optString("code");
    }

    /**
     * @return the idea guy
     */
    @Nullable
    @Override
    public String getNameIdea() {
        return mJson.optString("idea");
    }

    /**
     * @return the creation date
     */
    @Nullable
    @Override
    public String getCreationDate() {
        return mJson.optString("date");
    }

    /**
     * @return the button name
     */
    @Nullable
    @Override
    public String getButtonUp() {
        return mJson.optString("buttonUp");
    }

    @Nullable
    @Override
    public String getButtonDown() {
        return mJson.optString("buttonDown");
    }

    @Nullable
    @Override
    public String getButtonLeft() {
        return mJson.optString("buttonLeft");
    }

    @Nullable
    @Override
    public String getButtonRight() {
        return mJson.optString("buttonRight");
    }

    @Nullable
    @Override
    public String getButtonA() {
        return mJson.optString("buttonA");
    }

    @Nullable
    @Override
    public String getButtonB() {
        return mJson.optString("buttonB");
    }

    @Nullable
    @Override
    public String getButtonAB() {
        return mJson.optString("buttonAB");
    }

    /**
     * Current API: collects the "filename" of each object in the screenshots array and skips
     * entries that throw. It then takes the banner from "banner". Old API: only "cover" is read,
     * and the screenshot list stays empty.
     */
    private void updateBannerAndScreenshots(){
        if(!mOldApi) {

            mScreenShotUrls = new ArrayList<>();

            JSONArray screenShotArr = mJson.optJSONArray("screenshots");
            if(screenShotArr != null){
                for (int i = 0; i < screenShotArr.length(); ++i) {
                    try {
                        JSONObject o = screenShotArr.getJSONObject(i);
                        mScreenShotUrls.add(o.getString("filename"));
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            if(mJson.optString("banner") != null)
                mBannerUrl = mJson.optString("banner");

            // without a valid banner, use the first screenshot as banner and remove it from the screenshots
            if(!Utils.isValidPNGURI(mBannerUrl)) {
                // Example: banner "" with screenshots [a.png, b.png], where a.png passes
                // Utils.isValidPNGURI, gives banner a.png and screenshots [b.png]. If the first
                // screenshot fails that check, the banner stays invalid.
                if(mScreenShotUrls != null && mScreenShotUrls.size()>0 && Utils.isValidPNGURI(mScreenShotUrls.get(0))) {
                    mBannerUrl = mScreenShotUrls.get(0);
                    mScreenShotUrls.remove(0);
                }
            }
        } else {
            mBannerUrl = mJson.optString("cover");
        }
    }


    /**
     * @return the banner url
     */
    @Override
    public String getBannerUrl() {
        return mBannerUrl;
    }

    /**
     * @return the screenshot urls
     */
    @Override
    public ArrayList<String> getScreenshotUrls() {
        return mScreenShotUrls;
    }

    /**
     * @return the arduboy url
     */
    @Override
    public String getArduboyFileUrl(){
        return mJson.optString("arduboy");
    }

    /**
     * @return the website url
     */
    @Override
    public String getWebsite(){
        // The website is read from "website" in the old API and from "url" in the current one.
        return mOldApi ? mJson.optString("website") : mJson.optString("url");
    }

    /**
     * @return available binaries
     */
    @Override
    public Binary[] getBinaries(){
        // Old API: a single binary built from "hex" and "model". Its model can be null when
        // parseModel does not recognise the text.
        if(mOldApi) {
            Binary[] ret = new Binary[1];
            ret[0] = new Binary(getTitle(), mJson.optString("hex"), parseModel(mJson.optString("model")));
            return ret;
        } else {
            // Each binaries entry without its own title uses the item title. An entry with an
            // empty filename or an unrecognised device is skipped. A JSONException, for example
            // when the "binaries" array is missing, ends the loop and returns the binaries
            // collected so far, which may be none.
            ArrayList<Binary> ret = new ArrayList<>();
            try {
                JSONArray binArr = mJson.getJSONArray("binaries");
                if(binArr != null) {
                    for (int i = 0; i < binArr.length(); ++i) {
                        JSONObject o = binArr.getJSONObject(i);
                        if(o != null){
                            String title = o.optString("title");
                            if(title == null || title.isEmpty())
                                title = getTitle();

                            String binUrl = o.optString("filename");
                            if(binUrl != null && !binUrl.isEmpty()) {
                                Model model = parseModel(o.optString("device"));
                                if(model!=null)
                                    ret.add(new Binary(title, binUrl, model));
                            }
                        }
                    }
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
            return ret.toArray(new Binary[ret.size()]);
        }
    }

    /**
     * get default binary
     *
     * @return the default binary
     */
    @Nullable
    @Override
    public Binary getDefaultBinary(Model model) {

        // Returns the first binary in JSON order whose model matches, or null. The binaries are
        // rebuilt from the JSON on every call.
        for(Binary b : getBinaries())
            if(b.Model == model)
                return b;

        return null;
    }

    /**
     * test if model is supported
     *
     * @param model to test for
     * @return if model is supported
     */
    @Override
    public boolean isModelSupported(Model model) {

        // Current API: the model is supported when any parsed binary targets it.
        if(!mOldApi){
            for (Binary b : getBinaries()){
                if(b.Model == model)
                    return true;
            }
            return false;
        }

        // Old API: the raw "model" text is compared exactly, with case. Only "Dev Kit" and
        // "Production" map to a model here, so other spellings such as "DevKit" give false.
        String m = mJson.optString("model");

        if(m.equals("Dev Kit")){
            return model == Model.DevKit;
        }
        else if (m.equals("Production")){
            return model == Model.Arduboy;
        }
        else
            return false;
    }
}
