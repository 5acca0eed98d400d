/*
 * Drives MagnifierActivity through its lifecycle with a shadowed camera. It checks what each
 * control does to the camera, the views and the saved settings. start builds the activity and
 * fakes the device's camera abilities and surface. restart destroys the activity and starts a new
 * one, so any value still seen after a restart must have been saved and read back. click and the
 * dialog helpers idle the main looper after each action, so posted work has run before the
 * assertions. cameraView is a static field, so it always refers to the view of the latest started
 * activity.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.obdeto.magnifierqr.zoomer.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagnifierActivityTest {
    /**
     * Kept so that restart and the options test can move the same activity through later lifecycle
     * steps.
     */
    ActivityController<MagnifierActivity> controller;

    /**
     * Starts the activity from its launcher intent. The host's parts come from here: the camera
     * zooms up to 30, has a 1280x720 preview size beside 320x240 and 640x480 (and a torch when
     * asked), and the surface callbacks arrive for a 720x960 surface.
     */
    MagnifierActivity start(boolean torch) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only create runs here, so the camera parameters can be changed before the remaining
        // lifecycle steps.
        controller = Robolectric.buildActivity(MagnifierActivity.class, launch).create();
        Camera camera = controller.get().camera;
        Camera.Parameters params = camera.getParameters();
        // zoom-supported and max-zoom are the raw parameter keys behind isZoomSupported and
        // getMaxZoom.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        // Adds a 16:9 size to the shadow's default sizes, so the size choice has ratios to pick
        // between.
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        if (torch)
            shadowOf(params).setSupportedFlashModes("off", "torch");
        camera.setParameters(params);
        // The host never creates a surface, so the surface callbacks are delivered by hand once
        // the window is visible.
        controller.start().postCreate(null).resume().visible();
        CameraView view = MagnifierActivity.cameraView;
        view.surfaceCreated(view.getHolder());
        // A 720x960 portrait surface; the preview sizes checked in the rotate test follow from
        // this ratio.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 720, 960);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void startShowsControlsAndDefaultZoom() {
        MagnifierActivity activity = start(false);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        for (int id : new int[] {R.id.rotate_2, R.id.shot_2, R.id.freeze_2, R.id.filter_2, R.id.option_2, R.id.zoom_slider})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(30, activity.zoomSlider.getMax());
        // With no saved settings, the slider starts at 24 of 30 and shows 3.4x.
        assertEquals(24, activity.zoomSlider.getProgress());
        assertEquals("3.4x", activity.zoomText.getText().toString());
        assertEquals(24, activity.camera.getParameters().getZoom());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    MagnifierActivity restart(boolean torch) {
        // Tearing down fully makes the next start read back what the previous activity saved.
        controller.pause().stop().destroy();
        return start(torch);
    }

    static void click(MagnifierActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets handlers posted by the click run before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String previewSize(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    @Test
    public void zoomDragSetsCameraAndLabelAndIsRestored() {
        MagnifierActivity activity = start(false);
        // Calls the listener directly with fromUser set to true, as a finger drag would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(activity.zoomSlider).getOnSeekBarChangeListener();
        // Progress 0 shows 1.0x and progress 10 shows 2.0x; the camera zoom equals the progress.
        drag.onProgressChanged(activity.zoomSlider, 0, true);
        assertEquals("1.0x", activity.zoomText.getText().toString());
        drag.onProgressChanged(activity.zoomSlider, 10, true);
        assertEquals("2.0x", activity.zoomText.getText().toString());
        assertEquals(10, activity.camera.getParameters().getZoom());

        // The new activity shows zoom 10 again, so the value was saved and read back.
        activity = restart(false);
        assertEquals(10, activity.zoomSlider.getProgress());
        assertEquals("2.0x", activity.zoomText.getText().toString());
        assertEquals(10, activity.camera.getParameters().getZoom());
    }

    @Test
    public void rotateTurnsByQuarterAndChoosesPreviewSizeForTheTurnedRatio() {
        MagnifierActivity activity = start(false);
        // The default rotation is 90, a quarter turn, so the 720x960 surface counts as 960x720
        // (4:3) and 640x480 fits.
        assertEquals("640x480", previewSize(activity.camera));
        // Each click adds 90 degrees and wraps from 270 to 0. At 180 and 0 the surface ratio is
        // 3:4, which no size has, so the size with the closest height wins: 1280x720. At 270 and
        // 90 the ratio is 4:3 again.
        int[] turns = {180, 270, 0, 90};
        String[] sizes = {"1280x720", "640x480", "1280x720", "640x480"};
        for (int i = 0; i < turns.length; i++) {
            click(activity, R.id.rotate_2);
            assertEquals(turns[i], MagnifierActivity.cameraView.viewRotate);
            assertEquals(turns[i], shadowOf(activity.camera).getDisplayOrientation());
            assertEquals(sizes[i], previewSize(activity.camera));
        }
        // One more click leaves the rotation at 180, which the restart must bring back.
        click(activity, R.id.rotate_2);
        activity = restart(false);
        assertEquals(180, MagnifierActivity.cameraView.viewRotate);
        assertEquals(180, shadowOf(activity.camera).getDisplayOrientation());
    }

    /**
     * Encodes a blank bitmap so the picture callback gets real JPEG bytes of a known size.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** As on a device, takePicture throws while the preview is stopped. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        /**
         * While the preview runs, the call does nothing, so no picture callback fires on its own;
         * the test calls the callback itself.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            if (!isPreviewing())
                throw new RuntimeException("takePicture failed");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void shotSavesTurnedPictureOrRawBytesOrSaysItFailed() throws Exception {
        MagnifierActivity activity = start(false);
        // With the preview stopped, the first shot throws; the activity must catch it, clear
        // capturing and restart the preview.
        activity.camera.stopPreview();
        click(activity, R.id.shot_2);
        assertFalse(activity.capturing);
        assertTrue(shadowOf(activity.camera).isPreviewing());
        // With the preview running, takePicture succeeds and capturing stays set until the
        // callback arrives.
        click(activity, R.id.shot_2);
        assertTrue(activity.capturing);
        // The device hands the picture callback its JPEG bytes.
        activity.pictureCallback.onPictureTaken(jpeg(640, 480), activity.camera);
        assertFalse(activity.capturing);
        File folder = new File(activity.getExternalFilesDir(null), "Magnifier");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is picture_, a four-digit year and six more groups of one to three digits.
        assertTrue(saved[0].getName().matches("picture_\\d{4}(_\\d{1,3}){6}\\.jpg"));
        assertEquals(activity.getString(R.string.picture_saved) + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The 640x480 JPEG is saved as 480x640, because the picture is turned by the default
        // 90-degree rotation.
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());

        saved[0].delete();
        // Bytes that do not decode as an image are written out unchanged.
        byte[] raw = {1, 2, 3, 4};
        activity.pictureCallback.onPictureTaken(raw, activity.camera);
        assertArrayEquals(raw, Files.readAllBytes(folder.listFiles()[0].toPath()));

        for (File file : folder.listFiles())
            file.delete();
        // Replacing the folder with a plain file makes the next save fail, and that must show the
        // failure toast.
        folder.delete();
        assertTrue(folder.createNewFile());
        activity.pictureCallback.onPictureTaken(raw, activity.camera);
        assertEquals(activity.getString(R.string.picture_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flashCyclesTorchAndIsRestored() {
        MagnifierActivity activity = start(true);
        // The flash button shows only when the camera lists a torch mode.
        assertEquals(View.VISIBLE, activity.flashButton.getVisibility());
        click(activity, R.id.flash_2);
        // With torch available, one click goes from off to torch and the next goes back to off.
        assertEquals("torch", activity.camera.getParameters().getFlashMode());
        activity = restart(true);
        assertEquals("torch", activity.camera.getParameters().getFlashMode());
        click(activity, R.id.flash_2);
        assertEquals("off", activity.camera.getParameters().getFlashMode());
    }

    @Test
    public void flashWithoutTorchCyclesOnAndOffAndIsHidden() {
        MagnifierActivity activity = start(false);
        // Without torch the button is hidden, yet performClick still reaches its listener, which
        // toggles between on and off.
        assertEquals(View.GONE, activity.flashButton.getVisibility());
        click(activity, R.id.flash_2);
        assertEquals("on", activity.camera.getParameters().getFlashMode());
        click(activity, R.id.flash_2);
        assertEquals("off", activity.camera.getParameters().getFlashMode());
    }

    @Test
    public void filterCyclesColourEffectAndIsRestored() {
        MagnifierActivity activity = start(false);
        // Each click moves to the next effect in the order negative, mono, none, and then round
        // again.
        for (String effect : new String[] {"negative", "mono", "none", "negative"}) {
            click(activity, R.id.filter_2);
            assertEquals(effect, activity.camera.getParameters().getColorEffect());
        }
        activity = restart(false);
        // The restored effect carries on the cycle from where it stopped.
        assertEquals("negative", activity.camera.getParameters().getColorEffect());
        click(activity, R.id.filter_2);
        assertEquals("mono", activity.camera.getParameters().getColorEffect());
    }

    @Test
    public void freezeKeepsNextFrameAsStillThatShotSavesAndFreezeResumes() {
        MagnifierActivity activity = start(true);
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        click(activity, R.id.freeze_2);
        // The interstitial was shown and dismissed, and the next one is loaded.
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        // While frozen, rotate, filter and flash are GONE, but the slider and options button are
        // INVISIBLE, so the layout keeps their space.
        for (int id : new int[] {R.id.rotate_2, R.id.filter_2, R.id.flash_2})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        for (int id : new int[] {R.id.zoom_slider, R.id.option_2})
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());

        // An NV21 frame for 640x480: 307200 luma bytes followed by 153600 interleaved chroma
        // bytes, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++)
            nv21[i] = (byte) (i % 640 / 3);
        // 128 is the neutral chroma value, so the frame is grey.
        java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        // The first preview frame after freezing becomes the still, and the preview then stops.
        shadowOf(activity.camera).invokePreviewCallback(nv21);
        assertFalse(shadowOf(activity.camera).isPreviewing());
        assertEquals(View.VISIBLE, activity.freezeView.getVisibility());
        // The still is turned by the 90-degree rotation, like a shot.
        assertEquals(480, activity.frozenBitmap.getWidth());
        assertEquals(640, activity.frozenBitmap.getHeight());

        // A shot while frozen saves the still instead of taking a picture.
        click(activity, R.id.shot_2);
        File[] saved = new File(activity.getExternalFilesDir(null), "Magnifier").listFiles();
        assertEquals(activity.getString(R.string.picture_saved) + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(640, BitmapFactory.decodeFile(saved[0].getPath()).getHeight());

        // Pressing freeze again drops the still, hides its view, restarts the preview and shows
        // all the controls.
        click(activity, R.id.freeze_2);
        assertNull(activity.frozenBitmap);
        assertEquals(View.GONE, activity.freezeView.getVisibility());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        for (int id : new int[] {R.id.rotate_2, R.id.filter_2, R.id.flash_2, R.id.zoom_slider, R.id.option_2})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void optionsScreenOpensGalleryAndPolicyAndItsSettingsApply() {
        MagnifierActivity activity = start(false);
        click(activity, R.id.option_2);
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferenceActivi.class.getName(), options.getComponent().getClassName());
        Camera used = activity.camera;
        // Stopping the magnifier releases its camera, as leaving for the options screen would.
        controller.pause().stop();
        assertTrue(shadowOf(used).isReleased());
        // The options screen runs in its own controller while the magnifier stays stopped.
        PreferenceActivi screen = Robolectric.buildActivity(PreferenceActivi.class, options).setup().get();
        Preference gallery = screen.findPreference("key_open_gallery");
        gallery.getOnPreferenceClickListener().onPreferenceClick(gallery);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        // The gallery entry opens a viewer for any image type.
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        Preference policy = screen.findPreference("key_view_privacy_policy");
        // The policy entry opens a web page.
        policy.getOnPreferenceClickListener().onPreferenceClick(policy);
        assertEquals("https://policy.example/privacy-policy.html", shadowOf(screen).getNextStartedActivity().getDataString());
        ((CheckBoxPreference) screen.findPreference("option_keep_screen_on")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("option_show_rotate_button")).setChecked(false);

        // The checkboxes persist their values, which the restarted activity reads on resume. The
        // camera is reopened, a wake lock is taken for keep-screen-on, and the rotate button is
        // hidden.
        controller.restart().resume();
        assertFalse(shadowOf(activity.camera).isReleased());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(View.GONE, activity.rotateButton.getVisibility());
        controller.pause();
        // Pausing drops the wake lock again.
        assertFalse(lock.isHeld());
    }

    static AlertDialog pressBack(MagnifierActivity activity) {
        // Calls onBackPressed directly and returns the newest alert dialog, or null if none was
        // shown.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAsksUntilTheExitDialogIsAnsweredThenReleasesAndFinishes() {
        MagnifierActivity activity = start(false);
        // Neutral closes the app without recording an answer, so exitDialogAnswered stays 0 and
        // the dialog appears again next time.
        answer(pressBack(activity), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.state.exitDialogAnswered);

        activity = restart(false);
        AlertDialog dialog = pressBack(activity);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Negative also finishes, but records the answer as 1.
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.state.exitDialogAnswered);

        activity = restart(false);
        // Once the dialog has been answered, back finishes at once with no dialog, and the camera
        // is released and cleared.
        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertNull(activity.camera);
    }

    @Test
    public void backUnfreezesThenOkOpensTheStoreAndFinishes() {
        MagnifierActivity activity = start(false);
        click(activity, R.id.freeze_2);
        // Back while frozen only unfreezes: the preview resumes and no dialog appears.
        pressBack(activity);
        assertTrue(activity.previewing);
        assertNull(ShadowAlertDialog.getLatestDialog());
        // The second back shows the dialog; positive opens the app's store page, finishes the
        // activity and records the answer.
        answer(pressBack(activity), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.zoomapp", store.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.state.exitDialogAnswered);
    }
}
