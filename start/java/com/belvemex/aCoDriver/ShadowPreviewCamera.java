package com.belvemex.aCoDriver;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's part under Robolectric: remembers the camera that previews, so the host can hand it
 * frames, and can be busy, as a camera that another app holds.
 */
@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {
    public static volatile ShadowPreviewCamera previewing;
    /** How many of the next opens fail. */
    public static volatile int busy;

    @Implementation
    protected static Camera open() {
        // Each open while busy is above 0 fails once and counts down, so a busy of 2 fails the
        // next two opens.
        if (busy > 0) {
            busy--;
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open();
    }

    @RealObject
    public Camera camera;

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        // A null callback clears this, so Start.frame hands no frame to a camera that stopped
        // previewing.
        previewing = cb == null ? null : this;
    }
}
