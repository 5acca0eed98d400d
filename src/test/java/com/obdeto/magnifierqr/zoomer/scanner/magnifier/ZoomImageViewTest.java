/*
 * Drives ZoomImageView with synthetic multi-touch events and reads its image matrix. It checks
 * that pinching caps the scale and that panning keeps the scaled image covering the view.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {
    /**
     * All events share one down time; each event moves the time on by 20 ms, so the gestures have
     * rising timestamps.
     */
    long downTime = SystemClock.uptimeMillis();
    long time = downTime;

    /**
     * Builds an event with one pointer for each x,y pair, with pointer ids counting up from 0.
     */
    MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 20;
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags, all zero except the precisions.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static float[] values(ZoomImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void pinchStopsAtEightTimesAndDragStaysWithinTheImage() {
        ZoomImageView view = new ZoomImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 150));
        // The second finger goes down 100 px to the right; its pointer index is packed into the
        // action's upper bits.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 250, 150));
        // The fingers end 3300 px apart, 33 times the starting distance, yet the scale stops at 8.
        for (int spread = 100; spread <= 1600; spread += 100)
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 150 - spread, 150, 250 + spread, 150));
        // Lifts the second finger, then the first, to end the pinch.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -1450, 150, 1850, 150));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, -1450, 150));
        assertEquals(8f, view.scale, 0f);
        assertEquals(8f, values(view)[Matrix.MSCALE_X], 1e-4f);

        // The image is 3200x2400 on a 400x300 view: the translation stays in [-2800, 0] x [-2100, 0].
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 150));
        // From a down at (200,150), a move of +5000 on each axis would push the image right and
        // down, so it is clamped to 0.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 5200, 5150));
        assertEquals(0f, values(view)[Matrix.MTRANS_X], 1e-3f);
        assertEquals(0f, values(view)[Matrix.MTRANS_Y], 1e-3f);
        // A total move of -10000 each way clamps to the far edge: 400 - 3200 = -2800 and 300 -
        // 2400 = -2100.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, -9800, -9850));
        assertEquals(-2800f, values(view)[Matrix.MTRANS_X], 1e-3f);
        assertEquals(-2100f, values(view)[Matrix.MTRANS_Y], 1e-3f);
    }
}
