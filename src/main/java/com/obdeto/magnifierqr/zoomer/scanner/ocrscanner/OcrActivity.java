/*
 * Lets the user photograph or pick an image and extracts its text with the Mobile Vision text
 * recognizer. The scan button first requests camera and storage permissions through Dexter, and
 * only when both are granted offers the camera or gallery picker, each launched with request code
 * 100. onActivityResult takes the returned image URI, shows it, reads the bitmap back from the
 * image view and writes the recognised text blocks, one per line, into the editable result field,
 * which the share button sends as plain text. A banner ad is loaded when the activity is created.
 */
package com.obdeto.magnifierqr.zoomer.scanner.ocrscanner;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.obdeto.magnifierqr.zoomer.scanner.R;

import java.io.IOException;
import java.util.List;

public class OcrActivity extends AppCompatActivity {
    Button scanButton;
    Button shareButton;
    EditText resultText;
    Context context;
    private ImageView imageView;

    /**
     * Share rejects text that is empty after trimming with a toast; otherwise the same trimmed
     * text goes to an ACTION_SEND chooser, so any edits the user made to the result are what gets
     * shared.
     */
    private void bindListeners() {
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(resultText.getText().toString().trim())) {
                    Toast.makeText(OcrActivity.this, "Nothing to share!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, resultText.getText().toString().trim());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, null));
            }
        });
    }

    private void initViews() {
        this.context = this;
        this.resultText = findViewById(R.id.txt_result);
        this.scanButton = findViewById(R.id.btn_scan);
        this.shareButton = findViewById(R.id.btn_share);
        this.imageView = findViewById(R.id.ImageIv);
        ImagePickerActivity.prepare(this.context);
    }

    private void dismissDialogAndOpenSettings(DialogInterface dialog, int which) {
        dialog.cancel();
        openAppSettings();
    }

    /**
     * The camera path also asks the picker to cap the bitmap at 1000 px per side, which the
     * gallery path below does not; both use code 100 so onActivityResult treats them alike.
     */
    private void openCameraPicker() {
        Intent intent = new Intent(this.context, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", ImagePickerActivity.REQUEST_IMAGE_CAPTURE);
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 100);
    }

    private void openGalleryPicker() {
        Intent intent = new Intent(this.context, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", ImagePickerActivity.REQUEST_GALLERY_IMAGE);
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 100);
    }

    /**
     * Settings opens with code 101, which onActivityResult ignores, so coming back from settings
     * does not retry the permission request by itself.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 101);
    }

    private void showPickerOptions() {
        ImagePickerActivity.showImagePickerOptions(this.context, new ImagePickerActivity.PickerOptionListener() {
            @Override
            public void onCameraSelected() {
                openCameraPicker();
            }

            @Override
            public void onGallerySelected() {
                openGalleryPicker();
            }
        });
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));
        builder.setPositiveButton(getString(R.string.go_to_settings), (dialogInterface, which) -> dismissDialogAndOpenSettings(dialogInterface, which));
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Rationale prompts are skipped by continuing the request at once. Granting both permissions
     * opens the picker choice, a permanent denial of either shows the dialog leading to settings,
     * and an ordinary denial does nothing.
     */
    public void requestPermissions() {
        Dexter.withActivity(this).withPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                permissionToken.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                    OcrActivity.this.showPickerOptions();
                }
                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                    OcrActivity.this.showPermissionDeniedDialog();
                }
            }
        }).check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results (100) with RESULT_OK are handled.
        if (requestCode != 100 || resultCode != RESULT_OK) {
            return;
        }
        // The picker returns the chosen image as a Uri in the "path" extra.
        Uri uri = data.getParcelableExtra("path");
        try {
            MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), uri);
            this.imageView.setImageURI(uri);
            // The bitmap comes from the drawable setImageURI just decoded, so the recogniser reads
            // the same image the user sees; the cast requires that drawable to be a
            // BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) this.imageView.getDrawable()).getBitmap();
            TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
            // isOperational is false while the recogniser's on-device dependencies are
            // unavailable; the recogniser is released before the early return as well.
            if (!textRecognizer.isOperational()) {
                textRecognizer.release();
                Toast.makeText(this.context, "Error!", Toast.LENGTH_SHORT).show();
                return;
            }
            Frame.Builder frameBuilder = new Frame.Builder();
            frameBuilder.setBitmap(bitmap);
            SparseArray<TextBlock> blocks = textRecognizer.detect(frameBuilder.build());
            // Released as soon as detection ends, before the text is assembled.
            textRecognizer.release();
            StringBuilder sb = new StringBuilder();
            // Blocks are appended in the array's key order, each followed by a newline: blocks A
            // and B give A, newline, B, newline, and no blocks leave the field empty, replacing
            // any earlier result.
            for (int i = 0; i < blocks.size(); i++) {
                sb.append(blocks.valueAt(i).getValue());
                sb.append("\n");
            }
            this.resultText.setText(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.context, "Error!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ocr);
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        // initViews must run before bindListeners, which sets listeners on the buttons it looks
        // up.
        initViews();
        bindListeners();
    }
}
