/*
 * Shows a bitmap through an image matrix that supports pinch zoom, panning and tap-to-click.
 * onMeasure fits the bitmap inside the view, centres it and resets the zoom to 1; the scale
 * listener then multiplies the matrix by each pinch factor, clamped between minZoom and maxZoom,
 * and the touch listener pans it. Both listeners share scale, the matrix and the limits maxScrollX
 * and maxScrollY, which keep the matrix translation between minus the limit and zero so the image
 * edges cannot be dragged inside the view. onMeasure reads the bitmap size recorded by
 * setImageBitmap.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

@SuppressLint({"AppCompatCustomView"})
public class ZoomImageView extends ImageView {

    // Pointer position at the previous handled event; each pan moves the matrix by the distance
    // from it.
    PointF lastTouch;
    ScaleGestureDetector scaleDetector;
    float maxScrollY;
    // 0 when idle, 1 during a one-finger drag, 2 once a pinch or second pointer is seen;
    // one-finger drags pan only above minZoom, while mode 2 pans at any zoom.
    int touchMode;
    float viewHeight;
    float viewWidth;
    // Size of the fitted bitmap at scale 1, that is the view size minus both margins.
    float contentHeight;
    float contentWidth;
    float imageWidth;
    float imageHeight;
    // Zoom relative to the fitted size rather than to bitmap pixels, kept within minZoom..maxZoom
    // by onScale.
    float scale;
    float maxScrollX;
    // Half the empty margin left on each side after fitting, used to centre the bitmap.
    float offsetX;
    float offsetY;
    PointF touchDownPoint;
    // Scratch array for reading the matrix translation.
    float[] matrixValues;
    Matrix matrix;
    float maxZoom;
    float minZoom;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            float scaleFactor = scaleGestureDetector.getScaleFactor();
            // When the product overshoots a limit, the scale is pinned and the factor recomputed
            // to land exactly on the limit: at scale 6 a factor of 1.5 would give 9, so scale
            // becomes 8 and the factor 8/6, about 1.33.
            float oldScale = scale;
            float newScale = oldScale * scaleFactor;
            scale = newScale;
            float limit = maxZoom;
            if (newScale > limit) {
                scale = limit;
                scaleFactor = limit / oldScale;
            } else {
                limit = minZoom;
                if (newScale < limit) {
                    scale = limit;
                    scaleFactor = limit / oldScale;
                }
            }
            float width = viewWidth;
            float currentScale = scale;
            // Works out to scale * contentWidth - viewWidth; e.g. view 1000 with offset 100
            // (content 800) at scale 2 gives 2000 - 1000 - 400 = 600, so the translation may range
            // from -600 to 0.
            maxScrollX = (width * currentScale) - width;
            maxScrollX -= offsetX * 2.0f * currentScale;
            float height = viewHeight;
            maxScrollY = (height * currentScale) - height;
            maxScrollY -= (offsetY * 2.0f) * currentScale;
            if (contentWidth * currentScale <= width || contentHeight * currentScale <= height) {
                // content does not fill the view: zoom around the view centre
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2.0f, viewHeight / 2.0f);
                // Zooming out corrects only the axis that still overflows: when the rounded width
                // is below the view width only Y is clamped, otherwise only X.
                if (scaleFactor < 1.0f) {
                    matrix.getValues(matrixValues);
                    float transX = matrixValues[Matrix.MTRANS_X];
                    float transY = matrixValues[Matrix.MTRANS_Y];
                    if (scaleFactor < 1.0f) {
                        if (Math.round(contentWidth * scale) < viewWidth) {
                            // A translation above 0 is moved to 0 and one below -maxScrollY is
                            // raised to -maxScrollY; e.g. transY -700 with a limit of 600 is
                            // shifted by +100.
                            if (transY < -maxScrollY) {
                                matrix.postTranslate(0.0f, -(maxScrollY + transY));
                            } else if (transY > 0.0f) {
                                matrix.postTranslate(0.0f, -transY);
                            }
                        } else {
                            if (transX < -maxScrollX) {
                                matrix.postTranslate(-(maxScrollX + transX), 0.0f);
                            } else if (transX > 0.0f) {
                                matrix.postTranslate(-transX, 0.0f);
                            }
                        }
                    }
                }
            } else {
                // Content fills the view on both axes, so the zoom follows the pinch focus point;
                // only zooming out is corrected afterwards.
                matrix.postScale(scaleFactor, scaleFactor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
                matrix.getValues(matrixValues);
                float transX = matrixValues[Matrix.MTRANS_X];
                float transY = matrixValues[Matrix.MTRANS_Y];
                if (scaleFactor < 1.0f) {
                    // keep the image edges inside the view after zooming out
                    if (transX < -maxScrollX) {
                        matrix.postTranslate(-(maxScrollX + transX), 0.0f);
                    } else if (transX > 0.0f) {
                        matrix.postTranslate(-transX, 0.0f);
                    }
                    if (transY < -maxScrollY) {
                        matrix.postTranslate(0.0f, -(maxScrollY + transY));
                    } else if (transY > 0.0f) {
                        matrix.postTranslate(0.0f, -transY);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Marks a multi-touch gesture so that the following moves pan even at minimum zoom.
            touchMode = 2;
            return true;
        }
    }

    class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Every event reaches the scale detector first, so onScale has already changed the
            // matrix before the translation below is read.
            scaleDetector.onTouchEvent(motionEvent);
            matrix.getValues(matrixValues);
            float transX = matrixValues[Matrix.MTRANS_X];
            float transY = matrixValues[Matrix.MTRANS_Y];
            PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The gesture start is kept separately from the move reference so a release
                    // can be tested for a tap.
                    lastTouch.set(motionEvent.getX(), motionEvent.getY());
                    touchDownPoint.set(lastTouch);
                    touchMode = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    int dy = (int) Math.abs(point.y - touchDownPoint.y);
                    // A release less than 3 px from the press on both axes counts as a tap; e.g. 2
                    // px right and 1 px down is a click, 3 px either way is not.
                    if (((int) Math.abs(point.x - touchDownPoint.x)) < 3 && dy < 3) {
                        performClick();
                        break;
                    }
                    // a release that is not a tap falls through to the move handling
                case MotionEvent.ACTION_MOVE:
                    // Panning works at any zoom in mode 2, but a one-finger drag pans only when
                    // zoomed above minZoom.
                    if (touchMode == 2 || (touchMode == 1 && scale > minZoom)) {
                        float deltaX = point.x - lastTouch.x;
                        float deltaY = point.y - lastTouch.y;
                        float scaledHeight = Math.round(contentHeight * scale);
                        float scaledWidth = Math.round(contentWidth * scale);
                        // Content narrower than the view scrolls only vertically, content shorter
                        // than it only horizontally, otherwise both axes; each delta is cut so the
                        // translation stays within -maxScroll..0. E.g. transY -50 with deltaY 80
                        // would reach 30, so deltaY becomes 50 and transY lands at 0.
                        if (scaledWidth < viewWidth) {
                            if (transY + deltaY > 0.0f) {
                                deltaY = -transY;
                            } else if (transY + deltaY < (-maxScrollY)) {
                                deltaY = -(maxScrollY + transY);
                            }
                            deltaX = 0.0f;
                        } else if (scaledHeight < viewHeight) {
                            if (transX + deltaX > 0.0f) {
                                deltaX = -transX;
                            } else if (transX + deltaX < (-maxScrollX)) {
                                deltaX = -(maxScrollX + transX);
                            }
                            deltaY = 0.0f;
                        } else {
                            if (transX + deltaX > 0.0f) {
                                deltaX = -transX;
                            } else if (transX + deltaX < (-maxScrollX)) {
                                deltaX = -(maxScrollX + transX);
                            }
                            if (transY + deltaY > 0.0f) {
                                deltaY = -transY;
                            } else if (transY + deltaY < (-maxScrollY)) {
                                deltaY = -(maxScrollY + transY);
                            }
                        }
                        matrix.postTranslate(deltaX, deltaY);
                        // The reference moves only after a pan is applied, so each delta covers
                        // just the last movement.
                        lastTouch.set(point.x, point.y);
                        break;
                    }
                    // not panning: restart tracking as in a second pointer going down
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Re-anchoring here makes the next pan start from the current pointer position
                    // instead of jumping from an older one.
                    lastTouch.set(motionEvent.getX(), motionEvent.getY());
                    touchDownPoint.set(lastTouch);
                    touchMode = 2;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of several pointers stops panning; a later move re-anchors
                    // through the pointer-down case before panning again.
                    touchMode = 0;
                    break;
            }
            // The matrix is applied and the view redrawn after every event, which also shows
            // changes the scale detector made.
            setImageMatrix(matrix);
            invalidate();
            return true;
        }
    }

    public ZoomImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        lastTouch = new PointF();
        matrix = new Matrix();
        // Zoom limits are relative to the fitted size: 1 shows the fitted bitmap, 8 is eight times
        // that.
        maxZoom = 8.0f;
        minZoom = 1.0f;
        touchMode = 0;
        scale = 1.0f;
        touchDownPoint = new PointF();
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix.setTranslate(1.0f, 1.0f);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // MATRIX scale type makes ImageView draw through the image matrix that every handler here
        // edits.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new TouchListener());
    }

    // Each measure pass refits the bitmap and resets scale to 1, discarding any zoom or pan.
    // Example: view 1000x1500 and bitmap 2000x1000 give min(0.5, 1.5) = 0.5, a 1000x500 image,
    // offsetX 0 and offsetY 500.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // fit the bitmap inside the view and centre it
        float min = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        matrix.setScale(min, min);
        setImageMatrix(matrix);
        scale = 1.0f;
        offsetY = viewHeight - (imageHeight * min);
        offsetX = viewWidth - (imageWidth * min);
        offsetY /= 2.0f;
        offsetX /= 2.0f;
        matrix.postTranslate(offsetX, offsetY);
        contentWidth = viewWidth - (offsetX * 2.0f);
        contentHeight = viewHeight - (offsetY * 2.0f);
        // At scale 1 these equal content size minus view size, zero or negative; the 1000x500
        // example gives maxScrollX 0 and maxScrollY -1000.
        maxScrollX = (viewWidth * scale) - viewWidth;
        maxScrollX -= (offsetX * 2.0f);
        maxScrollX *= scale;
        maxScrollY = (viewHeight * scale) - viewHeight;
        maxScrollY -= (offsetY * 2.0f);
        maxScrollY *= scale;
        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    // Only bounds later pinches; a current scale above the new limit stays until the next onScale
    // clamps it.
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }
}
