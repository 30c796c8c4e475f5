/*
 * Builds ConsolidatedDetectionResult objects and checks how ReportPositionMessage copies them. It
 * checks the status ordinal, the sign id as a string, the speed as an int and the parsed
 * constraints. It also checks that an empty trace and a missing sign id become null fields.
 */
package com.belvemex.aCoDriver.data.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;
import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult.SignStatus;
import com.belvemex.aCoDriver.data.Constraint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReportPositionMessageTest {
    @Test
    public void carriesStatusOrdinalSignIdConstraintsAndNoEmptyTrace() {
        Location location = new Location("gps");
        location.setLatitude(48.1);
        // A speed of 13.9 is expected to appear as 13, so the fraction is cut off rather than
        // rounded.
        location.setSpeed(13.9f);
        UUID signId = UUID.randomUUID();
        // "TIME:6-22" is expected to parse into type TIME with value "6-22"; "wet", which has no
        // prefix, becomes TEXT with the whole string as its value.
        List<Constraint> constraints = List.of(new Constraint("TIME:6-22"), new Constraint("wet"));
        ConsolidatedDetectionResult result = new ConsolidatedDetectionResult(signId, 50, 1, location, 3, 0, 0, "32_1_2", SignStatus.BOTH, null, constraints, 0);
        // An empty trace, not a null one, is expected to leave `message.locations` null.
        result.loationTrace = new ArrayList<>();

        ReportPositionMessage message = new ReportPositionMessage(result);

        assertEquals(SignStatus.BOTH.ordinal(), message.signReportStatus);
        assertEquals(signId.toString(), message.signId);
        assertEquals(13, message.speed);
        assertEquals(2, message.constraints.size());
        assertEquals(Constraint.ConstraintType.TIME.ordinal(), message.constraints.get(0).type);
        assertEquals("6-22", message.constraints.get(0).value);
        assertEquals(Constraint.ConstraintType.TEXT.ordinal(), message.constraints.get(1).type);
        assertEquals("wet", message.constraints.get(1).value);
        assertNull(message.locations);
        // A result built without a sign id gives a null `signId` in the message.
        assertNull(new ReportPositionMessage(new ConsolidatedDetectionResult(null, 2050, location, 0, 0, "b", SignStatus.MANUAL, 0)).signId);
    }
}
