/*
 * Drives the choose, capture and crop flow for a picture through external activities, keeping two
 * scratch files in a TwoGo directory on external storage. isExternalLocationAvailable has to run
 * first: it creates both files and saves their absolute paths in static fields, which the
 * file-based methods read later. Gallery and camera calls delete the old files and pass a
 * file-provider URI of the original file to the other app. Cropping reads that original and writes
 * the cropped file, and the load methods decode either file. Bitmap helpers also cut a centered
 * square, scale an image down to bounds, and turn a gallery content URI into a decoded image.
 */
package com.sap.android.util.os;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.TwoGoFileProvider;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraUtil
{
    private static final String IMG_SUB_DIR = "/TwoGo";

    private static final String IMG_ORIGINAL_NAME = "original.png";

    private static final String IMG_CROPPED_NAME = "cropped.png";

    private static final String TWOGO_FILE_PROVIDER_AUTHORITY = "com.sap.twogoandroid.file.provider";

    /**
     * Shared mutable state: stays null until isExternalLocationAvailable creates the file, and
     * keeps its value after cleanupTempFiles deletes the file.
     */
    private static String TEMP_ORIGINAL_IMAGE_PATH = null;

    private static String TEMP_CROPPED_IMAGE_PATH = null;

    public static boolean isExternalLocationAvailable()
    {
        // Both files go in the same directory. A path is set only when createPictureLocation
        // returns a regular file. A failed call leaves a path from an earlier success in place, so
        // the return value checks the fields and not just this attempt.
        File originalFile = createPictureLocation(new File(Environment.getExternalStorageDirectory() + IMG_SUB_DIR), IMG_ORIGINAL_NAME);
        if(originalFile != null)
        {
            TEMP_ORIGINAL_IMAGE_PATH = originalFile.getAbsolutePath();
        }

        File croppedFile = createPictureLocation(new File(Environment.getExternalStorageDirectory() + IMG_SUB_DIR), IMG_CROPPED_NAME);
        if(croppedFile != null)
        {
            TEMP_CROPPED_IMAGE_PATH = croppedFile.getAbsolutePath();
        }

        return TEMP_ORIGINAL_IMAGE_PATH != null && TEMP_CROPPED_IMAGE_PATH != null;
    }

    /**
     * Deletes only the files and leaves the paths set, so later writers such as FileOutputStream
     * or an external app can create the file again at the same place. A failed delete is only
     * logged.
     */
    public static void cleanupTempFiles()
    {
        if(TEMP_ORIGINAL_IMAGE_PATH != null)
        {
            File file = new File(TEMP_ORIGINAL_IMAGE_PATH);
            if(file.exists() && !file.delete())
            {
                Logger.d(CameraUtil.class, "Cannot delete original image file: " + TEMP_ORIGINAL_IMAGE_PATH);
            }
        }
        if(TEMP_CROPPED_IMAGE_PATH != null)
        {
            File file = new File(TEMP_CROPPED_IMAGE_PATH);
            if(file.exists() && !file.delete())
            {
                Logger.d(CameraUtil.class, "Cannot delete cropped image file: " + TEMP_CROPPED_IMAGE_PATH);
            }
        }
    }

    /**
     * The result of mkdirs is ignored, and an existing file is reused rather than replaced. The
     * method returns null when creation fails, when an IOException is thrown, or when the name
     * belongs to something that is not a regular file, such as a directory.
     */
    private static File createPictureLocation(File path, String filename)
    {
        File file = null;
        try
        {
            path.mkdirs();
            file = new File(path, filename);
            if(!file.exists() && !file.createNewFile())
            {
                file = null;
            }
        }
        catch(IOException e)
        {
            file = null;
        }

        if(file != null && !file.isFile())
        {
            file = null;
        }

        return file;
    }

    /**
     * Returns true once the picker has started. If the original path was never set, new File(null)
     * throws a NullPointerException, which is caught here and yields false.
     */
    public static boolean chooseFromGallery(TwoGoBaseActivity activity, int requestCode)
    {
        boolean result = true;

        try
        {
            cleanupTempFiles();

            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            addFileToIntent(activity, photoPickerIntent, TEMP_ORIGINAL_IMAGE_PATH);
            activity.startActivityForResult(photoPickerIntent, requestCode);
        }
        catch(Exception ex)
        {
            result = false;
            Logger.d(CameraUtil.class, "Cannot get picture from gallery.", ex);
        }
        return result;
    }

    /**
     * Hands the file-provider URI to the caller so cropPicture can grant explicit permissions on
     * that same URI.
     */
    private static Uri addFileToIntent(TwoGoBaseActivity activity, Intent intent, String fileName)
    {
        Uri fileUri = getFileUri(activity, fileName);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return fileUri;
    }

    private static Uri getFileUri(TwoGoBaseActivity activity, String fileName)
    {
        return TwoGoFileProvider.getUriForFile(activity, TWOGO_FILE_PROVIDER_AUTHORITY, new File(fileName));
    }

    /**
     * Only a BitmapDrawable is accepted; any other drawable, or null bytes, returns false without
     * touching the files. The original file is overwritten, not appended to. The result turns true
     * only after write and flush succeed, and a failed close is logged without resetting it. A
     * null path makes the FileOutputStream constructor throw, and the outer catch handles it.
     */
    public static boolean storePictureAsOriginal(Drawable originalPicture)
    {
        boolean result = false;

        if(originalPicture instanceof BitmapDrawable)
        {
            byte[] bytes = DrawableContainer.getBytesFromDrawable((BitmapDrawable) originalPicture);
            if(bytes != null)
            {
                cleanupTempFiles();

                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(TEMP_ORIGINAL_IMAGE_PATH, false);

                    try
                    {
                        fos.write(bytes);
                        fos.flush();

                        result = true;
                    }
                    catch(Exception ex)
                    {
                        Logger.d(Misc.class, "Error while writing original image to file.", ex);
                    }
                    finally
                    {
                        try
                        {
                            fos.close();
                        }
                        catch(IOException e)
                        {
                            Logger.d(Misc.class, "Error while closing original image file.", e);
                        }
                    }
                }
                catch(Exception ex)
                {
                    Logger.d(Misc.class, "Error while writing original image to file.", ex);
                }
            }
        }
        return result;
    }

    public static boolean takePicture(TwoGoBaseActivity activity, int requestCode)
    {
        boolean result = true;

        try
        {
            cleanupTempFiles();

            // Only this method and the crop path mark the activity before it launches another app;
            // chooseFromGallery does not.
            activity.setPausedForExternalContent();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            addFileToIntent(activity, intent, TEMP_ORIGINAL_IMAGE_PATH);
            activity.startActivityForResult(intent, requestCode);
        }
        catch(Exception ex)
        {
            result = false;
            Logger.d(CameraUtil.class, "Cannot take picture.", ex);
        }
        return result;
    }

    /**
     * Returns null when the path is unset, and also when BitmapFactory cannot decode the file, for
     * example after cleanupTempFiles has deleted it.
     */
    public static Bitmap loadOriginalImage()
    {
        if(TEMP_ORIGINAL_IMAGE_PATH != null)
        {
            return loadPicture(TEMP_ORIGINAL_IMAGE_PATH);
        }
        else
        {
            return null;
        }
    }

    public static Bitmap loadCroppedImage()
    {
        if(TEMP_CROPPED_IMAGE_PATH != null)
        {
            return loadPicture(TEMP_CROPPED_IMAGE_PATH);
        }
        else
        {
            return null;
        }
    }

    private static Bitmap loadPicture(String path)
    {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Crops the given image to a square. Returns the resulting image.
     *
     * @param originalPicture
     *            The original picture.
     * @return The cropped picture.
     */
    public static Bitmap cropPictureToSquare(Bitmap originalPicture)
    {
        // The square keeps the shorter side and is centered on the longer one. Example: 400x300
        // gives x = 200 - 150 = 50 and a 300x300 square. Width equal to height takes the else
        // branch with offset 0, which returns the whole image. Integer division rounds odd offsets
        // down.
        if(originalPicture.getWidth() > originalPicture.getHeight())
        {
            return Bitmap.createBitmap(originalPicture, originalPicture.getWidth() / 2 - originalPicture.getHeight() / 2, 0, originalPicture.getHeight(), originalPicture.getHeight());
        }
        else
        {
            return Bitmap.createBitmap(originalPicture, 0, originalPicture.getHeight() / 2 - originalPicture.getWidth() / 2, originalPicture.getWidth(), originalPicture.getWidth());
        }
    }

    /**
     * This overload crops the stored original file. The next overload writes to the stored cropped
     * path. Each level catches its own exceptions and returns false.
     */
    public static boolean cropPicture(TwoGoBaseActivity activity, int targetX, int targetY, int requestCode)
    {
        boolean result = true;

        try
        {
            result = cropPicture(activity, getFileUri(activity, TEMP_ORIGINAL_IMAGE_PATH), targetX, targetY, requestCode);
        }
        catch(Exception ex)
        {
            result = false;
            Logger.d(CameraUtil.class, "Cannot crop picture.", ex);
        }
        return result;
    }

    public static boolean cropPicture(TwoGoBaseActivity activity, Uri originalPictureUri, int targetX, int targetY, int requestCode)
    {
        boolean result = true;

        try
        {
            result = cropPicture(activity, originalPictureUri, TEMP_CROPPED_IMAGE_PATH, targetX, targetY, requestCode);
        }
        catch(Exception ex)
        {
            result = false;
            Logger.d(CameraUtil.class, "Cannot crop picture.", ex);
        }
        return result;
    }

    public static boolean cropPicture(TwoGoBaseActivity activity, Uri originalPictureUri, String croppedPictureFileName, int targetX, int targetY, int requestCode)
    {
        boolean result = true;

        try
        {
            activity.setPausedForExternalContent();

            // The target values serve as both the aspect ratio and the output size in pixels.
            // Setting return-data to false asks for the result in the EXTRA_OUTPUT file instead of
            // in the result intent.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(originalPictureUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", targetX);
            intent.putExtra("aspectY", targetY);
            intent.putExtra("outputX", targetX);
            intent.putExtra("outputY", targetY);
            intent.putExtra("return-data", false);
            Uri croppedPictureUri = addFileToIntent(activity, intent, croppedPictureFileName);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Each package that resolves the intent is granted read on the source and read-write
            // on the output URI, on top of the flags set on the intent.
            List<String> packageNames = ActivityHelper.getPackagesForIntent(activity, intent);
            for(String packageName : packageNames)
            {
                activity.grantUriPermission(packageName, originalPictureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.grantUriPermission(packageName, croppedPictureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            activity.startActivityForResult(intent, requestCode);
        }
        catch(Exception ex)
        {
            result = false;
            Logger.d(CameraUtil.class, "Cannot crop picture.", ex);
        }
        return result;
    }

    /**
     * Scales only down, never up, using the smaller ratio so both bounds hold while the aspect
     * stays the same. Example: 2000x1000 with max 500x500 gives scaleX 0.25 and scaleY 0.5, so
     * scale is 0.25 and the result is 500x250. An image that already fits is returned as the same
     * instance.
     */
    public static Bitmap ensureMaxSize(Bitmap bitmap, float maxX, float maxY)
    {
        // Scale down picture, if required.
        float scaleX = maxX / bitmap.getWidth();
        float scaleY = maxY / bitmap.getHeight();
        if(scaleX < 1f || scaleY < 1f)
        {
            float scale = scaleX < scaleY ? scaleX : scaleY;
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        else
        {
            return bitmap;
        }
    }

    public static Bitmap loadOriginalImage(Context context, Uri selectedImage)
    {
        // Get the path by performing a query on the content resolver.
        String[] filePathColumn =
        {
            MediaStore.Images.Media.DATA
        };
        // Only the first row is read. With no rows, or a null DATA value, picturePath stays null
        // and the method returns null instead of decoding.
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

        // Load the image.
        String picturePath = null;
        try
        {
            if(cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
            }
        }
        finally
        {
            cursor.close();
        }
        return picturePath != null ? loadPicture(picturePath) : null;
    }
}
