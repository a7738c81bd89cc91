package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckShiftStatsTest {
    @Test
    void shiftThatIsNoNumberIsReported() throws Exception {
        reports(entry("shiftstats", "GLY   H     H   1    8.33", "GLY   H     H   1    high"), "-d", "20",
                e -> () -> CheckShiftStats.main(new String[] {"-c", conf(), "-i", e}), "20-1 Shift value is not a number");
    }
}
