package com.draronia.android;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.draronia.android.utils.InternetStatusReceiver;
import com.draronia.android.utils.ZiptSharedPreferences;

import java.io.File;

/**
 * The application: it opens the database, the image loader and the connectivity watch at start,
 * and gives the code its preferences, analytics tracker and application context.
 */
public class ZiptApp extends Application {

    private static ZiptApp instance;
    private static ZiptSharedPreferences preferences;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = new ZiptSharedPreferences(this);

        FlowManager.init(this);

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayOptions)
                .diskCacheSize(50 * 1024 * 1024)
                .build());

        InternetStatusReceiver.register(this);
    }

    public static ZiptSharedPreferences getSharedPreferences() {
        return preferences;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static synchronized Tracker tracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(instance).newTracker("YOUR_GA_TRACKING_ID");
        }
        return tracker;
    }

    /**
     * Where CameraCropActivity has the camera write a new photo (some camera apps, Samsung's
     * among them, only return a full-size picture through such a file).
     */
    static File getSamsungPathImage() {
        File folder = instance.getExternalCacheDir() != null ? instance.getExternalCacheDir() : instance.getCacheDir();
        return new File(folder, "samsung_path_image.jpg");
    }

    /** Removes the temporary camera photo once the screen that used it is done. */
    public static void deleteSamsungPathImage() {
        File image = getSamsungPathImage();
        if (image.exists() && !image.delete()) {
            image.deleteOnExit();
        }
    }
}
