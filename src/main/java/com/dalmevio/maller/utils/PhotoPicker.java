package com.dalmevio.maller.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.webkit.MimeTypeMap;

import com.dalmevio.maller.R;
import com.dalmevio.maller.managers.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a photo from the gallery. pickPhoto starts the chooser on the activity, so
 * the answer comes to the activity's onActivityResult (MainActivity hands it to the current
 * screen), where getFileFromActivityResult turns it into a readable file.
 */
public class PhotoPicker {

    private static final String TAG = PhotoPicker.class.getSimpleName();

    /**
     * Started from the activity, so this code comes back unchanged to its onActivityResult.
     */
    public static final int REQUEST_PICK_PHOTO = 1001;

    public PhotoPicker() {
    }

    public void pickPhoto(FragmentActivity activity) {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
        getContent.setType("image/*");
        // Openable content only, so openInputStream can read what comes back.
        getContent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(getContent, activity.getString(R.string.choose_photo));
        // The gallery's own pick screen is offered beside the document pickers.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pick});
        try {
            activity.startActivityForResult(chooser, REQUEST_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * @return the path of the picked image: the file itself for a file Uri, otherwise a copy made
     *         in the app's tmp folder; null when the result is not a picked photo or cannot be read
     */
    public String getFileFromActivityResult(FragmentActivity activity, Intent data, int requestCode) {
        if (requestCode != REQUEST_PICK_PHOTO || data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        // A file Uri is already a path, so it is used in place with no copy.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File folder = new File(FileManager.getInstance().getTmpFolderPath());
        // A missing tmp folder falls back to the cache dir.
        if (!folder.isDirectory()) {
            folder = activity.getCacheDir();
        }
        // The time in milliseconds keeps picks apart, as in photo_<millis>.png.
        File file = new File(folder, "photo_" + System.currentTimeMillis() + "." + extension(activity, uri));
        InputStream input = null;
        try {
            input = activity.getContentResolver().openInputStream(uri);
            // A null stream, or a failed copy, falls through to the delete below.
            if (input != null && FileManager.copyStream(input, new FileOutputStream(file))) {
                return file.getAbsolutePath();
            }
        } catch (IOException | SecurityException e) {
            Logger.e(TAG, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.e(TAG, e);
                }
            }
        }
        // Removes a partial copy on every failure path; for a file never made, delete just returns
        // false.
        file.delete();
        return null;
    }

    /** The file extension for the picked image's type, "jpg" when the type is not known. */
    private static String extension(FragmentActivity activity, Uri uri) {
        try {
            // An unknown or null type ends in "jpg", whether the lookup gives null or throws.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
            return extension != null ? extension : "jpg";
        } catch (RuntimeException e) {
            return "jpg";
        }
    }
}
