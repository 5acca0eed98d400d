/*
 * Gets one image for a caller and hands it back as a local file. onCreate reads the caller's
 * extras and starts either the camera app or the gallery for a result. onActivityResult turns any
 * non-OK answer into RESULT_CANCELED; otherwise it passes the image's Uri to deliverImage, which
 * decodes it, scales it if asked, writes it as PNG into the picker folder and finishes. The
 * cameraFile field links the two steps, so takeCameraImage must set it before the capture result
 * arrives. prepare and showImagePickerOptions are static helpers the caller uses before starting
 * the activity.
 */
package com.obdeto.magnifierqr.zoomer.scanner.ocrscanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.obdeto.magnifierqr.zoomer.scanner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes an image from the camera app (option 0) or the gallery (option 1), scales it down to the
 * maximum width and height when asked, saves it in the picker's cache folder and returns its Uri
 * as extra "path" with RESULT_OK; a cancelled pick returns RESULT_CANCELED.
 */
public class ImagePickerActivity extends AppCompatActivity {
    /**
     * The request codes double as the values of the "image_picker_option" extra that onCreate
     * reads.
     */
    static final int REQUEST_IMAGE_CAPTURE = 0;
    static final int REQUEST_GALLERY_IMAGE = 1;
    private boolean setBitmapMaxWidthHeight;
    private int maxWidth;
    private int maxHeight;
    /**
     * Where the camera app is told to write. It is set by takeCameraImage and read back when the
     * capture result comes in, because the capture path never reads the result intent.
     */
    private File cameraFile;

    public interface PickerOptionListener {
        void onCameraSelected();

        void onGallerySelected();
    }

    static File pickerFolder(Context context) {
        File folder = new File(context.getCacheDir(), "image_picker");
        folder.mkdirs();
        return folder;
    }

    /**
     * Readies the picker's folder, clearing the images left by an earlier pick.
     */
    public static void prepare(Context context) {
        // listFiles gives null when the folder is missing or unreadable, hence the check; only
        // files directly inside the folder are deleted.
        File[] files = pickerFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void showImagePickerOptions(Context context, PickerOptionListener listener) {
        String[] options = {context.getString(R.string.picker_camera), context.getString(R.string.picker_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.picker_title)
                .setItems(options, (dialog, which) -> {
                    // Index 0 is the first entry built above, the camera; every other index means
                    // the gallery.
                    if (which == 0) {
                        listener.onCameraSelected();
                    } else {
                        listener.onGallerySelected();
                    }
                })
                .show();
    }

    /**
     * Scales the bitmap down, keeping its ratio, so that it fits maxWidth x maxHeight; a bitmap
     * that fits already is returned as it is.
     */
    static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller ratio keeps both sides in bounds: 2000x1500 into 1000x1000 gives min(0.5,
        // 0.667) = 0.5, so the result is 1000x750.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    private void takeCameraImage() {
        this.cameraFile = new File(pickerFolder(this), "camera_" + System.currentTimeMillis() + ".jpg");
        // The authority must match the FileProvider declared for this package; the camera app
        // writes through this content Uri, not the raw path.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".provider", this.cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Grants the camera app access to the Uri so it can write the photo there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    private void chooseImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
    }

    private void deliverImage(Uri source) {
        // A missing or unreadable source raises an IOException here and ends as RESULT_CANCELED
        // below.
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode, and that counts as a failure
            // too.
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }
            if (this.setBitmapMaxWidthHeight) {
                bitmap = scaleToFit(bitmap, this.maxWidth, this.maxHeight);
            }
            // PNG is lossless, so the quality argument has no effect; the timestamp keeps file
            // names apart between picks.
            File picked = new File(pickerFolder(this), "picked_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The caller gets a file Uri inside the cache folder, which prepare clears before the
            // next pick.
            setResult(RESULT_OK, new Intent().putExtra("path", Uri.fromFile(picked)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        // Runs on success and on failure, so the caller always gets exactly one result.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers a user cancel and any other code, for both kinds of request.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // With EXTRA_OUTPUT the photo is already in cameraFile, so only the gallery path reads the
        // returned intent.
        deliverImage(requestCode == REQUEST_IMAGE_CAPTURE ? Uri.fromFile(this.cameraFile) : data.getData());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        this.setBitmapMaxWidthHeight = intent.getBooleanExtra("set_bitmap_max_width_height", false);
        this.maxWidth = intent.getIntExtra("max_width", 0);
        this.maxHeight = intent.getIntExtra("max_height", 0);
        // The option defaults to the gallery, and any value other than 0 also picks it.
        if (intent.getIntExtra("image_picker_option", REQUEST_GALLERY_IMAGE) == REQUEST_IMAGE_CAPTURE) {
            takeCameraImage();
        } else {
            chooseImageFromGallery();
        }
    }
}
