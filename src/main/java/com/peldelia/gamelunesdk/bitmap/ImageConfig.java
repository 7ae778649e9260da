package com.peldelia.gamelunesdk.bitmap;

import android.content.Context;

import com.peldelia.gamelunesdk.util.AppUtils;

import java.io.File;

/**
 * The disk cache of downloaded images: one file per image URL in a directory of the SDK's files.
 */
public class ImageConfig {
    private File cacheDir;

    public ImageConfig(Context context, String dirName) {
        cacheDir = AppUtils.getDir(context, dirName);
    }

    /**
     * The cache file of an URL; it exists only once the image was downloaded.
     */
    public File getFile(String url) {
        String name = String.valueOf(url.hashCode());
        return new File(cacheDir, name);
    }
}
