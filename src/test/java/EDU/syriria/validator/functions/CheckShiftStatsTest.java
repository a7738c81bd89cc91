package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckShiftStatsTest {
    @Test
    void shiftThatIsNoNumberIsReported() throws Exception {
        String bad = entry("shiftstats", "GLY   H     H   1    8.33", "GLY   H     H   1    high");
        String fault = "20-1 Shift value is not a number";
        assertTrue(main("-i", bad, "-d", "20").contains(fault));
        assertTrue(run(() -> CheckShiftStats.main(new String[] {"-c", conf(), "-i", bad})).contains(fault));
        assertQuiet(main("-i", CLEAN, "-d", "20"));
        assertEquals("", run(() -> CheckShiftStats.main(new String[] {"-c", conf(), "-i", CLEAN})));
    }
}
