package com.dalrolor.common.image.loader.cache;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.io.IOException;

/**
 * The image loader's disk cache: files under cacheDir named by the generator; a maxSize of 0 means no size limit.
 */
public class DiskImageCache extends LruDiskCache {

    public DiskImageCache(File cacheDir, FileNameGenerator fileNameGenerator, long maxSize) throws IOException {
        super(cacheDir, fileNameGenerator, maxSize);
    }
}
