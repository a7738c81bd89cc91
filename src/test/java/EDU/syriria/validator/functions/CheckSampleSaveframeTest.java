/*
 * Checks the sample rule that a component needs either Concentration_val or both the minimum and
 * the maximum. One test blanks the value, the other leaves only the minimum, and both expect the
 * same message.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckSampleSaveframeTest {
    @Test
    void componentWithoutAnyConcentrationIsReported() throws Exception {
        reports(entry("sample", "'[U-15N]'   1.0   .   .", "'[U-15N]'   .     .   ."), "-f", "35",
                e -> () -> CheckSampleSaveframe.main(new String[] {conf()}),
                "35-1 Either Concentration_val or both Concentration_min_val and _max_val must have a value");
    }

    @Test
    void componentWithOnlyAMinimumIsReported() throws Exception {
        reports(entry("samplemin", "'[U-15N]'   1.0   .   .", "'[U-15N]'   .     0.5 ."), "-f", "35",
                e -> () -> CheckSampleSaveframe.main(new String[] {conf()}),
                "35-1 Either Concentration_val or both Concentration_min_val and _max_val must have a value");
    }
}
