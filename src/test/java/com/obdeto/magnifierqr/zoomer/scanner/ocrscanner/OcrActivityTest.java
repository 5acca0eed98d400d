/*
 * Runs OcrActivity together with ImagePickerActivity in the Robolectric host and plays the parts a
 * device would. It grants or denies permissions, answers the picker's camera or gallery request
 * and passes results back. Each test builds the scanner from its launcher intent. It then follows
 * the started intents by hand, because the host only records them and does not launch them.
 */
package com.obdeto.magnifierqr.zoomer.scanner.ocrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.DexterActivity;
import com.obdeto.magnifierqr.zoomer.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OcrActivityTest {
    /**
     * The two permissions behind the scan button; the tests grant or deny them together.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    Application application = RuntimeEnvironment.getApplication();

    OcrActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the scanner from create through to visible.
        return Robolectric.buildActivity(OcrActivity.class, launch).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scan with both permissions, picks the given choice, and hands the picker the host's answer. */
    ImagePickerActivity scanAndPick(OcrActivity activity, int choice) {
        // Granting first lets the scan button go straight to the choice dialog.
        shadowOf(application).grantPermissions(PERMISSIONS);
        activity.findViewById(R.id.btn_scan).performClick();
        idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position is the choice: 0 is the camera entry and 1 is the gallery.
        options.getListView().performItemClick(null, choice, choice);
        idle();
        // The scanner starts the picker for a result, and its intent carries the picker options.
        // Building the picker from that intent runs onCreate, which in turn starts the camera or
        // the gallery.
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
    }

    /** Hands the picker's result back to the scanner, as the host does when the picker finishes. */
    static void returnPick(OcrActivity activity, ImagePickerActivity picker) {
        ShadowActivity shadowPicker = shadowOf(picker);
        // receiveResult finds the request code from the picker's start intent and calls the
        // scanner's onActivityResult with it.
        shadowOf(activity).receiveResult(picker.getIntent(), shadowPicker.getResultCode(), shadowPicker.getResultIntent());
    }

    @Test
    public void scanFromGalleryFillsImageAndText() throws Exception {
        OcrActivity activity = start();
        ImagePickerActivity picker = scanAndPick(activity, 1);
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The content resolver serves this Uri from the test resource two_lines.png, so the picker
        // decodes a real image.
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(application.getContentResolver()).registerInputStreamSupplier(image,
                () -> getClass().getResourceAsStream("/two_lines.png"));
        // Answers the gallery pick as a device would, with the chosen Uri as data.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        returnPick(activity, picker);
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.ImageIv)).getDrawable());
        // The text the recognizer should find in the image, one line for each line of text.
        assertEquals("HELLO WORLD\nMagnifier 12345\n", ((EditText) activity.findViewById(R.id.txt_result)).getText().toString());
    }

    @Test
    public void cameraPickIsScaledToTheMaximumSize() throws Exception {
        OcrActivity activity = start();
        ImagePickerActivity picker = scanAndPick(activity, 0);
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picker's FileProvider Uri; writing through it fills the camera file as a camera app
        // would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = application.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent: the picker reads the image from its own camera file.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        Uri picked = shadowOf(picker).getResultIntent().getParcelableExtra("path");
        Bitmap bitmap = BitmapFactory.decodeFile(picked.getPath());
        // Scaled by half: the scanner's maximum size gives a ratio of 0.5 for 2000x1500.
        assertEquals(1000, bitmap.getWidth());
        assertEquals(750, bitmap.getHeight());

        // A cancelled pick returns RESULT_CANCELED and leaves the scanner as it was.
        ImagePickerActivity cancelled = scanAndPick(activity, 1);
        // The cancel answers the gallery request that the second picker started.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void permanentDenialOpensAppSettings() {
        OcrActivity activity = start();
        // Without granted permissions, the scan button goes through the Dexter permission library,
        // which starts its own activity.
        activity.findViewById(R.id.btn_scan).performClick();
        idle();
        Intent dexter = shadowOf(application).getNextStartedActivity();
        DexterActivity permissionActivity = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // Denying both makes the scanner show a dialog whose positive button leads to the
        // settings.
        permissionActivity.onRequestPermissionsResult(42, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings screen opens on this app's details page.
        assertEquals("package:" + application.getPackageName(), settings.getDataString());
    }

    @Test
    public void shareSendsTrimmedTextOrToastsWhenBlank() {
        OcrActivity activity = start();
        EditText result = activity.findViewById(R.id.txt_result);
        // Whitespace alone counts as empty: a toast appears and no intent is started.
        result.setText("   ");
        activity.findViewById(R.id.btn_share).performClick();
        assertEquals("Nothing to share!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The surrounding spaces and the newline are trimmed before sending.
        result.setText("  HELLO WORLD\n");
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("HELLO WORLD", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
