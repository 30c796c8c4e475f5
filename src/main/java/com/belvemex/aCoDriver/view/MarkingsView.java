package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belvemex.aCoDriver.System.Rect;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.SpeedManager;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SecondarySpeedLimitEventArgs;
import com.belvemex.aCoDriver.data.event.SpeedLimitEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;

import java.util.Arrays;
import java.util.Locale;

/**
 * Draws over the preview: the current speed limit as a round sign (red while overspeeding, with
 * the speed beside it and the distance to the sign under it), the secondary limit with its
 * constraints, the two sign detection areas, the detected boxes and the car ahead with its
 * distance. Its content description is the text it shows. Events arrive on the event dispatcher
 * thread: they only keep their data here, the drawing happens on the UI thread.
 */
public class MarkingsView extends View implements IService, IEventHandler {
    /**
     * Opaque orange; it replaces the red ring while the shown limit is a hazard.
     */
    private static final int HAZARD_RING_COLOR = 0xFFFF8800;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint();

    /**
     * These fields are written on the event thread and read on the UI thread. Readers copy each
     * one to a local once, so a draw works on one consistent reference.
     */
    private volatile SpeedLimitEventArgs speedLimit;
    private volatile boolean hazard;
    private volatile SecondarySpeedLimitEventArgs secondaryLimit;
    /** Preview width and height, the size the areas and boxes are given in. */
    private volatile int[] previewSize;
    private volatile Rect[] detectionAreas;
    /** x, y, width, height of each detected box. */
    private volatile float[] boxes;
    private volatile android.graphics.Rect car;
    private volatile int carDistance;

    public MarkingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
    }

    @Override
    public void start() {
        DataExchanger.eventSink.registerEventHandler(this);
    }

    @Override
    public void stop() {
        DataExchanger.eventSink.unRegisterEventHandler(this);
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public boolean onEvent(EventArgs e) {
        if (e.getClass() == SpeedLimitEventArgs.class) {
            SpeedLimitEventArgs args = (SpeedLimitEventArgs) e;
            SpeedLimitEventArgs last = speedLimit;
            // SpeedManager's overspeed checks report every limit as no hazard: a hazard keeps its
            // look while SpeedManager repeats its limit.
            hazard = args.isHazard || hazard && last != null && args.limit == last.limit && args.getSource() == DataExchanger.speedManager;
            speedLimit = args;
        } else if (e.getClass() == SecondarySpeedLimitEventArgs.class) {
            secondaryLimit = (SecondarySpeedLimitEventArgs) e;
        } else if (e.getClass() == SystemEventArgs.class) {
            SystemEventArgs args = (SystemEventArgs) e;
            if (args.systemEventType == SystemEventTypes.PREVIEW_CAMERA_SIZE_CHANGED) {
                previewSize = (int[]) args.value;
            } else if (args.systemEventType == SystemEventTypes.SIGN_DETECTION_AREA_CHANGE) {
                detectionAreas = (Rect[]) args.value;
            } else {
                return false;
            }
        } else if (e.getClass() == DetectionEventArgs.class) {
            DetectionEventArgs args = (DetectionEventArgs) e;
            // The detector reuses its arrays for the next frame: keep copies.
            boxes = Arrays.copyOf(args.results, 4 * args.detectedRegionsCount);
            carDistance = args.cars[5];
            // A negative cars[0] means no car, which clears the box. The distance in cars[5] is
            // kept but then not shown.
            car = args.cars[0] < 0 ? null : args.car;
        } else {
            // Unhandled events return false and cause no redraw.
            return false;
        }
        // This runs off the UI thread, so it must use postInvalidate rather than invalidate.
        postInvalidate();
        return true;
    }

    private static boolean isShown(SpeedLimitEventArgs limit) {
        // UNLIMITED means no sign is shown, and onTouchEvent relies on the same test.
        return limit != null && limit.limit != SpeedManager.UNLIMITED;
    }

    private static boolean isShown(SecondarySpeedLimitEventArgs limit) {
        return limit != null && limit.detectionClass != SpeedManager.UNLIMITED;
    }

    private float signRadius() {
        // A tenth of the shorter side, e.g. 72 px on a 1280x720 view.
        return Math.min(getWidth(), getHeight()) / 10f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] size = previewSize;
        if (size != null) {
            // Scales preview coordinates to the view, e.g. a 640x480 preview on a 1280x960 view
            // gives 2 on both axes.
            float sx = getWidth() / (float) size[0], sy = getHeight() / (float) size[1];
            Rect[] areas = detectionAreas;
            if (areas != null) {
                framePaint.setColor(Color.GREEN);
                for (Rect area : areas) {
                    canvas.drawRect(area.x * sx, area.y * sy, (area.x + area.width) * sx, (area.y + area.height) * sy, framePaint);
                }
            }
            float[] found = boxes;
            if (found != null) {
                framePaint.setColor(Color.YELLOW);
                // The i + 3 bound skips a trailing incomplete box.
                for (int i = 0; i + 3 < found.length; i += 4) {
                    canvas.drawRect(found[i] * sx, found[i + 1] * sy, (found[i] + found[i + 2]) * sx, (found[i + 1] + found[i + 3]) * sy, framePaint);
                }
            }
            android.graphics.Rect carBox = car;
            if (carBox != null) {
                framePaint.setColor(Color.CYAN);
                canvas.drawRect(carBox.left * sx, carBox.top * sy, carBox.right * sx, carBox.bottom * sy, framePaint);
                textPaint.setColor(Color.CYAN);
                textPaint.setTextSize(signRadius() / 2);
                canvas.drawText(String.format(Locale.US, "%d m", carDistance), carBox.centerX() * sx, carBox.top * sy - 4, textPaint);
            }
        }

        // The sign's centre sits 1.3 radii down, leaving 0.3 r above it. onTouchEvent hit-tests
        // the same centre, so change both together.
        float r = signRadius(), cx = getWidth() / 2f, cy = r * 1.3f;
        SpeedLimitEventArgs limit = speedLimit;
        if (isShown(limit)) {
            drawSign(canvas, cx, cy, r, limit.limit, hazard ? HAZARD_RING_COLOR : Color.RED, limit.isOverspeed);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(r / 2);
            if (limit.isOverspeed) {
                // Left alignment puts the speed beside the sign. Every other text expects CENTER,
                // so it is restored right after.
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(SpeedManager.formatSpeed(DataExchanger.speedManager.getLastSpeed()), cx + r * 1.2f, cy + r / 6, textPaint);
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
            int distance = DataExchanger.speedManager.getDistanceToLastSign();
            // A negative distance means none is known.
            if (distance >= 0) {
                canvas.drawText(String.format(Locale.US, "%d m", distance), cx, cy + r * 1.6f, textPaint);
            }
        }
        SecondarySpeedLimitEventArgs secondary = secondaryLimit;
        if (isShown(secondary)) {
            // The constraint lines start half a radius below the smaller sign, whose radius is 0.7
            // r.
            float x = cx - r * 2.5f, y = cy + r * 0.7f + r / 2;
            // Only the value below 1000 is drawn, e.g. 1060 shows as 60.
            drawSign(canvas, x, cy, r * 0.7f, secondary.detectionClass % 1000, Color.RED, false);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(r / 3);
            if (secondary.constraints != null) {
                for (Constraint constraint : secondary.constraints) {
                    canvas.drawText(constraint.value, x, y, textPaint);
                    // The line step r / 2.5 leaves a little room over the text size of r / 3.
                    y += r / 2.5f;
                }
            }
        }
    }

    private void drawSign(Canvas canvas, float cx, float cy, float r, int number, int ringColor, boolean filledRed) {
        fillPaint.setColor(filledRed ? Color.RED : Color.WHITE);
        canvas.drawCircle(cx, cy, r, fillPaint);
        ringPaint.setColor(ringColor);
        ringPaint.setStrokeWidth(r / 5);
        // A stroke of r / 5 centred at 0.9 r covers 0.8 r to r, so the ring ends at the disc's
        // edge.
        canvas.drawCircle(cx, cy, r - r / 10, ringPaint);
        textPaint.setColor(filledRed ? Color.WHITE : Color.BLACK);
        textPaint.setTextSize(r * 0.8f);
        // The baseline is lowered by 0.28 r to centre the digits of size 0.8 r on cy.
        canvas.drawText(String.valueOf(number), cx, cy + r * 0.28f, textPaint);
    }

    /**
     * A tap on the shown sign takes it away; a tap while no sign is shown brings the last one back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This view covers the preview: hand the touch on as the main view would get it
        DataExchanger.displayDimManager.onTouch(this, event);
        // Only the lift of the finger acts. Down and move events only reach the dim manager.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!isShown(speedLimit)) {
                DataExchanger.speedManager.ShowLastSpeedLimit();
            } else if (Math.hypot(event.getX() - getWidth() / 2f, event.getY() - signRadius() * 1.3f) <= signRadius()) {
                DataExchanger.speedManager.ResetSpeedLimit();
            }
        }
        // Returning true keeps the rest of the gesture coming here, so ACTION_UP arrives.
        return true;
    }

    /**
     * @return the texts shown: the limit ("hazard" before a hazard's), "overspeed" and the speed
     * while overspeeding, the distance to the sign, the secondary limit with its constraints and
     * the distance to the car ahead
     */
    @Override
    public CharSequence getContentDescription() {
        StringBuilder text = new StringBuilder();
        SpeedLimitEventArgs limit = speedLimit;
        if (isShown(limit)) {
            text.append(hazard ? "hazard " : "").append(limit.limit);
            if (limit.isOverspeed) {
                text.append(" overspeed ").append(SpeedManager.formatSpeed(DataExchanger.speedManager.getLastSpeed()));
            }
            int distance = DataExchanger.speedManager.getDistanceToLastSign();
            if (distance >= 0) {
                text.append(String.format(Locale.US, " %d m", distance));
            }
        }
        SecondarySpeedLimitEventArgs secondary = secondaryLimit;
        if (isShown(secondary)) {
            text.append(" secondary ").append(secondary.detectionClass % 1000);
            if (secondary.constraints != null) {
                for (Constraint constraint : secondary.constraints) {
                    text.append(' ').append(constraint.value);
                }
            }
        }
        if (car != null) {
            text.append(String.format(Locale.US, " car %d m", carDistance));
        }
        // Drops the leading space when the primary limit isn't shown.
        return text.toString().trim();
    }
}
