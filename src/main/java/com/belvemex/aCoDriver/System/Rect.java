package com.belvemex.aCoDriver.System;

/**
 * A rectangle given by its top left corner, width and height.
 */
public class Rect {
    /**
     * Mutable fields. The right edge is x + width and the bottom is y + height.
     */
    public int x, y, width, height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
