package de.selrerel.arduboymate.repository;

/**
 * Repository with no items: size() is always 0. Callers must handle null from getUrl, getName,
 * getVersion, getMaintainer and get.
 */
public class LocalRepository implements IRepository {

    public LocalRepository(){

    }


    /**
     * return the repo type (default, user, favourite, local..)
     *
     * @return the repo type
     */
    @Override
    public RepoType getRepoType() {
        return RepoType.LOCAL_REPO;
    }

    /**
     * return the repo url
     *
     * @return the repo url
     */
    @Override
    public String getUrl() {
        // When this is added to a RepositoryList, the null url is compared with equals, which is
        // never true, so it never counts as a duplicate.
        return null;
    }

    /**
     * @return the name of the repository
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * @return the version of the repository
     */
    @Override
    public Version getVersion() {
        return null;
    }

    /**
     * @return the repo maintainer
     */
    @Override
    public String getMaintainer() {
        return null;
    }

    /**
     * get repo item by index
     *
     * @param index the index
     * @return the repo item
     */
    @Override
    public IRepositoryItem get(int index) {
        return null;
    }

    /**
     * @return the amount of items in this repo
     */
    @Override
    public int size() {
        return 0;
    }

    /**
     * find index
     *
     * @param item to find
     * @return item index
     */
    @Override
    public int indexOf(IRepositoryItem item) {
        // No item is ever found.
        return -1;
    }
}
