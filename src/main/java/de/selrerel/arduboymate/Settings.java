/*
 * Wraps the JSONObject of persisted settings: the repository URL list, the favourites list and the
 * selected Arduboy model, each under a fixed key. Getters parse the live object on every call and
 * setters write into it. toJSONString stamps version 1 before serializing. When a key is missing
 * or is not an array, the list getters print the stack trace and return an empty list. The model
 * is stored as the strings "Production" or "Dev Kit".
 */
package de.selrerel.arduboymate;

import android.util.Log;

import de.selrerel.arduboymate.repository.IRepositoryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

    /**
     * The constructor stores the given object itself, so setters also modify the caller's
     * JSONObject.
     */
    private JSONObject mJson;
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_REPOSITORIES = "repositories";
    public static final String JSON_KEY_FAVOURITES = "favourites";
    public static final String JSON_KEY_MODEL = "model";
    public final static String ARDUBOY_MODEL_PRODUCTION = "Production";
    public final static String ARDUBOY_MODEL_DEV_KIT = "Dev Kit";

    public static Settings fromJSONString(String s) throws JSONException {
        JSONObject obj = new JSONObject(s);
        return new Settings(obj);
    }

    public Settings(JSONObject obj) {
        mJson = obj;
    }

    public ArrayList<String> getRepositories() {
        ArrayList<String> repositories = new ArrayList<String>();
        JSONArray arr = null;
        try {
            // A missing key or a non-array value throws a JSONException, which the catch below
            // turns into an empty list. If reading an element throws, the items already added are
            // kept.
            arr = mJson.getJSONArray(JSON_KEY_REPOSITORIES);

            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    repositories.add(arr.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return repositories;
    }

    public ArrayList<String> getFavourites() {
        ArrayList<String> favourites = new ArrayList<String>();
        JSONArray arr = null;
        try {
            arr = mJson.getJSONArray(JSON_KEY_FAVOURITES);

            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    favourites.add(arr.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return favourites;

    }

    /**
     * Replaces the whole array under "favourites" and keeps the list order.
     */
    public void setFavourites(List<String> favourites) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < favourites.size(); i++) {
            arr.put(favourites.get(i));
        }
        try {
            mJson.put(JSON_KEY_FAVOURITES, arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public IRepositoryItem.Model getModel() {
        IRepositoryItem.Model model;
        // optString yields "" for a missing key, so a missing or unknown value falls through to
        // Arduboy with a warning.
        String val = mJson.optString(JSON_KEY_MODEL);
        if (val.equals(ARDUBOY_MODEL_DEV_KIT)) {
            model = IRepositoryItem.Model.DevKit;
        } else if (val.equals(ARDUBOY_MODEL_PRODUCTION)) {
            model = IRepositoryItem.Model.Arduboy;
        } else {
            Log.w("Settings", "Model not set! Using Arduboy");
            model = IRepositoryItem.Model.Arduboy;
        }
        return model;
    }

    public void setModel(IRepositoryItem.Model model) {
        String val = ARDUBOY_MODEL_PRODUCTION;
        // Microcard is stored as "Production", so a later getModel returns Arduboy. The default
        // case also keeps "Production".
        switch (model) {
            case Arduboy:
            val = ARDUBOY_MODEL_PRODUCTION;
            break;
            case Microcard:
                val = ARDUBOY_MODEL_PRODUCTION;
                Log.w("Settings", "Model Microcard not supported yet! Using Arduboy");
            break;
            case DevKit:
                val = ARDUBOY_MODEL_DEV_KIT;
            break;
            default:
            Log.w("Settings", "Unknown model! Using Arduboy");
            break;
        }
        try {
            mJson.put(JSON_KEY_MODEL, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJSONString() throws JSONException {
        // The version is written into mJson itself, so it stays there after serializing.
        mJson.put( JSON_KEY_VERSION, 1);
        return mJson.toString();
    }

    /**
     * Writes under the same "repositories" key that getRepositories reads, replacing any previous
     * list.
     */
    public void setUserRepositories(List<String> repositories) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < repositories.size(); i++) {
            arr.put( repositories.get(i) );
        }
        try {
            mJson.put(JSON_KEY_REPOSITORIES, arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
