/*
 * Draws the game on a SurfaceView and runs its logic on a separate thread. The surface callbacks
 * set a volatile ready flag that render checks. render is synchronized, so the UI thread and the
 * game thread can both call it and only one frame is locked and posted at a time. The thread is
 * made on the first surfaceCreated and runs the subclass's update until it returns; a later
 * surface reuses it. Size changes and touch releases are handed to the subclass's abstract hooks.
 */
package com.garlevan.callbreak.game;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface the game is drawn on. The first time the surface is created it starts the game
 * thread, which runs update once. render draws one frame while the surface is there.
 */
public abstract class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null until the first surfaceCreated; this class never resets it, so a recreated surface
     * keeps the same game thread.
     */
    public Thread thread;

    /** 0 running, 1 exiting, 2 paused. */
    private volatile int waitingOnStop = 0;
    /**
     * Volatile because the surface callbacks change it on the UI thread while the game thread
     * reads it in render.
     */
    private volatile boolean surfaceReady = false;
    private int screenW;
    private int screenH;

    public GameSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public GameSurfaceView(Context context, AttributeSet attributes) {
        super(context, attributes);
        getHolder().addCallback(this);
    }

    public abstract void drawFrame(Canvas canvas);

    public abstract boolean onRelease(int x, int y);

    public abstract void onSizeChanged(int w, int h);

    public abstract void update();

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Only the first creation starts the thread; a surface rebuilt after surfaceDestroyed just
        // lets drawing resume.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
            thread.start();
        }
        render();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        render();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    public synchronized void render() {
        // With no surface there is nothing to lock, so frames asked for then are dropped, not
        // queued.
        if (!surfaceReady) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas can return null while the surface is not usable; then nothing is drawn.
        if (canvas != null) {
            try {
                drawFrame(canvas);
            } finally {
                // Posting in finally keeps the canvas from staying locked when drawFrame throws.
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenW = w;
        screenH = h;
        // The size is stored first, so getScreenW and getScreenH already return the new size
        // inside the subclass hook.
        onSizeChanged(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onRelease((int) event.getX(), (int) event.getY());
        }
        // Returning true for every event, the down included, keeps the release coming to this
        // view.
        return true;
    }

    public int getWaitingOnStop() {
        return waitingOnStop;
    }

    public void setWaitingOnStop(int waitingOnStop) {
        this.waitingOnStop = waitingOnStop;
    }

    public int getScreenW() {
        return screenW;
    }

    public int getScreenH() {
        return screenH;
    }

    public boolean showsPlayerNames() {
        return false;
    }

    /** Marks the surface gone, so the game thread stops drawing. */
    public void release() {
        surfaceReady = false;
    }

    /** Redraws, so the cards that can't be played show lowered. */
    public void requestCardPlay() {
        render();
    }
}
