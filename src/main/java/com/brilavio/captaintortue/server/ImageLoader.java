/*
 * Wraps the Universal Image Loader singleton with one app-wide configuration and one shared set of
 * display options. init must run once, with a Context, before any display call: it builds the
 * options into a static field and configures the singleton, and displayImage then forwards each
 * request to that singleton with those options.
 */
package com.brilavio.captaintortue.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoader {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    public final static com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    public static DisplayImageOptions options;

    // ------------------------------------//
    // ------------- LOGIC ----------------//
    // ------------------------------------//

    public static void init(Context context) {
        // Per-call options turn on memory and disk caching, honour EXIF orientation and decode as
        // RGB_565 at 2 bytes per pixel instead of 4. The configuration below runs loads at
        // priority NORM_PRIORITY - 2 (that is 3), keeps one size per image in the memory cache,
        // names disk files by MD5, caps the disk cache at 100 * 1024 * 1024 = 104857600 bytes and
        // serves the most recently queued request first (LIFO).
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Create configuration for ImageLoader (all options are optional)
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(100 * 1024 * 1024) // 100 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(context))
                .build();
        // Initialize ImageLoader with configuration
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }

    // Alternative method for displaying image
    public static void displayImage(String url, ImageView imageView,
                                    SimpleImageLoadingListener listener) {
        // Reads options at call time, so it depends on init having run; the listener gets the
        // library's loading callbacks for this one request.
        imageLoader.displayImage(url, imageView, options, listener);
    }

}
