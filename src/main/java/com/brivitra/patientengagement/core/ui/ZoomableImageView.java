package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 *  A class to Handle the Zoom and Zoom Out of a view...
 */
public class ZoomableImageView extends AppCompatImageView {
    /**
     *  Enum TouchTypes to represent touch events.
     */
    public enum TouchType{
        /**
         * The int values exist only for getEnum. Any value that does not match maps to NONE.
         */
        NONE(0),
        //Drag used when the image is panning. Means touch down
        DRAG(1),
        //Zoom used pinch zoom in or to zoom out. Means two dimensions
        ZOOM(2);

        private int _value;

        TouchType(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }

        public static TouchType getEnum(int value){
            for(TouchType v:values()){
                if(v.getValue()==value){
                    return v;
                }
            }
            return NONE;
        }
    }

    //Scale factor variables
    private static final float MIN_SCALE_DEFAULT = 1f;
    private static final float MAX_SCALE_DEFAULT = 10f;

    //Touch type for handling the touch events with user flags.
    private TouchType _touchType = TouchType.NONE;
    //Matrix will hold the zoomed image array
    private Matrix _matrix;

    //Scale detector is used to get the Scaling factor and update the view
    private ScaleGestureDetector _scaleDetector;

    //the factor is the max and min scale values for the image.
    private float _minScale = MIN_SCALE_DEFAULT;
    private float _maxScale = MAX_SCALE_DEFAULT;
    private float _originalScale = 1f;
    private float _currentScale = 1f;

    //Critic Points will hold the matrix values
    private float[] _criticPoints;

    //To hold the touch events values x and y values. LastTouch gives the recent touched position
    private PointF _lastTouch;

    private float _right, _bottom, _originalBitmapWidth, _originalBitmapHeight;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     *  Initializes the view.
     * @param context Context to keep track of the view.
     */
    private void init(Context context) {
        // Marking the view clickable lets it receive the full touch sequence, not just the first
        // down event.
        super.setClickable(true);

        //Scale detector to get the scale factor
        _scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        _matrix = new Matrix();
        _lastTouch = new PointF();
        //Critic Points array
        _criticPoints = new float[9];
        //Set the image Matrix to the custom matrix
        setImageMatrix(_matrix);
        //Use matrix scaling
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
        super.onMeasure(measureSpecWidth, measureSpecHeight);
        // The image is refitted on every measure. Any re-measure throws away the user's current
        // zoom and pan.
        setScaleAndMatrix();
    }

    private void setScaleAndMatrix() {
        int bitmapWidth = getBitmapWidth();
        int bitmapHeight = getBitmapHeight();
        //Check whether image is loaded
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            // No drawable, or a drawable with no intrinsic size (reported as -1), leaves the
            // matrix untouched.
            return;
        }

        //View width and height
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        //Calculate the scale for the width and height
        float scaleX = width / bitmapWidth;
        float scaleY = height / bitmapHeight;

        // This is the scale that fits the whole image in the view. For a 1080x1920 view and a
        // 2000x1000 bitmap, scaleX is 0.54 and scaleY is 1.92, so the fit scale is 0.54 and the
        // image shows at 1080x540.
        _originalScale = Math.min(scaleX,scaleY);

        // These bounds only ever widen so that they include the fit scale. They are never narrowed
        // again, even after a later refit.
        _minScale = Math.min(_minScale,_originalScale);
        _maxScale = Math.max(_maxScale,_originalScale);

        //Setting the zoom factor to the matrix and updating the zoom values
        _matrix.setScale(_originalScale, _originalScale);
        // _currentScale is relative to the fitted image. A value of 1 means exactly fitted, and 2
        // means twice the fitted size.
        _currentScale = 1f;

        //Original Screen Heights & Width with the current scaling ratio.
        _originalBitmapWidth = _originalScale * bitmapWidth;
        _originalBitmapHeight = _originalScale * bitmapHeight;

        //Getting the Space between the screen and bitmap
        float redundantXSpace = (width - _originalBitmapWidth);
        float redundantYSpace = (height - _originalBitmapHeight);

        //Setting the center of image
        _matrix.postTranslate(redundantXSpace / 2, redundantYSpace / 2);
        setImageMatrix(_matrix);
    }

    public void resetScaleAndMatrix(){
        setScaleAndMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Invoke onTouchEvent of ScaleGestureDetector to get scale events
        _scaleDetector.onTouchEvent(event);

        PointF point = new PointF(event.getX(), event.getY());
        //Checking actions to perform the needed action for the touched view
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //If single finger touches the image. From here we start panning the image
                _lastTouch.set(event.getX(), event.getY());
                _touchType = TouchType.DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                //Move only if current is DRAG(Touch Down)/Panning the image
                if (_touchType == TouchType.DRAG && (_currentScale > _minScale)) {
                    //Calculating the Panned Images Value(Translate)
                    postTranslate(point.x - _lastTouch.x, point.y - _lastTouch.y);
                    // The last touch point is updated after each move, so the next move's delta is
                    // measured from here and not from the first touch.
                    _lastTouch.set(point.x, point.y);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                //If the fingers are from two dimensions.
                _lastTouch.set(event.getX(), event.getY());
                //Zoom is being done now without much configuration. The zoom will be performed over the image from already set positioning
                _touchType = TouchType.ZOOM;
                break;

            // ACTION_UP falls through on purpose, so it shares the reset with ACTION_POINTER_UP.
            case MotionEvent.ACTION_UP:
                //Break the cases and set the None Value of Touchtype Enum
            case MotionEvent.ACTION_POINTER_UP:
                if (_touchType == TouchType.ZOOM){
                    // A zero translation still runs the edge clamping and centering in
                    // postTranslate. This snaps the image back into bounds after a pinch.
                    postTranslate(0,0);
                }
                _touchType = TouchType.NONE;
                break;
        }

        //Update the matrix to the present zoom value.
        setImageMatrix(_matrix);
        // Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
        return true;
    }

    private void postTranslate(float translateX, float translateY){

        // This is the on-screen image size at the current zoom. It is rounded so that small float
        // drift does not flip the overflow checks below.
        float totalXAfterZoom = Math.round(_originalBitmapWidth * _currentScale);
        float totalYAfterZoom = Math.round(_originalBitmapHeight * _currentScale);

        //Get matrix values
        _matrix.getValues(_criticPoints);
        float x = _criticPoints[Matrix.MTRANS_X];
        float y = _criticPoints[Matrix.MTRANS_Y];

        //Panned image exceeds the view width
        if(totalXAfterZoom > getWidth()){
            float nextTranslateX = x + translateX;
            if(nextTranslateX > 0){
                //If the left edge of the image would move past the left edge of the view, panning is restricted
                translateX = -x;
            } else if(nextTranslateX < -_right){
                //If the right edge of the image would move past the right edge of the view, panning is restricted
                translateX = -(x + _right);
            }
        } else{
            //Image fits horizontally, so center it
            translateX = -(x - (getWidth() - totalXAfterZoom)/2);
        }

        // _right and _bottom are only recalculated in onScale. Until a pinch has happened, these
        // clamps use whatever values they last held.
        if(totalYAfterZoom > getHeight()){
            float nextTranslateY = y + translateY;
            if(nextTranslateY > 0){
                //if the image will exceed the top of the view then image top edge will set to the locality of the screen.
                translateY = -y;
            } else if(nextTranslateY < -_bottom){
                //If translate is at the exceding point of the bottom of the view with the image till the end
                translateY = -(y + _bottom);
            }
        } else{
            //Image fits vertically, so center it
            translateY = -(y - (getHeight() - totalYAfterZoom)/2);
        }
        //Update to the set matrix
        _matrix.postTranslate(translateX, translateY);

    }

    //Private class that extends the ScaleGestureDetector.SimpleOnScaleGestureListener
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            _touchType = TouchType.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            //Getting the scaled factor
            float scaleFactor = detector.getScaleFactor();
            //Zoom amount to apply while zooming
            float newScale = _currentScale * scaleFactor;

            //Don't let the object get too small or too large.
            if(newScale < _maxScale && newScale > _minScale){
                _currentScale = newScale;

                //get the view's width and height
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                //handling object almost fit in screen
                _right = (_originalBitmapWidth * _currentScale) - viewWidth;
                _bottom = (_originalBitmapHeight * _currentScale) - viewHeight;

                float totalScaledWidthHeight = _originalBitmapWidth * _currentScale;
                float totalScaledHeightHeight = _originalBitmapHeight * _currentScale;

                //Handling zoom
                float focusX = totalScaledWidthHeight <= viewWidth ? viewWidth / 2.0f : detector.getFocusX();

                float focusY = totalScaledHeightHeight <= viewHeight ? viewHeight / 2.0f : detector.getFocusY();
                //Applying zoom over the matrix
                _matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);

            }
            return true;
        }
    }

    private int getBitmapWidth() {
        int bitmapWidth = 0;
        Drawable drawable = getDrawable();
        //Getting the size of the image
        if (drawable != null) {
            bitmapWidth = drawable.getIntrinsicWidth();
        }
        return bitmapWidth;
    }

    private int getBitmapHeight() {
        int bitmapHeight = 0;
        Drawable drawable = getDrawable();
        //Getting the size of the image
        if (drawable != null) {
            bitmapHeight = drawable.getIntrinsicHeight();
        }
        return bitmapHeight;
    }
}
