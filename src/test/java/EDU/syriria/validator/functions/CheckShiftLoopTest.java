/*
 * Runs the shift loop check on edited copies of an entry. It expects an invalid isotope, a pseudo
 * atom name and a missing atom name each to be reported.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckShiftLoopTest {
    @Test
    void wrongIsotopeAndPseudoAtomAreReported() throws Exception {
        reports(entry("shiftloop", "GLY   H     H   1    8.33", "GLY   H     H   2    8.33",
                "ALA   HB1   H   1    1.36", "ALA   HB    H   1    1.36"), "-d", "21",
                e -> () -> CheckShiftLoop.main(new String[] {"-c", conf(), "-i", e}), "21-17 Invalid isotope: 2", "21-10 Pseudo atom: HB");
    }

    /** The rows after one without an atom name are still checked. */
    @Test
    void rowsAfterAMissingAtomNameAreChecked() throws Exception {
        // The missing name comes before the bad isotope in the loop, so the second message proves
        // the check goes on past the row without a name.
        reports(entry("noatom", "ALA   HB1   H   1    1.36", "ALA   .     H   1    1.36",
                "GLY   H     H   1    8.30", "GLY   H     H   2    8.30"), "-d", "21",
                e -> () -> CheckShiftLoop.main(new String[] {"-c", conf(), "-i", e}), "21-3 Missing atom name", "21-17 Invalid isotope: 2");
    }
}
