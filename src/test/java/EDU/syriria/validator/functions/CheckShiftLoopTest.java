package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckShiftLoopTest {
    @Test
    void wrongIsotopeAndPseudoAtomAreReported() throws Exception {
        String bad = entry("shiftloop", "GLY   H     H   1    8.33", "GLY   H     H   2    8.33",
                "ALA   HB1   H   1    1.36", "ALA   HB    H   1    1.36");
        String[] faults = {"21-17 Invalid isotope: 2", "21-10 Pseudo atom: HB"};
        String out = main("-i", bad, "-d", "21"), own = run(() -> CheckShiftLoop.main(new String[] {"-c", conf(), "-i", bad}));
        for (String f : faults)
            assertTrue(out.contains(f) && own.contains(f), out);
        assertQuiet(main("-i", CLEAN, "-d", "21"));
        assertEquals("", run(() -> CheckShiftLoop.main(new String[] {"-c", conf(), "-i", CLEAN})));
    }
}
