package com.sap.android.util.os;

import android.content.Context;

import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.DrawableContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keeps downloaded images as private app files, one per normalized URL or key. A file's
 * modification time is the time its image was stored.
 */
public class ImageCache
{
    private static final String FILE_PREFIX = "ImageCache_";

    private static final String MODIFIED_AFTER = "modifiedAfter";

    private static final long MAX_AGE_MILLIS = 14L * 24 * 60 * 60 * 1000;

    /**
     * Drops the parameters that only shape a download (size and modifiedAfter), so all
     * variants of an image URL share one key. Keys without such parameters stay as they are.
     */
    public static String normalizeImageURL(String url)
    {
        return removeParameters(url, MODIFIED_AFTER, "maxWidth", "maxHeight");
    }

    private static String removeParameters(String url, String... names)
    {
        int queryStart = url.indexOf('?');
        if(queryStart == -1)
        {
            return url;
        }
        StringBuilder result = new StringBuilder(url.substring(0, queryStart));
        char delimiter = '?';
        nextParameter:
        for(String parameter : url.substring(queryStart + 1).split("&"))
        {
            for(String name : names)
            {
                if(parameter.equals(name) || parameter.startsWith(name + "="))
                {
                    continue nextParameter;
                }
            }
            result.append(delimiter).append(parameter);
            delimiter = '&';
        }
        return result.toString();
    }

    private static String getFileName(String urlOrKey)
    {
        return FILE_PREFIX + UUID.nameUUIDFromBytes(normalizeImageURL(urlOrKey).getBytes(StandardCharsets.UTF_8));
    }

    private static Context getContext()
    {
        return AppGlobal._context;
    }

    public static synchronized boolean hasImage(String urlOrKey)
    {
        return SystemUtil.existsFileData(getContext(), getFileName(urlOrKey));
    }

    /**
     * Returns null for a null URL or an image that is not cached. The image is decoded lazily,
     * sampled for the requested size.
     */
    public static synchronized DrawableContainer getImage(String url, Integer reqWidth, Integer reqHeight)
    {
        byte[] data = url != null ? SystemUtil.readFileData(getContext(), getFileName(url)) : null;
        return data != null ? new DrawableContainer(getContext(), normalizeImageURL(url), data, reqWidth, reqHeight) : null;
    }

    /**
     * Replaces the cached image; nothing happens if the key or the image is null. The decoded copy
     * in memory is dropped so that the new image is decoded on next use.
     */
    public static synchronized void storeImage(String urlOrKey, DrawableContainer image)
    {
        if(urlOrKey != null && image != null)
        {
            SystemUtil.storeFileData(getContext(), getFileName(urlOrKey), image.getBytes());
            DrawableContainer.invalidateEntry(image);
        }
    }

    /**
     * Adds modifiedAfter with the time the cached copy was stored, so the server sends an image
     * only if it changed since then. Without a cached copy only an old modifiedAfter is removed.
     */
    public static synchronized String getURLWithModifiedAfter(String url)
    {
        String result = removeParameters(url, MODIFIED_AFTER);
        File file = getContext().getFileStreamPath(getFileName(url));
        if(file.exists())
        {
            result += (result.indexOf('?') == -1 ? '?' : '&') + MODIFIED_AFTER + "=" + file.lastModified();
        }
        return result;
    }

    /**
     * Deletes the images stored more than MAX_AGE_MILLIS ago. Returns true if any was deleted, so
     * the model has to be reloaded to download them again.
     */
    public static boolean cleanupOldImages()
    {
        return cleanup(System.currentTimeMillis() - MAX_AGE_MILLIS);
    }

    /**
     * Deletes the images stored before the given time, or all images for null.
     */
    public static void cleanupImages(Long storedBefore)
    {
        cleanup(storedBefore);
    }

    private static synchronized boolean cleanup(Long storedBefore)
    {
        boolean deleted = false;
        Context context = getContext();
        for(String name : SystemUtil.getFiles(context))
        {
            if(name.startsWith(FILE_PREFIX) && (storedBefore == null || context.getFileStreamPath(name).lastModified() < storedBefore))
            {
                SystemUtil.storeFileData(context, name, null);
                deleted = true;
            }
        }
        return deleted;
    }
}
