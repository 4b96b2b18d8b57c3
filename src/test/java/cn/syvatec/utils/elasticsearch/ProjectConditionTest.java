/*
 * Calls ProjectCondition.conditionalProject directly on parsed JSON for zone 40, with one boolean
 * each for x/y arrays, lon/lat arrays and lon/lat maps.
 */
package cn.syvatec.utils.elasticsearch;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.supermap.data.PrjCoordSysType;

import org.junit.Test;

/**
 * The rules that decide which JSON elements ProjectCondition rewrites.
 */
public class ProjectConditionTest {
    private final ProjectCondition condition
            = new ProjectCondition(PrjCoordSysType.PCS_CHINA_2000_3_DEGREE_GK_40);

    private void assertUnchanged(final String json, final boolean xyArrayRecognized,
            final boolean lonLatArrayRecognized, final boolean lonLatMapRecognized) {
        final JsonElement element = JsonParser.parseString(json);
        condition.conditionalProject(
                element, xyArrayRecognized, lonLatArrayRecognized, lonLatMapRecognized);
        // The element is changed in place, so comparing it with a fresh parse of the same text
        // shows any rewrite; the text serves as the failure message.
        assertEquals(json, JsonParser.parseString(json), element);
    }

    @Test
    public void leavesOtherShapesAsTheyWere() {
        // With all flags on, out-of-range pairs, three-item arrays, string values and maps with
        // extra keys are still left alone.
        assertUnchanged("[500,30]", true, true, true);
        assertUnchanged("[40500000,6000000]", true, true, true);
        assertUnchanged("[120,30,5]", true, true, true);
        assertUnchanged("[120,\"30\"]", true, true, true);
        assertUnchanged("{\"lon\":120,\"lat\":30,\"alt\":5}", true, true, true);
        assertUnchanged("{\"lon\":120,\"lat\":\"30\"}", true, true, true);
    }

    @Test
    public void rewritesOnlyTheShapesItsFlagsRecognize() {
        // Each line turns off only the flag for its own shape, so that shape must stay unchanged.
        assertUnchanged("[120,30]", true, false, true);
        assertUnchanged("[40500000,3320113.4]", false, true, true);
        assertUnchanged("{\"lon\":120,\"lat\":30}", true, true, false);
    }
}
