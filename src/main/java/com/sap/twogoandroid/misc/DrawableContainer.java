/*
 * Loads images from Android resources, files, Base64 strings, raw bytes or bitmaps and hands them
 * out as drawables, sharing one process-wide LruCache between all instances. Cache entries are
 * stored under a base key plus the suffix "_unscaled" or "_scaled". putImageToMemoryCache is the
 * only writer, and it removes both suffixes for a key before storing, so at most one of the two
 * entries exists per key. getImageFromMemoryCache rejects recycled bitmaps and scaled entries
 * smaller than the requested size. Resource and file images are decoded in the constructor, while
 * binary, Base64 and bitmap input is decoded on the first getDrawable call, and tinted or blurred
 * variants are cached under the base key extended with a parameter string.
 */
package com.sap.twogoandroid.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LruCache;
import android.util.Base64;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds an image either as binary data or as a drawable and creates the drawable lazily, backed by a shared
 * memory cache.
 */
public class DrawableContainer {

    /**
     * Shared by every instance and static method; on API 12 and later both the budget and sizeOf
     * are counted in kilobytes.
     */
    private static final LruCache<String, BitmapDrawable> MEMORY_CACHE;
    /**
     * Requested bounds used when decoding lazily in getDrawable and when validating scaled cache
     * hits; null means no bound in that dimension.
     */
    private final Integer mReqWidth, mReqHeight;

    static {
        // Get max. memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // One eighth of the maximum heap in kilobytes, e.g. a 64 MB heap gives 65536 KB and
        // therefore an 8192 KB cache.
        final int cacheSize = maxMemory / 8;

        MEMORY_CACHE = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable drawable) {
                // Weighting entries by bitmap size makes the LruCache evict by memory use rather
                // than by entry count.
                return getSizeOfBitmap(drawable);
            }
        };
    }

    /**
     * Either this or binary may be null; getDrawable fills this from binary on first use, while
     * getBytes prefers binary.
     */
    private Drawable drawable;
    private byte[] binary;
    private final Context mContext;
    /**
     * Base key without size suffix; it is null when a bitmap is given without a URL, and
     * putImageToMemoryCache then stores nothing under it.
     */
    public final String cacheKey;
    /**
     * Per-instance counter that getSHA1Hash uses for fallback keys when hashing fails.
     */
    private AtomicLong OBJECT_CACHE_COUNTER = new AtomicLong();

    /*
     * ****************************************************************************************************************
     * * * Constructors
     * *
     * ****************************************************************************************************************
     */

    public DrawableContainer(Context context, int res, Integer reqWidth, Integer reqHeight) {
        this.mReqWidth = reqWidth;
        this.mReqHeight = reqHeight;
        this.mContext = context;
        this.cacheKey = "Resource(" + context.getResources().getResourceName(res) + ")";
        try {
            BitmapDrawable result = getImageFromMemoryCache(cacheKey, reqWidth, reqHeight);

            if (result == null) {
                // The cast assumes a bitmap resource; any other drawable type throws, is caught
                // below and leaves drawable null.
                result = (BitmapDrawable) context.getResources().getDrawable(res);

                // Add the image to the memory cache
                putImageToMemoryCache(cacheKey, result, null, null);
            }

            this.drawable = result;
        } catch (Exception e) {
            Logger.e(getClass(), "Cannot load resource image.", e);
        }
    }

    /**
     * Wraps an already built tinted or blurred drawable; no binary is kept, so getBytes re-encodes
     * the bitmap.
     */
    private DrawableContainer(Context context, BitmapDrawable drawable, String cacheKey) {
        this.mReqWidth = null;
        this.mReqHeight = null;
        this.mContext = context;
        this.drawable = drawable;
        this.cacheKey = cacheKey;
    }

    public DrawableContainer(Context context, String URL, Bitmap bitmap) {
        mReqWidth = null;
        mReqHeight = null;
        this.mContext = context;
        if (URL != null) {
            cacheKey = ImageCache.normalizeImageURL(URL);
        } else {
            cacheKey = null;
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Only the PNG bytes are kept and drawable stays null until getDrawable decodes them;
            // a null bitmap throws here and is only logged, leaving both fields null so
            // getDrawable will throw.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            this.binary = byteArrayOutputStream.toByteArray();
            this.drawable = null;
        } catch (Exception e) {
            Logger.e(getClass(), "Cannot deserialize image.", e);
        }
    }

    public DrawableContainer(Context context, String URL, String base64Image) {
        mReqWidth = null;
        mReqHeight = null;
        this.mContext = context;
        // The bytes are decoded from Base64 right away, but the drawable is still built lazily in
        // getDrawable.
        this.binary = Base64.decode(base64Image, Base64.DEFAULT);

        if (URL != null) {
            this.cacheKey = ImageCache.normalizeImageURL(URL);
        } else {
            // Create cache key by calculating a hash over the image data
            this.cacheKey = getSHA1Hash(binary);
        }
    }

    public DrawableContainer(Context context, String URL, String filePath, Integer reqWidth, Integer reqHeight) {
        this.mReqWidth = reqWidth;
        this.mReqHeight = reqHeight;
        this.mContext = context;
        if (URL != null) {
            this.cacheKey = ImageCache.normalizeImageURL(URL);
        } else {
            // Without a URL the file path itself serves as the cache key.
            this.cacheKey = filePath;
        }

        try {
            // Passing the requested size means a scaled hit smaller than the request is discarded
            // and the file is decoded again.
            BitmapDrawable result = getImageFromMemoryCache(cacheKey, reqWidth, reqHeight);

            if (result == null) {
                Bitmap bitmap = Misc.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight);
                result = new BitmapDrawable(context.getResources(), bitmap);
                // Stored as "_scaled" whenever a width or height was requested, since the decode
                // may have been downsampled.
                putImageToMemoryCache(cacheKey, result, reqWidth != null ? bitmap.getWidth() : null,
                        reqHeight != null ? bitmap.getHeight() : null);
            }

            this.drawable = result;
        } catch (Exception e) {
            Logger.e(getClass(), "Cannot deserialize image.", e);
        }
    }

    public DrawableContainer(Context context, String URL, byte[] binary, Integer reqWidth, Integer reqHeight) {
        this.mReqWidth = reqWidth;
        this.mReqHeight = reqHeight;
        this.mContext = context;
        this.binary = binary;

        if (URL != null) {
            this.cacheKey = ImageCache.normalizeImageURL(URL);
        } else {
            // Create cache key by calculating a hash over the image data
            this.cacheKey = getSHA1Hash(binary);
        }
    }


    /*
     * ****************************************************************************************************************
     * * * Other Methods
     * *
     * ****************************************************************************************************************
     */

    private static BitmapDrawable getImageFromMemoryCache(String cacheKey, Integer reqWidth, Integer reqHeight) {
        // An unscaled entry holds the full image, so it is returned whatever size is requested.
        BitmapDrawable result = MEMORY_CACHE.get(cacheKey + "_unscaled");

        if (result != null) {
            Bitmap bitmapResource = result.getBitmap();
            if (!bitmapResource.isRecycled()) {
                Logger.d(DrawableContainer.class, "CacheHit: " + cacheKey);
                return result;
            } else {
                // Both entries are dropped, but result stays non-null here and is set to null by
                // the recycled check below.
                removeCacheEntries(cacheKey);
            }
        } else {
            result = MEMORY_CACHE.get(cacheKey + "_scaled");
        }

        // If we found the result, check if the size is valid (if any). If not, reset result.
        if (result != null) {
            Bitmap bitmapResource = result.getBitmap();
            if (bitmapResource.isRecycled()) {
                result = null;
                removeCacheEntries(cacheKey);
            } else if (reqWidth != null && bitmapResource.getWidth() < reqWidth) {
                result = null;
                removeCacheEntries(cacheKey);
            } else if (reqHeight != null && bitmapResource.getHeight() < reqHeight) {
                result = null;
                removeCacheEntries(cacheKey);
            }

            if (result == null) {
                Logger.d(DrawableContainer.class, "CacheHitWrongSizeOrRecycled: " + cacheKey);
            } else {
                Logger.d(DrawableContainer.class, "CacheHit: " + cacheKey);
            }
        } else {
            Logger.d(DrawableContainer.class, "CacheMiss: " + cacheKey);
        }
        return result;
    }

    /**
     * Returns a tinted copy of the image, taken from the cache if available.
     * If no such image was found, a new one is created and put into the cache.
     */
    public DrawableContainer recolorImage(Context context, Integer reqWidth, Integer reqHeight, Integer newColor) {
        // Returns this unchanged when newColor is null or drawable is not a BitmapDrawable, which
        // includes a binary-backed container whose getDrawable has not been called yet.
        DrawableContainer newContainer = this;
        if (newColor != null && drawable instanceof BitmapDrawable) {
            // Check if a similar image is already cached
            String newCacheKey = cacheKey + "&newColor=" + Integer.toString(newColor);
            // E.g. base key "a" and color 255 give "a&newColor=255", so every color is cached
            // separately from the base image.
            BitmapDrawable resultBitmapDrawable = getImageFromMemoryCache(newCacheKey, reqWidth, reqHeight);

            if (resultBitmapDrawable != null) {
                newContainer = new DrawableContainer(context, resultBitmapDrawable, newCacheKey);
            } else {
                // newDrawable().mutate() gives a drawable with its own state, so the tint does not
                // change the original, which may itself be a shared cache entry.
                BitmapDrawable newBitmapDrawable = (BitmapDrawable) drawable.getConstantState().newDrawable().mutate();

                DrawableCompat.setTint(newBitmapDrawable, newColor);
                // Stored as "_scaled" only when the tinted bitmap's width or height equals the
                // requested value, otherwise as "_unscaled".
                putImageToMemoryCache(newCacheKey, newBitmapDrawable, reqWidth, reqHeight);

                newContainer = new DrawableContainer(context, newBitmapDrawable, newCacheKey);
            }
        }
        return newContainer;
    }

    /**
     * Returns a blurred copy of the image, taken from the cache if available.
     * If no such image was found, a new one is created and put into the cache.
     */
    public DrawableContainer blurImage(Context context, Integer reqWidth, Integer reqHeight) {
        DrawableContainer newContainer = this;
        if (drawable instanceof BitmapDrawable) {
            // Check if a similar image is already cached
            String newCacheKey = cacheKey + "&blurImage=true";
            // Blurred variants of key "a" live under "a&blurImage=true", apart from the unblurred
            // entry.
            BitmapDrawable resultBitmapDrawable = getImageFromMemoryCache(newCacheKey, reqWidth, reqHeight);

            if (resultBitmapDrawable != null) {
                newContainer = new DrawableContainer(context, resultBitmapDrawable, newCacheKey);
            } else {
                // The blur works on the current bitmap as it is; the requested size only affects
                // cache lookup and storage.
                Bitmap blurredBitmap = Misc.blurImage(context, ((BitmapDrawable) drawable).getBitmap());
                BitmapDrawable newBitmapDrawable = new BitmapDrawable(context.getResources(), blurredBitmap);

                putImageToMemoryCache(newCacheKey, newBitmapDrawable, reqWidth, reqHeight);

                newContainer = new DrawableContainer(context, newBitmapDrawable, newCacheKey);
            }
        }
        return newContainer;
    }

    public static void clearMemoryCache() {
        // Drops the entries of every container, but existing containers keep the drawables they
        // already reference.
        MEMORY_CACHE.evictAll();
    }

    public static void invalidateEntry(DrawableContainer imageContainer) {
        // Remove the cache entries so that the image is loaded anew next time
        if (imageContainer != null && imageContainer.cacheKey != null) {
            // Only the base-key entries are removed; tinted and blurred variants under extended
            // keys stay cached.
            removeCacheEntries(imageContainer.cacheKey);
        }
    }

    private static boolean isImageInMemoryCache(final String cacheKey) {
        // LruCache.get also marks a found entry as recently used.
        return MEMORY_CACHE.get(cacheKey + "_unscaled") != null || MEMORY_CACHE.get(cacheKey + "_scaled") != null;
    }

    private static void removeCacheEntries(final String cacheKey) {
        MEMORY_CACHE.remove(cacheKey + "_unscaled");
        MEMORY_CACHE.remove(cacheKey + "_scaled");
    }

    private static void putImageToMemoryCache(final String cacheKey, BitmapDrawable drawable, Integer reqWidth, Integer reqHeight) {
        if (cacheKey != null && drawable != null) {
            // Remove old entries in cache if any
            removeCacheEntries(cacheKey);

            String sizeSuffix = "_unscaled";
            Bitmap bitmap = drawable.getBitmap();
            // A recycled bitmap is never stored, even though the older entries for the key were
            // already removed above.
            if (!bitmap.isRecycled()) {
                // The file constructor and getDrawable pass the decoded bitmap's own width and
                // height when a size was requested, so those images always land under "_scaled".
                if (reqWidth != null && bitmap.getWidth() == reqWidth) {
                    sizeSuffix = "_scaled";
                }

                if (reqHeight != null && bitmap.getHeight() == reqHeight) {
                    sizeSuffix = "_scaled";
                }

                String suffixCacheKey = cacheKey + sizeSuffix;

                MEMORY_CACHE.put(suffixCacheKey, drawable);
                Logger.d(DrawableContainer.class, "Adding image to cache: key=" + suffixCacheKey + ", size=" + getSizeOfBitmap(drawable));
            }
        }
    }

    @SuppressLint("NewApi")
    private static int getSizeOfBitmap(BitmapDrawable drawable) {
        int result;
        Bitmap bitmap = drawable.getBitmap();
        // On API 19+ the whole allocation is counted, which can exceed the pixel data when a
        // bitmap buffer is reused.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { // API-19
            result = bitmap.getAllocationByteCount() / 1024;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = bitmap.getByteCount() / 1024;
        } else {
            // Below API 12 there is no byte-count method, so the size falls back to the length of
            // the PNG encoding.
            byte[] imageBytes = getBytesFromDrawable(drawable);

            if (imageBytes != null) {
                result = imageBytes.length;
            } else {
                result = 0;
            }
        }
        return result;
    }

    private String getSHA1Hash(byte[] binary) {
        String result;

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");

            byte[] sha1Hash;
            // Identical bytes give the same digest, so duplicate images from different containers
            // share one cache entry.
            sha1Hash = messageDigest.digest(binary);
            result = Base64.encodeToString(sha1Hash, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.e(DrawableContainer.class, "Error while calculating cache key");
            // Fall back to a unique counter key that no other image shares
            result = "CounterKey(" + OBJECT_CACHE_COUNTER.getAndIncrement() + ")";
        }

        return result;
    }

    public byte[] getBytes() {
        if (this.binary != null) {
            // Returns the stored array itself, so changes made by the caller affect this
            // container.
            return this.binary;
        }

        // If binary is not available, try to produce binary from drawable
        if (this.drawable instanceof BitmapDrawable) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BitmapDrawable bitmapDrawable = (BitmapDrawable) this.drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // The bitmap is re-encoded as PNG on every call because the result is not stored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            return outputStream.toByteArray();
        } else {
            throw new RuntimeException("Drawable container does not contain a binary or drawable respresentation of an image.");
        }
    }

    /**
     * Returns the drawable, creating it from the binary data on first use.
     */
    public Drawable getDrawable() {
        if (drawable != null) {
            return drawable;
        }

        if (binary != null) {
            try {
                final String cacheKey = this.cacheKey;
                BitmapDrawable result;
                // A hit left by another container with the same key avoids decoding the bytes
                // again.
                result = getImageFromMemoryCache(cacheKey, mReqWidth, mReqHeight);
                if (result == null) {
                    // Sampling to mReqWidth and mReqHeight keeps the decoded bitmap close to the
                    // requested bounds instead of full size.
                    Bitmap bitmap = Misc.decodeSampledBitmapFromBytes(binary, mReqWidth, mReqHeight);
                    result = new BitmapDrawable(mContext.getResources(), bitmap);

                    // Add the image to the memory cache
                    putImageToMemoryCache(cacheKey, result, mReqWidth != null ? bitmap.getWidth() : null,
                            mReqHeight != null ? bitmap.getHeight() : null);
                }
                // Kept in the field so later calls return at once without touching the cache.
                drawable = result;

                return drawable;
            } catch (Exception e) {
                Logger.e(getClass(), "Cannot deserialize image.", e);
            }

        }

        // Reached when binary is null, or when decoding failed and was logged above.
        throw new RuntimeException("Drawable container does not contain a binary or drawable respresentation of an image.");

    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();

        return bytes;
    }

    public static byte[] getBytesFromDrawable(BitmapDrawable bitmapDrawable) {
        if (bitmapDrawable == null) {
            return null;
        }

        return getBytesFromBitmap(bitmapDrawable.getBitmap());
    }

    public void recycle() {
    }
}
