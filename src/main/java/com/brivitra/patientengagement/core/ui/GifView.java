package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A view that can play gifs. The movies that are played are loaded lazily in the background. Gif paths are represented by resource ids.
 */

public class GifView extends View{

    public static final int REPEAT_LOOP = -1;
    private Movie _gifMovieBeingPlayed;
    private long _startTime;
    private Map<Integer, Movie> loadedGifMovies;
    /**
     * In-flight decodes keyed by resource id; a present key blocks a second load of the same id.
     */
    private Map<Integer, GifLoadingTask> loadingGifMovies;
    private int _repeatCount;
    private int _gifToPlayResourceId;
    public boolean alignBottom = false;

    public GifView(Context context) {
        super(context);
        loadedGifMovies = new HashMap<>();
        loadingGifMovies = new HashMap<>();
        setup();
    }
    public GifView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadedGifMovies = new HashMap<>();
        loadingGifMovies = new HashMap<>();
        setup();
    }
    public GifView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadedGifMovies = new HashMap<>();
        loadingGifMovies = new HashMap<>();
        setup();
    }

    private void setup(){
        // Movie drawing relies on software rendering, so this view opts out of hardware
        // acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Preload a set of gifs
     * @param gifsToPreload the array of resource ids to preload
     */
    public void preloadGifResources(int[] gifsToPreload){
        for (int gifResourceId:gifsToPreload) {
            loadGifResource(gifResourceId);
        }
    }

    /**
     * Play a gif resource. Will load it first if necessary.
     * @param resourceId The id
     * @param repeatCount The number of times to play it. For looping, use GifView.REPEAT_LOOP
     */
    public void playGifResource(int resourceId, int repeatCount){
        // Stored before loading so that a decode finishing later starts playback only if its id is
        // still the latest one requested.
        _gifToPlayResourceId = resourceId;
        _repeatCount = repeatCount;

        // While a load is pending this call only records the request, and onPostExecute starts
        // playback. A stored null from a failed decode means nothing plays and no reload is tried.
        if(!loadedGifMovies.containsKey(resourceId)){
            loadGifResource(resourceId);
        }
        else{
            Movie gif = loadedGifMovies.get(resourceId);
            if (gif != null) {
                startPlayingMovie(loadedGifMovies.get(resourceId));
            }
        }
    }

    /**
     * Get the id of the gif resource being played.
     * @return The id of the gif resource being played.
     */
    public int getGifToPlayResourceId(){
        return _gifToPlayResourceId;
    }

    private void loadGifResource(int resourceId){
        if(resourceId == 0){
            return;
        }
        if(loadingGifMovies.containsKey(resourceId)){
            return;
        }
        InputStream gifInputStream = getResources().openRawResource(resourceId);
        GifLoadingTask gifLoadingTask = new GifLoadingTask(this, resourceId);
        loadingGifMovies.put(resourceId, gifLoadingTask);
        // Uses the thread pool so several preloads decode in parallel instead of queuing one after
        // another.
        gifLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gifInputStream);
    }

    private static class GifLoadingTask extends AsyncTask<InputStream, Void, Movie> {
        /**
         * Weak reference so a pending decode does not keep a discarded view alive.
         */
        private WeakReference<GifView> _gifViewReference;
        private int _loadingGifResourceId;

        GifLoadingTask(GifView gifView, int loadingGifResourceId){
            _gifViewReference = new WeakReference<>(gifView);
            _loadingGifResourceId = loadingGifResourceId;
        }

        @Override
        protected Movie doInBackground(InputStream... inputStreams) {
            Movie movie = Movie.decodeStream(inputStreams[0]);
            inputStreams[0] = null;
            return movie;
        }

        @Override
        protected void onPostExecute(Movie result) {
            super.onPostExecute(result);
            GifView view = _gifViewReference.get();
            if (view != null) {
                // The result is stored even when it is null, so later play calls find the key and
                // do not reload.
                view.loadedGifMovies.put(_loadingGifResourceId, result);
                view.loadingGifMovies.remove(_loadingGifResourceId);
                if(view.getGifToPlayResourceId() == _loadingGifResourceId){
                    view.startPlayingMovie(result);
                }
            }
        }
    }

    private void startPlayingMovie(Movie movie){
        _gifMovieBeingPlayed = movie;
        _startTime = SystemClock.uptimeMillis();
        //we ask for a re-draw
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(_gifMovieBeingPlayed != null){
            // Fits the whole movie inside the canvas. Example: a 300x200 canvas with a 100x100
            // movie gives scaleX 3 and scaleY 2, so the scale is 2.
            float scaleY = (float) canvas.getHeight() / (float) _gifMovieBeingPlayed.height();
            float scaleX = (float) canvas.getWidth() / (float) _gifMovieBeingPlayed.width();

            float scale = Math.min(scaleX, scaleY);
            float shiftx = (canvas.getWidth() - _gifMovieBeingPlayed.width() * scale) / 2.0F;
            if (shiftx < 0) shiftx = 0;
            float shifty = 0;
            if (alignBottom)
                shifty = (canvas.getHeight() - _gifMovieBeingPlayed.height() * scale);
            if (shifty < 0) shifty = 0;
            canvas.save();
            canvas.scale(scale, scale);

            int relTime = getCurrentGifTime();
            _gifMovieBeingPlayed.setTime(relTime);
            _gifMovieBeingPlayed.draw(canvas, shiftx / scale, shifty / scale);

            canvas.restore();
            // Redraws every frame while a movie is set, including after it has stopped on its
            // final frame.
            invalidate();
        }
    }

    /**
     * Returns the playback position in ms. A repeatCount of 2 plays three times in total: the
     * count drops at the end of the first and second passes, then the third pass holds on the last
     * frame.
     */
    private int getCurrentGifTime() {
        //We update the gif that is being drawn on the canvas
        //Then we determine how far into the gif, we need to go in terms of time
        long relTime = SystemClock.uptimeMillis() - _startTime;
        if (relTime >= _gifMovieBeingPlayed.duration()) {
            //If we're looping, subtract the length and continue
            if (_repeatCount > 0 || _repeatCount == REPEAT_LOOP) {
                if (_repeatCount != REPEAT_LOOP) {
                    _repeatCount--;
                }
                relTime -= _gifMovieBeingPlayed.duration();
                _startTime = SystemClock.uptimeMillis();
            } else {
                //Stay on final frame
                relTime = _gifMovieBeingPlayed.duration();
            }
        }
        return (int)relTime;
    }

    /**
     * Releases image resources held by this view
     */
    public void release() {
        if (loadingGifMovies != null) {
            for (Integer key : loadingGifMovies.keySet()) {
                GifLoadingTask task = loadingGifMovies.get(key);
                if (task != null) {
                    task.cancel(true);
                }
                // Replacing the value of an existing key does not change the map's structure, so
                // iterating keySet at the same time does not throw.
                loadingGifMovies.put(key, null);
            }
            loadingGifMovies = null;
        }
        _gifMovieBeingPlayed = null;
        loadedGifMovies = null;
    }

}
