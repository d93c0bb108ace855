/*
 * Builds full-screen image pages for a ViewPager from a list of loader entries, choosing a viewer
 * for each entry. A cache key that parses as a URL is fetched remotely through Glide. Any other
 * key is loaded locally: large static images go to a subsampling view and the rest to a zoomable
 * Glide view. Every page is rebuilt on a data change, and each page is added to and removed from
 * the container directly.
 */
package net.belvavio.browses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.chrisbanes.photoview.PhotoView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.belvavio.browses.R;
import net.belvavio.browses.model.ImageLoader;
import net.belvavio.browses.utils.BrowserViewUtils;

public class FullscreenPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private RequestManager requestManager;
    private ArrayList<ImageLoader> items;
    public FullscreenPagerAdapter(Context context, RequestManager requestManager, ArrayList<ImageLoader> items) {
        this.requestManager = requestManager;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }
    // page count
    @Override
    public int getCount() {
        return items.size();
    }
    // POSITION_NONE: pages are always rebuilt
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }
    // instantiate page
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // No parent is given at inflation; the page is attached by the addView call at the end.
        View view = inflater.inflate(R.layout.fullscreen_pager, null);
        URL url = null;
        try {
            // A key that is not a valid URL leaves url null and sends the entry to the local
            // branches.
            url = new URL(items.get(position).getCacheKey());
        } catch (MalformedURLException ignored) {}
        if (url != null) {
            PhotoView imageView = view.findViewById(R.id.fullImage);
            // In right-to-left layouts the image is mirrored around its vertical axis.
            if (BrowserViewUtils.isRightToLeft()) imageView.setRotationY(180);
            imageView.setVisibility(View.VISIBLE);
            // remote image is requested with the page host as Referer
            LazyHeaders.Builder header = new LazyHeaders.Builder();
            header.addHeader("Referer", url.getHost());
            LazyHeaders headers = header.build();
            // The memory cache is skipped, and disk caching is left at Glide's default.
            requestManager.load(new GlideUrl(url.toString(), headers))
                    .apply(new RequestOptions().skipMemoryCache(true))
                    .into(imageView);
        } else if (items.get(position).getSize() >= 40960 && (items.get(position).getContentType() == null || !(items.get(position).getContentType().endsWith("gif") || items.get(position).getContentType().startsWith("video")))){
            // A null or non-image type passes the outer test but shows nothing, because no view is
            // made visible.
            if (items.get(position).getContentType() != null && items.get(position).getContentType().startsWith("image/")) {
                SubsamplingScaleImageView imageView = view.findViewById(R.id.fullImageScale);
                if (BrowserViewUtils.isRightToLeft()) imageView.setRotationY(180);
                imageView.setVisibility(View.VISIBLE);
                // Rotation follows the file's EXIF orientation tag.
                imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                imageView.setImage(ImageSource.uri(items.get(position).getCacheKey()));
            }
        } else {
            PhotoView imageView = view.findViewById(R.id.fullImage);
            if (BrowserViewUtils.isRightToLeft()) imageView.setRotationY(180);
            imageView.setVisibility(View.VISIBLE);
            // Small, animated or video entries load through Glide, with the memory cache skipped
            // and all disk caching on.
            requestManager.load(items.get(position).getCacheKey())
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageView);
        }
        container.addView(view);
        return view;
    }
    // destroy page
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    // page view matches its key object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
