/*
 * A Robolectric shadow that gives SurfaceView a bitmap surface, created at the first pre-draw, and
 * keeps a copy of each posted frame for getShownFrame.
 */
package com.torvolio.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for a device's display, not the real one: a Robolectric shadow of SurfaceView whose
 * surface is a bitmap of the view's size. Posting a frame copies it to what the screen shows.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private static final long REFRESH_MS = 16;

    @RealObject
    private SurfaceView surfaceView;
    private final DisplayHolder holder = new DisplayHolder();

    // The surface is made at the first pre-draw after the view is attached, as on a device.
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        ViewTreeObserver observer = surfaceView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                holder.create(surfaceView.getWidth(), surfaceView.getHeight());
                return true;
            }
        });
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public Bitmap getShownFrame() {
        return holder.shown;
    }

    private static class DisplayHolder extends FakeSurfaceHolder {
        private volatile Bitmap surface;
        private volatile Bitmap shown;

        void create(int width, int height) {
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
            }
            for (Callback callback : getCallbacks()) {
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            try {
                Thread.sleep(REFRESH_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (surface == null) {
                return null;
            }
            Canvas canvas = new Canvas(surface);
            if (dirty != null) {
                canvas.clipRect(dirty);
            }
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Unlike a device surface, the passed canvas is ignored and the whole bitmap is copied
            // as the shown frame.
            shown = surface.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
