/*
 * Gives each SurfaceView, under Robolectric, a holder whose getSurface returns a real Surface
 * backed by a SurfaceTexture, so the camera preview can be attached to it. getHolder and
 * getFakeSurfaceHolder return the same instance, so a surfaceChanged sent through the fake holder
 * reaches the callbacks the app added through getHolder.
 */
package com.belvemex.aCoDriver;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part under Robolectric: a preview surface that exists, so the camera can show on it.
 */
@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Created once per holder, so every getSurface call returns the same Surface.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public ShadowSurfaceView.FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
