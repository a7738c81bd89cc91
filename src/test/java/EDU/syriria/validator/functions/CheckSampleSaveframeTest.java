package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckSampleSaveframeTest {
    @Test
    void componentWithoutAnyConcentrationIsReported() throws Exception {
        String bad = entry("sample", "'[U-15N]'   1.0   .   .", "'[U-15N]'   .     .   .");
        String fault = "35-1 Either Concentration_val or both Concentration_min_val and _max_val must have a value";
        assertTrue(main("-i", bad, "-f", "35").contains(fault));
        assertTrue(run(() -> CheckSampleSaveframe.main(new String[] {conf()})).contains(fault));
        assertQuiet(main("-i", CLEAN, "-f", "35"));
        assertEquals("", run(() -> CheckSampleSaveframe.main(new String[] {conf()})));
    }
}
