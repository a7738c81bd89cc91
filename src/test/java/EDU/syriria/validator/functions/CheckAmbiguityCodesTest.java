package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckAmbiguityCodesTest {
    @Test
    void zeroAndNonNumericCodesAreReported() throws Exception {
        String bad = entry("ambi", "HA2   H   1    3.97   0.02   1", "HA2   H   1    3.97   0.02   0",
                "HA3   H   1    3.90   0.02   1", "HA3   H   1    3.90   0.02   x");
        String[] faults = {"22-1 Invalid ambiguity code", "22-0 Shift ambiguity code is not a number"};
        String out = main("-i", bad, "-d", "22"), own = run(() -> CheckAmbiguityCodes.main(new String[] {"-c", conf(), "-i", bad}));
        for (String f : faults)
            assertTrue(out.contains(f) && own.contains(f), out);
        assertQuiet(main("-i", CLEAN, "-d", "22"));
        assertEquals("", run(() -> CheckAmbiguityCodes.main(new String[] {"-c", conf(), "-i", CLEAN})));
    }
}
