// Stand-in for the HERE SDK: a marker image from a resource or a bitmap.
package com.here.android.mpa.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.IOException;

public class Image {
    private int resourceId;
    private Bitmap bitmap;
    private long width;
    private long height;

    public Image() {
    }

    /** Loads the drawable through the context the map engine was started with. */
    public void setImageResource(int resId) throws IOException {
        Context context = MapEngine.getInstance().context;
        if (context == null) {
            throw new IOException("Map engine not initialised");
        }
        Drawable drawable;
        try {
            drawable = context.getResources().getDrawable(resId, null);
        } catch (Resources.NotFoundException e) {
            throw new IOException("No image resource 0x" + Integer.toHexString(resId), e);
        }
        resourceId = resId;
        bitmap = null;
        width = Math.max(0, drawable.getIntrinsicWidth());
        height = Math.max(0, drawable.getIntrinsicHeight());
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resourceId = 0;
        width = bitmap == null ? 0 : bitmap.getWidth();
        height = bitmap == null ? 0 : bitmap.getHeight();
    }

    public long getWidth() { return width; }
    public long getHeight() { return height; }
}
