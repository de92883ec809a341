package de.selrerel.arduboymate.repository;

/**
 * Common view of a game source. Items are addressed by index from 0 to size() minus 1.
 */
public interface IRepository {

    /**
     * available repo types
     */
    enum RepoType { DEFAULT_REPO, USER_REPO, FAVOURITE_REPO, LOCAL_REPO }

    /**
     * return the repo type (default, user, favourite, local..)
     * @return the repo type
     */
    RepoType getRepoType();

    /**
     * return the repo url
     * @return the repo url
     */
    String getUrl();

    /**
     * @return the name of the repository
     */
    String getName();

    /**
     * @return the version of the repository
     */
    Version getVersion();

    /**
     * @return the repo maintainer
     */
    String getMaintainer();

    /**
     * get repo item by index
     * @param index the index
     * @return the repo item
     */
    IRepositoryItem get(int index);

    /**
     * @return the amount of items in this repo
     */
    int size();

    /**
     * find index
     * @param item to find
     * @return item index
     */
    int indexOf(IRepositoryItem item);
}
