/*
 * Loads four Helvetica Neue typefaces (regular, bold, italic, thin) from the app's assets once and
 * hands the same objects to every caller. The single shared instance is created lazily and filled
 * on the first call to getInstance; the getters then only return the stored faces.
 */
package com.draronia.android.views.fonts;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Locale;

public class FontsHolder {
    private static FontsHolder instance = null;
    private Typeface typefaceRegular;
    private Typeface typefaceBold;
    private Typeface typefaceItalic;
    private Typeface typefaceThin;

    /**
     * Only the first call's context is used to load fonts; later calls ignore their argument and
     * return the already filled instance.
     */
    public static FontsHolder getInstance(Context context) {
        if (instance == null) {
            instance = new FontsHolder();
            instance.init(context);
        }
        return instance;
    }

    private void init(Context context) {
        AssetManager am = context.getAssets();
        // Each path is the file name under the assets "fonts/" folder; Locale.US keeps the
        // formatting independent of the device locale.
        typefaceRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "HelveticaNeueLTCom-Md.ttf"));
        typefaceBold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "HelveticaNeueLTCom-Bd.ttf"));
        typefaceItalic = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "HelveticaNeueLTStd-Italic.otf"));
        typefaceThin = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "HelveticaNeueLTCom-Lt.ttf"));
    }

    public Typeface getTypefaceRegular() {
        return typefaceRegular;
    }

    public Typeface getTypefaceBold() {
        return typefaceBold;
    }

    public Typeface getTypefaceItalic() {
        return typefaceItalic;
    }

    public Typeface getTypefaceThin() { return typefaceThin; }
}
