package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.obdeto.magnifierqr.zoomer.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagnifierActivityTest {
    ActivityController<MagnifierActivity> controller;

    /**
     * Starts the activity from its launcher intent. The host's parts come from here: the camera
     * zooms up to 30 (and has a torch when asked), and the surface callbacks arrive.
     */
    MagnifierActivity start(boolean torch) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MagnifierActivity.class, launch).create();
        Camera camera = controller.get().camera;
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        if (torch)
            shadowOf(params).setSupportedFlashModes("off", "torch");
        camera.setParameters(params);
        controller.start().postCreate(null).resume().visible();
        CameraView view = MagnifierActivity.cameraView;
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 640);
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
        assertEquals(24, activity.zoomSlider.getProgress());
        assertEquals("3.4x", activity.zoomText.getText().toString());
        assertEquals(24, activity.camera.getParameters().getZoom());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }
}
