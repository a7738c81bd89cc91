/*
 * Runs the ambiguity code check on edited copies of an entry, once through the check's own main
 * and once through the validator's main. Each replacement pair changes one shift row's ambiguity
 * code.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckAmbiguityCodesTest {
    @Test
    void zeroNonNumericAndForbiddenCodesAreReported() throws Exception {
        // The pairs set the codes 0, x and 3 on three rows, and one expected message is given for
        // each of them.
        reports(entry("ambi", "HA2   H   1    3.97   0.02   1", "HA2   H   1    3.97   0.02   0",
                "HA3   H   1    3.90   0.02   1", "HA3   H   1    3.90   0.02   x",
                "HA2   H   1    3.95   0.02   1", "HA2   H   1    3.95   0.02   3"), "-d", "22",
                e -> () -> CheckAmbiguityCodes.main(new String[] {"-c", conf(), "-i", e}),
                "22-1 Invalid ambiguity code", "22-0 Shift ambiguity code is not a number",
                "Invalid ambiguity code 3");
    }

    /** A geminal code on a methylene proton is valid; code 4 is left alone when the ambiguous-shift loop lists the row. */
    @Test
    void validCodesAndCodeFourWithTheAmbiguousShiftLoopPass() throws Exception {
        // Code 2 on HA2 and code 4 on HA must pass; the last pair appends an ambiguous-shift loop
        // after the shift loop that lists shift row 7.
        assertQuiet(main("-i", entry("ambiloop", "HA2   H   1    3.95   0.02   1", "HA2   H   1    3.95   0.02   2",
                "HA    H   1    4.26   0.02   1", "HA    H   1    4.26   0.02   4",
                "19.20  0.2    1   15000   1\n   stop_\n", "19.20  0.2    1   15000   1\n   stop_\n\n   loop_\n"
                        + "      _Ambiguous_atom_chem_shift.Ambiguous_shift_set_ID\n"
                        + "      _Ambiguous_atom_chem_shift.Atom_chem_shift_ID\n\n      1   7\n   stop_\n"), "-d", "22"));
    }
}
