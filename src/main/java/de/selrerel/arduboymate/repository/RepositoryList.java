/*
 * Keeps the app's repositories in one list: the favourites repository first, then default
 * repositories from the asset URLs, then the user's saved repository URLs. URLs are de-duplicated.
 * It finds items across all repositories by identifier, and removing a repository also drops that
 * repository's items from the favourites.
 */
package de.selrerel.arduboymate.repository;

import java.util.ArrayList;
import java.util.List;

public class RepositoryList extends ArrayList<IRepository> {

    /**
     * The favourites repository is added first, so it sits at index 0. Its add passes because
     * containsRepo never compares against it.
     */
    public RepositoryList(List<String> assetRepositories, List<String> savedRepositories, List<String> savedFavourites) {
        add(new FavouriteRepository(savedFavourites));

        int i;
        for(i=0;i<assetRepositories.size();i++)
            if(!containsRepo(assetRepositories.get(i)))
                add(new Repository(assetRepositories.get(i), IRepository.RepoType.DEFAULT_REPO));

        for(i=0;i<savedRepositories.size();i++)
            if(!containsRepo(savedRepositories.get(i)))
                add(new Repository(savedRepositories.get(i), IRepository.RepoType.USER_REPO));
    }

    /**
     * Only Repository entries are checked, so the favourites repository's empty URL never counts
     * as a match.
     */
    public boolean containsRepo (String uri){
        for(int i = 0; i < size(); ++i){
            if(get(i) instanceof Repository) {
                if( get(i).getUrl().equals(uri) ){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The favourites repository is skipped because its own size() calls back into this method. The
     * search is linear and returns the first match in list order, or null.
     */
    public IRepositoryItem FindRepoItem(String identifier){
        for(int i=0;i<size();i++) {
            if(get(i) instanceof FavouriteRepository)
                continue;
            if(get(i).size()>0) {
                for (int j = 0; j < get(i).size(); j++) {
                    if (get(i).get(j).getIdentifier().equals(identifier))
                        return get(i).get(j);
                }
            }
        }
        return null;
    }

    public FavouriteRepository getFavouriteRepo() {
        for(int i=0;i<size();i++)
            if(get(i) instanceof FavouriteRepository)
                return (FavouriteRepository) get(i);
        return null;
    }

    /**
     * Collects the URLs of USER_REPO entries only, in list order.
     */
    public List<String> getUserRepositories(){
        List<String> ret = new ArrayList<>();

        for(int i=0;i<size();i++)
            if(get(i).getRepoType()== IRepository.RepoType.USER_REPO)
                ret.add(get(i).getUrl());

        return ret;
    }

    @Override
    public boolean add(IRepository repository) {
        // A URL already held by a Repository is rejected and false is returned, so every add path
        // de-duplicates.
        if(!containsRepo(repository.getUrl())) {
            return super.add(repository);
        }
        return false;
    }

    @Override
    public IRepository remove(int index){
        // The entry at index must be a Repository, or the cast throws. Each of its items that is a
        // favourite is toggled off and the change saved before the entry leaves the list.
        Repository repo = (Repository) get(index);

        FavouriteRepository favRepo = getFavouriteRepo();
        for(int j=0;j<repo.size();j++) {
            IRepositoryItem repoItem = repo.get(j);
            if (favRepo.IsFavourite(repoItem))
                favRepo.ToggleFavourite(repoItem);
        }

        return super.remove(index);
    }
}
