/*
 * Binds each entry of the activity's current repository list to a repo_item row showing a banner,
 * title, a collapsible description with the first screenshot, a favourite star, a flash button and
 * a website button. Images and hex files go through the shared Volley request queue from
 * NetworkSingleton, and on a failed request the cached entry for the same URL is used when one
 * exists. Tags on the image views tie each asynchronous response to the item that the recycled
 * holder currently shows. The favourite button toggles state in the app-wide favourite repository
 * and rebinds rows. The flash button downloads the selected model's default binary and passes the
 * bytes to MainActivity.loadFromBytes.
 */
package de.selrerel.arduboymate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import de.selrerel.arduboymate.flashing.HexRequest;
import de.selrerel.arduboymate.network.NetworkSingleton;
import de.selrerel.arduboymate.repository.Binary;
import de.selrerel.arduboymate.repository.FavouriteRepository;
import de.selrerel.arduboymate.repository.IRepositoryItem;

/**
 * this class is the adapter for repo_item layouts in the main view
 */
public class RepoItemAdapter extends RecyclerView.Adapter<RepoItemAdapter.CustomViewHolder> {

    /**
     * Supplies the row data (mCurrentRepo), resources, the context for toasts and intents, and the
     * loadFromBytes target. Binding and item count read mCurrentRepo directly, so they use
     * whatever list the activity holds at call time.
     */
    private MainActivity mCtx;

    public RepoItemAdapter(MainActivity ctx) {
        super();
        mCtx = ctx;
    }

    @Override
    public RepoItemAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.repo_item, parent, false);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int listPosition) {
         // listPosition indexes the same mCurrentRepo list whose size getItemCount reports.
         final IRepositoryItem repoItem = mCtx.mCurrentRepo.get(listPosition);

        String bannerUrl = repoItem.getBannerUrl();
        // A URL that Utils.isValidPNGURI rejects hides the banner with GONE, so the row takes no
        // space for it.
        if (Utils.isValidPNGURI(bannerUrl)) {
            customViewHolder.mBannerImage.setVisibility(View.VISIBLE);
            startImageUrlRequest(bannerUrl, customViewHolder.mBannerImage, R.drawable.banner);
        } else {
            customViewHolder.mBannerImage.setVisibility(View.GONE);
        }

        // The row's current item; a late response for an item the holder no longer shows is dropped.
        customViewHolder.mScreenshots.setTag(repoItem);
        // Only the first screenshot is requested. With a null or empty list no request is made,
        // and the switcher keeps the image it already shows.
        if(repoItem.getScreenshotUrls() != null && repoItem.getScreenshotUrls().size() > 0)
        {
            final String screenshot = repoItem.getScreenshotUrls().get(0);
            // A maximum width and height of 0, 0 tells Volley to decode at full size. The null
            // bitmap config uses the default decode config.
            ImageRequest imageRequest = new ImageRequest(
                    screenshot,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // use the response
                            if (customViewHolder.mScreenshots.getTag() == repoItem)
                                customViewHolder.mScreenshots.setImageDrawable(new BitmapDrawable(mCtx.getResources(), response));
                        }
                    },
                    0, 0,
                    ImageView.ScaleType.FIT_CENTER,
                    null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // handle the failure
                            Cache.Entry entry = NetworkSingleton.getInstance().getRequestQueue().getCache().get(screenshot);
                            // When the request fails, for example while offline, the cached bytes
                            // for the same URL are decoded instead. The tag check still applies,
                            // so a recycled holder is left alone.
                            if (entry != null && customViewHolder.mScreenshots.getTag() == repoItem) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length,null);
                                customViewHolder.mScreenshots.setImageDrawable(new BitmapDrawable(mCtx.getResources(), bitmap));
                            }
                        }
                    });
            NetworkSingleton.getInstance().getRequestQueue().add(imageRequest);
        }
        customViewHolder.mName.setText(repoItem.getTitle());
        customViewHolder.mDesc.setText(repoItem.getDescription());
        // Every bind starts collapsed, because a recycled holder may have been expanded while it
        // showed another item.
        customViewHolder.mDesc.setVisibility(View.GONE);
        customViewHolder.mScreenshots.setVisibility(View.GONE);
        customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row toggles the description. The screenshot switcher opens only when
                // the item has at least one screenshot URL.
                if ( customViewHolder.mDesc.getVisibility()==View.GONE ) {
                    customViewHolder.mDesc.setVisibility(View.VISIBLE);
                    if( repoItem.getScreenshotUrls().size() > 0 ) {
                        customViewHolder.mScreenshots.setVisibility(View.VISIBLE);
                    }
                } else {
                    customViewHolder.mDesc.setVisibility(View.GONE);
                    customViewHolder.mScreenshots.setVisibility(View.GONE);
                }
            }
        });


        customViewHolder.mFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The favourite state lives in the app-wide favourite repository, not in the row,
                // so it survives rebinding.
                ApplicationInfo.instance().getRepoList().getFavouriteRepo().ToggleFavourite(repoItem);
                // While the favourites list itself is shown, toggling can add or remove rows, so
                // the whole data set is refreshed.
                if( mCtx.mCurrentRepo instanceof FavouriteRepository )
                    RepoItemAdapter.this.notifyDataSetChanged();
                // Rebinding this row makes the star block below re-read the new favourite state.
                RepoItemAdapter.this.notifyItemChanged(mCtx.mCurrentRepo.indexOf(repoItem));
            }
        });

        // The star icon and its tint are chosen again on every bind from the current favourite
        // state.
        if( ApplicationInfo.instance().getRepoList().getFavouriteRepo().IsFavourite(repoItem)) {
            customViewHolder.mFavouriteButton.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.ic_action_star_enabled));
            customViewHolder.mFavouriteButton.setColorFilter(mCtx.getResources().getColor(R.color.colorStarSelected));
        } else {
                customViewHolder.mFavouriteButton.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.ic_action_star_disabled));
                customViewHolder.mFavouriteButton.setColorFilter(mCtx.getResources().getColor(R.color.colorStarUnselected));
        }

        // The binary is picked for the model stored in Settings, which is Arduboy or DevKit.
        final Binary binary = repoItem.getDefaultBinary(ApplicationInfo.instance().getSettings().getModel());
        if (  binary != null && binary.Url != null && !binary.Url.endsWith("/")) {
            customViewHolder.mFlashButton.setEnabled(true);
            customViewHolder.mFlashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HexRequest hexRequest = new HexRequest(
                            binary.Url,
                            new Response.Listener<byte[]>() {
                                @Override
                                public void onResponse(byte[] response) {
                                    // use the response
                                    mCtx.loadFromBytes(response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // handle the failure
                                    Cache.Entry entry = NetworkSingleton.getInstance().getRequestQueue().getCache().get(binary.Url);
                                    // If the download fails, the cached hex bytes for the same URL
                                    // are flashed when present. Otherwise a toast shows the Volley
                                    // error message.
                                    if (entry != null) {
                                        mCtx.loadFromBytes(entry.data);
                                    } else {
                                        Toast.makeText(mCtx, "error downloading hex file!\n"+error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    NetworkSingleton.getInstance().getRequestQueue().add(hexRequest);
                }
            });
        } else {
            // The listener is cleared so that a recycled holder does not keep the previous item's
            // flash action.
            customViewHolder.mFlashButton.setEnabled(false);
            customViewHolder.mFlashButton.setOnClickListener(null);
        }

        // For a null or empty website the button is made INVISIBLE, which keeps its layout space
        // so the other buttons stay in place.
        if (  repoItem.getWebsite() != null && !repoItem.getWebsite().isEmpty() ) {
            customViewHolder.mWebsiteButton.setVisibility(View.VISIBLE);
            customViewHolder.mWebsiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( repoItem.getWebsite() != null ) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(repoItem.getWebsite());
                        intent.setData(uri);
                        // With no app able to handle the URI, the exception's stack trace is
                        // printed and the user sees nothing.
                        try {
                            mCtx.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                }
            });
        } else {
            customViewHolder.mWebsiteButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the default drawable at once and tags the view with the URI. For a non-empty URI that
     * does not end in "/", it first shows any cached bitmap synchronously, then always issues a
     * network request. Because no error listener is passed, a failure leaves the default or cached
     * image in place.
     */
    private void startImageUrlRequest( String uri, final ImageView imageView, int defaultImage) {
        imageView.setImageDrawable(mCtx.getResources().getDrawable(defaultImage));
        imageView.setTag(uri);
        if( uri != null && !uri.isEmpty() && !uri.endsWith("/")) {
            Cache.Entry entry = NetworkSingleton.getInstance().getRequestQueue().getCache().get(uri);
            if (entry != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length,null);
                imageView.setImageBitmap(bitmap);
            }

            ImageRequest imageRequest = new ImageRequest(
                    uri,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // The tag is overwritten on each bind, so a response for a URI the
                            // view no longer shows is dropped.
                            if (uri.equals(imageView.getTag()))
                                imageView.setImageBitmap(response);
                        }
                    },
                    0, 0,
                    ImageView.ScaleType.FIT_CENTER,
                    null,
                    null);

            NetworkSingleton.getInstance().getRequestQueue().add(imageRequest);
        }
    }


    @Override
    public int getItemCount() {
        // Reports zero rows while no repository is loaded.
        return mCtx.mCurrentRepo != null ? mCtx.mCurrentRepo.size() : 0;
    }


    /**
     * wraps the UI components of a repo_item
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        private ImageView mBannerImage;
        private TextView mName;
        private TextView mDesc;
        private ImageSwitcher mScreenshots;
        private ImageButton mFavouriteButton;
        private ImageButton mFlashButton;
        private ImageButton mWebsiteButton;
        public CustomViewHolder(View itemView) {
            super(itemView);
            mBannerImage = itemView.findViewById(R.id.banner);
            mName = itemView.findViewById(R.id.name);
            mDesc = itemView.findViewById(R.id.description);
            mFavouriteButton = itemView.findViewById(R.id.button_favourite);
            mFlashButton = itemView.findViewById(R.id.button_download);
            mWebsiteButton = itemView.findViewById(R.id.button_website);
            mScreenshots = itemView.findViewById(R.id.screenshots);
            // ImageSwitcher needs a factory before images can be set. Each view it creates is an
            // ImageView that fills the switcher.
            mScreenshots.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView iv = new ImageView(mCtx);
                    iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    return iv;
                }
            });

            // This cover image stays visible until a screenshot response arrives.
            mScreenshots.setImageResource(R.drawable.coverimage);
        }
    }

}
