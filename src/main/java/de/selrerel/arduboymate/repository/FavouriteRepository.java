package de.selrerel.arduboymate.repository;

import de.selrerel.arduboymate.ApplicationInfo;
import de.selrerel.arduboymate.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Repository over a list of item identifiers; each access resolves them through the application's
 * repository list.
 */
public class FavouriteRepository implements IRepository {

    private static final String VERSION = "0.5";
    private List<String> mRepoItems = new ArrayList<>();


    /**
     * The list is kept by reference, so toggling favourites also changes the caller's list.
     */
    public FavouriteRepository(List<String> repoItems){
        mRepoItems = repoItems;
    }

    /**
     * return the repo type (default, user, favourite, local..)
     *
     * @return the repo type
     */
    @Override
    public RepoType getRepoType() {
        return RepoType.FAVOURITE_REPO;
    }

    /**
     * request if repo item is favourite
     *
     * @param item to check
     * @return if item is favourite
     */
    public boolean IsFavourite(IRepositoryItem item){
        // Matches by identifier, so any item sharing the identifier counts as a favourite.
        for(int i=0;i<mRepoItems.size();i++){
            if(mRepoItems.get(i).equals(item.getIdentifier()))
                return true;
        }

        return false;
    }

    /**
     * toggle the favourite state
     *
     * @param repoItem the item to set the favourite state for
     */

    public void ToggleFavourite(IRepositoryItem repoItem){
        // Items without an identifier are never stored, because only identifiers are kept.
        if(repoItem.getIdentifier() == null || repoItem.getIdentifier().isEmpty())
            return;


        for(int i=0;i<mRepoItems.size();i++) {
            if (mRepoItems.get(i).equals(repoItem.getIdentifier())) {
                mRepoItems.remove(i);
                // Settings are saved before the early return; a removal keeps the remaining order
                // unchanged.
                ApplicationInfo.instance().getSettings().setFavourites(mRepoItems);
                return;
            }
        }

        mRepoItems.add(repoItem.getIdentifier());
        ApplicationInfo.instance().getSettings().setFavourites(mRepoItems);
        // New entries are saved first and then the list is sorted by identifier string.
        Collections.sort(mRepoItems);
    }

    /**
     * return the repo url
     *
     * @return the repo url
     */
    @Override
    public String getUrl() {
        return "";
    }

    /**
     * @return the name of the repository
     */
    @Override
    public String getName() {
        return ApplicationInfo.instance().getApplication().getResources().getString(R.string.favourites);
    }


    /**
     * @return the version of the repository
     */
    @Override
    public Version getVersion() {
        return new Version(VERSION);
    }

    /**
     * @return the repo maintainer
     */
    @Override
    public String getMaintainer() {
        return "";
    }

    /**
     * get repo item by index
     *
     * @param index the index
     * @return the repo item
     */
    @Override
    public IRepositoryItem get(int index) {
        // Returns null when the identifier matches no loaded item.
        return ApplicationInfo.instance().getRepoList().FindRepoItem(mRepoItems.get(index));
    }

    /**
     * @return the amount of items in this repo
     */
    @Override
    public int size() {
        // check if all favourites are still available
        for(int i=0;i<mRepoItems.size();i++){
            // Drops identifiers that no longer resolve, so get(index) is valid for every index
            // below the returned size.
            if(ApplicationInfo.instance().getRepoList().FindRepoItem(mRepoItems.get(i))==null) {
                mRepoItems.remove(i);
                // Step back so the element shifted into slot i is checked too.
                i--;
            }
        }
        return mRepoItems.size();
    }

    /**
     * find index
     *
     * @param item to find
     * @return item index
     */
    @Override
    public int indexOf(IRepositoryItem item) {
        // Returns -1 when the item is not a favourite. Indices match get() only once size() has
        // pruned stale entries.
        return mRepoItems.indexOf(item.getIdentifier());
    }

}
