package de.selrerel.arduboymate.repository;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository filled from a JSON document fetched from a url. Items are kept sorted by title.
 */
public class Repository implements IRepository{

    /**
     * The only two api versions the parser accepts. Any other version makes updateFromJson throw.
     */
    public static final Version VERSION_CURRENT = new Version("1.0");
    public static final Version VERSION_LAST    = new Version("0.5");

    private Version mVersion;
    private ArrayList<IRepositoryItem> mRepoItems = new ArrayList<>();
    private String mUrl = "";
    private String mRepository = "";
    private String mMaintainer = "";
    private RepoType mRepoType = RepoType.DEFAULT_REPO;


    public Repository(String url, RepoType repoType) {
        mUrl = url;

        // FavouriteRepository holds identifiers rather than parsed items, so this type is refused
        // here.
        if(repoType == RepoType.FAVOURITE_REPO)
            throw new IllegalArgumentException("Use FavouriteRepository class instead");

        mRepoType = repoType;
    }

    public void updateFromJson(JSONObject repositoryJSON) throws JSONException {
        // Clearing first means a failed parse leaves an empty or partial item list, never the
        // previous one.
        mRepoItems.clear();

        mVersion = new Version(repositoryJSON.getString("api-version"));
        mRepository = repositoryJSON.getString("repository");
        mMaintainer = repositoryJSON.getString("maintainer");

        JSONArray games = repositoryJSON.getJSONArray("items");

        for (int i = 0; i < games.length(); ++i) {
            IRepositoryItem item;

            // Both known versions build the same item type; RepositoryItem chooses the field
            // layout from the version.
            if(mVersion.equals(VERSION_CURRENT)) {
                item = new RepositoryItem(mRepository, mVersion, games.getJSONObject(i));
            } else if (mVersion.equals(VERSION_LAST)) {
                item = new RepositoryItem(mRepository, mVersion, games.getJSONObject(i));
            } else {
                // This is only reached inside the loop, so an unknown version with an empty
                // "items" array is accepted.
                throw new IllegalArgumentException("unknown repository version number " + mVersion);
            }
            mRepoItems.add(item);
        }

        // Sorting makes get(index) follow title order.
        Collections.sort(mRepoItems, new IRepositoryItem.Comperator());
    }


    /**
     * return the repo type (default, user, favourite, local..)
     *
     * @return the repo type
     */
    @Override
    public RepoType getRepoType() {
        return mRepoType;
    }

    /**
     * return the repo url
     *
     * @return the repo url
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    /**
     * @return the name of the repository
     */
    @Override
    public String getName() {
        return mRepository;
    }

    /**
     * @return the version of the repository
     */
    @Override
    public Version getVersion() {
        return mVersion;
    }

    /**
     * @return the repo maintainer
     */
    @Override
    public String getMaintainer() {
        return mMaintainer;
    }

    /**
     * get repo item by index
     *
     * @param index the index
     * @return the repo item
     */
    @Override
    public IRepositoryItem get(int index) {
        return mRepoItems.get(index);
    }

    /**
     * @return the amount of items in this repo
     */
    @Override
    public int size() {
        return mRepoItems.size();
    }

    /**
     * find index
     *
     * @param item to find
     * @return item index
     */
    @Override
    public int indexOf(IRepositoryItem item){
        // Uses equals, which RepositoryItem does not override, so only the same instance is found;
        // otherwise -1.
        return mRepoItems.indexOf(item);
    }
}
