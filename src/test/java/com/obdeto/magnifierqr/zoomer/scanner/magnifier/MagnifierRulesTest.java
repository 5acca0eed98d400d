/*
 * Checks the magnifier's smaller rules without a running activity. It covers how GameOption reads
 * and writes its saved ints, how DecimalFormatter shows tenths, how CameraView picks a preview
 * size, and how picture names and paths are built.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagnifierRulesTest {
    /**
     * Writes each value as a 4-byte big-endian int, the format that DataInputStream.readInt reads
     * back.
     */
    static DataInputStream ints(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values)
            out.writeInt(value);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void gameOptionReadsSavedOrderAndKeepsOldValuesPastAShortFile() throws Exception {
        GameOption option = new GameOption();
        // The saved order is a leading int, then destroyCount, exitDialogAnswered, rotation,
        // torch, colorEffect and zoom.
        option.load(ints(1, 7, 1, 270, 1, 2, 12));
        assertEquals(7, option.destroyCount);
        assertEquals(1, option.exitDialogAnswered);
        assertEquals(270, option.rotation);
        assertEquals(1, option.torch);
        assertEquals(2, option.colorEffect);
        assertEquals(12, option.zoom);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // A save followed by a load gives back the same rotation and zoom.
        option.save(new DataOutputStream(saved));
        GameOption copy = new GameOption();
        copy.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(270, copy.rotation);
        assertEquals(12, copy.zoom);

        GameOption shortRead = new GameOption();
        // The stream holds only three ints. load stops at its end without throwing, and the fields
        // it never reached keep their defaults, rotation 90 and zoom 24.
        shortRead.load(ints(1, 3, 1));
        assertEquals(3, shortRead.destroyCount);
        assertEquals(1, shortRead.exitDialogAnswered);
        assertEquals(90, shortRead.rotation);
        assertEquals(24, shortRead.zoom);
    }

    @Test
    public void decimalFormatterPutsThePointBeforeTheLastDigit() {
        // The argument counts tenths: 352 is 35.2, and values under 10 get a leading 0.
        assertEquals("35.2", DecimalFormatter.format(352));
        assertEquals("3.4", DecimalFormatter.format(34));
        assertEquals("1.0", DecimalFormatter.format(10));
        assertEquals("0.5", DecimalFormatter.format(5));
        assertEquals("0.0", DecimalFormatter.format(0));
    }

    static String choose(CameraView view, int rotation, int width, int height) {
        // viewRotate is set directly before asking for a size, because the choice depends on it.
        view.viewRotate = rotation;
        view.updatePreviewSize(width, height);
        // Reads the size that updatePreviewSize stored into the camera parameters.
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    @Test
    public void previewSizeMatchesTheTurnedRatioElseTheClosestHeight() {
        // A shadow camera that offers 320x240 and 640x480, plus the 1280x720 added below.
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        camera.setParameters(params);
        CameraView view = new CameraView(RuntimeEnvironment.getApplication(), null);
        view.setCamera(camera);
        // Quarter turn: ratio h/w = 4:3 picks 640x480 over 1280x720, whose height is closer.
        assertEquals("640x480", choose(view, 90, 720, 960));
        // No turn: ratio w/h.
        assertEquals("640x480", choose(view, 0, 960, 720));
        // No size of ratio 3:4: the closest height.
        assertEquals("1280x720", choose(view, 0, 720, 960));
    }

    @Test
    public void pictureNameAndPath() {
        Calendar now = Calendar.getInstance();
        String name = MagnifierActivity.buildPictureName();
        // The month is 1-based and not zero-padded.
        assertTrue(name, name.startsWith("picture_" + now.get(Calendar.YEAR) + "_" + (now.get(Calendar.MONTH) + 1) + "_"));
        // The path is the root, then a Magnifier folder, then the name with .jpg added.
        assertEquals("/r/Magnifier/picture_1.jpg", MagnifierActivity.buildFilePath("/r", "picture_1"));
    }
}
