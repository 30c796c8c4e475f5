package com.belvemex.aCoDriver;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's part under Robolectric: remembers the camera that previews, so the host can hand it
 * frames.
 */
@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {
    public static volatile ShadowPreviewCamera previewing;

    @RealObject
    public Camera camera;

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        previewing = cb == null ? null : this;
    }
}
