/*
 * Checks that ComparisonUtil.compare orders false before true and returns zero for two equal
 * booleans.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComparisonUtilTest {
    @Test
    public void falseComesBeforeTrue() {
        assertTrue(ComparisonUtil.compare(false, true) < 0);
        assertTrue(ComparisonUtil.compare(true, false) > 0);
        assertEquals(0, ComparisonUtil.compare(true, true));
    }
}
