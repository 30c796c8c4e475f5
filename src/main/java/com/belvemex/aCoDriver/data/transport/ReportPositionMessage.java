/*
 * Flattens a consolidated detection result into a transport message made of plain public fields.
 * Location values are narrowed to float, speed is truncated to int, enums are sent as ordinals and
 * the sign id as a string. The constraint list is always created, and is empty when the result has
 * none. Locations stays null unless the result carries a non-empty trace. toString formats only
 * position, accuracy and bearing.
 */
package com.belvemex.aCoDriver.data.transport;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportPositionMessage {
    public float latitude;
    public float longitude;
    public float accuracy;
    public float bearing;
    public int typeId;
    public int signReportStatus;
    public String signId;
    public String boxId;
    public int speed;
    public int detectionFieldCode;
    public List<ConstraintMessage> constraints;
    public List<Location> locations;

    public ReportPositionMessage(ConsolidatedDetectionResult consolidatedDetectionResult) {
        accuracy = consolidatedDetectionResult.location.getAccuracy();
        latitude = (float) consolidatedDetectionResult.location.getLatitude();
        longitude = (float) consolidatedDetectionResult.location.getLongitude();
        bearing = consolidatedDetectionResult.location.getBearing();
        typeId = consolidatedDetectionResult.typeId;
        // The ordinal ties the sent value to the enum's declaration order, so reordering its
        // constants changes what is sent.
        signReportStatus = consolidatedDetectionResult.signStatus.ordinal();
        signId = consolidatedDetectionResult.signId == null ? null : consolidatedDetectionResult.signId.toString();
        boxId = consolidatedDetectionResult.boxid;
        // The cast drops the fraction, so 13.9 becomes 13.
        speed = (int) consolidatedDetectionResult.location.getSpeed();
        detectionFieldCode = consolidatedDetectionResult.detectionFieldCode;
        constraints = new ArrayList<>();

        if (consolidatedDetectionResult.constraints != null) {
            for (Constraint constraint : consolidatedDetectionResult.constraints) {
                constraints.add(new ConstraintMessage(constraint.type.ordinal(), constraint.value));
            }
        }

        // A null or empty trace leaves locations null rather than an empty list, unlike
        // constraints above.
        if (consolidatedDetectionResult.loationTrace != null && consolidatedDetectionResult.loationTrace.size() > 0) {
            locations = new ArrayList<>();

            for (LocationEventArgs locationEventArgs : consolidatedDetectionResult.loationTrace) {
                locations.add(
                        new Location(
                                (float) locationEventArgs.location.getLatitude(),
                                (float) locationEventArgs.location.getLongitude()));
            }
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator; latitude and longitude get six decimals,
        // accuracy and bearing get two.
        return String.format(Locale.US, "Lat:%1.6f Long:%2.6f Acc: %3.2f Bearing %4.2f",
                latitude,
                longitude,
                accuracy,
                bearing);
    }

    /**
     * Non-static, so each point holds a reference to its enclosing message along with its float
     * coordinates.
     */
    public class Location {
        public float lat;
        public float lon;

        public Location(float lat, float lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }
}
