/*
 * Shows a live camera preview on this surface and can freeze a single preview frame into a rotated
 * Bitmap for the activity. Surface callbacks drive setup: surfaceCreated sets NV21 format,
 * orientation and the preview display, then surfaceChanged records the size, installs the frame
 * callback, applies zoom, picks a preview size, sets focus and starts the preview. enableCapture
 * raises a flag that the next preview frame consumes: it stops the preview, converts the NV21
 * bytes to a Bitmap through JPEG and hands it to the activity. A static instance field gives the
 * static converter a context for its out-of-memory toast.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.obdeto.magnifierqr.zoomer.scanner.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    Context context;
    Camera camera;
    public SurfaceHolder surfaceHolder;
    /**
     * Display rotation in degrees; rotateDisplay keeps it at 0, 90, 180 or 270, but
     * set_view_rotate stores any value as given.
     */
    int viewRotate;
    /**
     * Requested zoom index, clamped to the camera's range only when applyZoom runs.
     */
    int viewZoom;
    /**
     * Surface size defaults used until surfaceChanged reports the real size.
     */
    int surfaceHeight = 480;
    /**
     * One-shot flag: set by enableCapture, cleared by the first preview frame that sees it.
     */
    boolean captureRequested = false;
    Camera.PreviewCallback previewCallback = new PreviewFrameCallback();
    MagnifierActivity mainActivity;
    int surfaceWidth = 800;
    List<Camera.Size> previewSizes;


    // Retries with a doubled sample size (up to 8) when decoding runs out of memory.
    @SuppressLint("WrongConstant")
    private static Bitmap yuvToBitmap(YuvImage nv21, float rotation) {
        Bitmap bmp = null;
        int sampleSize = 1;
        boolean complete = false;
        int attempt = 1;
        while (!complete) {
            try {
                Rect rect = new Rect();
                rect.bottom = nv21.getHeight();
                rect.top = 0;
                rect.left = 0;
                rect.right = nv21.getWidth();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Always compresses the full frame at quality 100; the sample size only shrinks
                // the decode.
                nv21.compressToJpeg(rect, 100, out);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;

                Matrix mat = new Matrix();
                mat.postRotate(rotation);
                byte[] jpegBytes = out.toByteArray();
                Bitmap decoded = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, opts);
                // Rotation is applied with filtering; a null decode throws here and counts as a
                // silent failed attempt.
                bmp = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), mat, true);
                complete = true;
            } catch (Exception e) {
            } catch (OutOfMemoryError o) {
                // Needs a CameraView to have been constructed, since the context comes from the
                // static instance.
                Toast.makeText(instance.context,
                        instance.context.getString(R.string.reduce_bitmap_for_out_of_memory) + " - " + attempt,
                        Toast.LENGTH_SHORT).show();
            }
            // The size doubles before the success check, so attempts run at 1, 2, 4 and 8, and
            // attempt is the number shown in the toast.
            sampleSize = sampleSize * 2;
            if (complete) break;
            attempt++;
            if (sampleSize > 8) break;
        }
        // Null if all four attempts fail.
        return bmp;
    }

    static CameraView instance;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.viewRotate = 90;
        this.viewZoom = 24;
        instance = this;
        this.context = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
    }

    private void applyZoom(int zoom) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                int maxZoom = parameters.getMaxZoom();
                // Example: zoom 24 on a camera whose maximum is 10 becomes 10, and the activity's
                // slider shows 10 while viewZoom keeps 24.
                if (zoom > maxZoom) zoom = maxZoom;
                if (zoom < 0) zoom = 0;
                parameters.setZoom(zoom);
                camera.setParameters(parameters);
                // mainActivity must already be set, or this throws.
                mainActivity.setZoomProgress(zoom);
            }
        }
    }


    private void set_auto_focus(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Prefers continuous video focus; otherwise sets auto focus without checking that it is
        // supported.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }


    public void enableCapture() {
        captureRequested = true;
    }

    Bitmap previewToBitmap(byte[] data, Camera camera) {
        Camera.Parameters parameters;
        Bitmap bmp = null;
        try {
            parameters = camera.getParameters();
            // Raw preview bytes carry no size, so the preview size comes from the parameters; any
            // format other than NV21 yields null.
            if (parameters.getPreviewFormat() == ImageFormat.NV21) {
                Camera.Size cSize = parameters.getPreviewSize();
                int width = cSize.width;
                int height = cSize.height;
                YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);
                bmp = yuvToBitmap(image, viewRotate);
            }
        } catch (Exception e) {
        }
        return bmp;
    }

    public void installPreviewCallback() {
        camera.setPreviewCallback(previewCallback);
    }

    void rotateDisplay() {
        if (camera != null) {
            viewRotate = viewRotate + 90;
            // Cycles 90, 180, 270, 0; the preview size is picked again because which surface side
            // matches the preview height changes.
            if (viewRotate == 360) viewRotate = 0;
            camera.setDisplayOrientation(viewRotate);
            updatePreviewSize(surfaceWidth, surfaceHeight);
        }
    }

    void updateAutoFocus() {
        if (camera != null) {
            Camera.Parameters cParams = camera.getParameters();
            set_auto_focus(cParams);
            camera.setParameters(cParams);
        }
    }

    // Picks the supported preview size closest in height to the surface side that lies along the
    // preview's height, whose aspect ratio matches the surface; falls back to the closest height
    // alone.
    void updatePreviewSize(int w, int h) {
        Camera.Parameters cParams;
        try {
            double ratio;
            int side = h;
            if (camera == null) return;
            previewSizes = camera.getParameters().getSupportedPreviewSizes();
            cParams = camera.getParameters();
            if (previewSizes != null) {
                // At 90 or 270 degrees the view is turned, so the surface width is compared with
                // the camera height and the ratio is inverted.
                if ((this.viewRotate / 90) % 2 == 1) {
                    side = w;
                    ratio = (double) h / w;
                } else {
                    ratio = (double) w / h;
                }
                Iterator<Camera.Size> it = previewSizes.iterator();
                Camera.Size best = null;
                // Sentinel: a size whose height differs from side by 10000 or more is never
                // chosen.
                int bestHeightDiff = 10000;
                while (it.hasNext()) {
                    Camera.Size s = it.next();
                    // Example: rotation 0 and surface 800x480 give ratio 1.667 and side 480;
                    // 800x480 matches with difference 0, while 1280x720 (ratio 1.778, off by
                    // 0.111) is rejected.
                    if (Math.abs((double) s.width / s.height - ratio) <= 0.1d &&
                            Math.abs(s.height - side) < bestHeightDiff) {
                        bestHeightDiff = Math.abs(s.height - side);
                        best = s;
                    }
                }

                if (best == null) {
                    bestHeightDiff = 10000;
                    for (Camera.Size s : previewSizes) {
                        if (Math.abs(s.height - side) < bestHeightDiff) {
                            bestHeightDiff = Math.abs(s.height - side);
                            best = s;
                        }
                    }
                }
                if (best != null) {
                    h = best.height;
                    w = best.width;
                }
            }
            // With no size list, the surface size itself is requested.
            cParams.setPreviewSize(w, h);
            camera.setParameters(cParams);
            requestLayout();
        } catch (Exception e) {
        }
    }

    int get_view_rotate() {
        return viewRotate;
    }

    int get_view_zoom() {
        return viewZoom;
    }

    public void setCamera(Camera cam) {
        this.camera = cam;
        // Layout is requested again because the view depends on the new camera.
        requestLayout();
    }

    void set_main_activity(MagnifierActivity main) {
        this.mainActivity = main;
    }

    void set_view_rotate(int viewRotate) {
        this.viewRotate = viewRotate;
    }

    void set_view_zoom_only_value(int viewZoom) {
        // Stores the zoom without applying it; it takes effect at the next surfaceChanged.
        this.viewZoom = viewZoom;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        if (this.camera != null) {
            try {
                // Parameters are set before startPreview; a failure at any step skips starting the
                // preview.
                installPreviewCallback();
                applyZoom(viewZoom);
                updatePreviewSize(surfaceWidth, surfaceHeight);
                updateAutoFocus();
                camera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        if (this.camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // NV21 is forced so that previewToBitmap can convert captured frames.
            parameters.setPreviewFormat(ImageFormat.NV21);
            this.camera.setParameters(parameters);
            this.camera.setDisplayOrientation(this.viewRotate);
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview; the camera is not released here.
        if (camera != null)
            camera.stopPreview();
    }

    class PreviewFrameCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Bitmap bmp;
            if (CameraView.this.camera != null) {
                if (CameraView.this.captureRequested) {
                    // Cleared before converting so only one frame is captured per request.
                    CameraView.this.captureRequested = false;
                    // Stopping the preview freezes the display on this frame.
                    CameraView.this.camera.stopPreview();
                    bmp = previewToBitmap(data, camera);
                    // The bitmap may be null if conversion failed; showFrozenImage receives it as
                    // is.
                    CameraView.this.mainActivity.showFrozenImage(bmp);
                }
                return;
            }
        }
    }
}
