/*
 * Decodes a drawable resource into an ImageView.
 */
package com.teldelor.rapmoslim;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts a screen's background picture into its view.
 */
final class ImageLoader {
    private ImageLoader() {
    }

    static void loadImage(ImageView view, Resources resources, int resId) {
        try {
            // A resource that fails to decode gives a null bitmap, which leaves the view empty.
            view.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
        } catch (OutOfMemoryError e) {
            // The screen then goes without its background.
        }
    }
}
