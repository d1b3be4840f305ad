/*
 * Takes the string form of the path object and decodes that file into a bitmap on the calling
 * thread; a file that cannot be decoded gives null and leaves the view empty.
 */
package com.my.texttomp3.base.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

/**
 * Puts a banner image, given as a local file path, into its page.
 */
public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(String.valueOf(path)));
    }
}
