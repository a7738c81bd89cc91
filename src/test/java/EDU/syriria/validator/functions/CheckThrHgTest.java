/*
 * Loads an entry with a THR HG1 shift and expects the check to report it. It then reloads the
 * clean entry and expects no output, which also leaves the database holding the clean data.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckThrHgTest {
    @Test
    void threonineHg1IsReported() throws Exception {
        main("-i", entry("thr", "ALA   CB    C   13   19.20", "THR   HG1   H   1    5.50"), "-f", "35");
        assertTrue(run(() -> CheckThrHg.main(new String[] {conf()})).contains("25-0 Found THR HG1"));
        main("-i", CLEAN, "-f", "35");
        assertEquals("", run(() -> CheckThrHg.main(new String[] {conf()})));
    }
}
