package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckAmbiguityCodesTest {
    @Test
    void zeroNonNumericAndForbiddenCodesAreReported() throws Exception {
        reports(entry("ambi", "HA2   H   1    3.97   0.02   1", "HA2   H   1    3.97   0.02   0",
                "HA3   H   1    3.90   0.02   1", "HA3   H   1    3.90   0.02   x",
                "HA2   H   1    3.95   0.02   1", "HA2   H   1    3.95   0.02   3"), "-d", "22",
                e -> () -> CheckAmbiguityCodes.main(new String[] {"-c", conf(), "-i", e}),
                "22-1 Invalid ambiguity code", "22-0 Shift ambiguity code is not a number",
                "Invalid ambiguity code 3");
    }
}
