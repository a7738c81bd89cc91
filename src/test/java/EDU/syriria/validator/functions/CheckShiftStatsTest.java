/*
 * Runs the shift statistics check on a shift value that is not a number, and on residues of a
 * non-polymer entity. The non-polymer residues get a warning instead of statistics.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckShiftStatsTest {
    @Test
    void shiftThatIsNoNumberIsReported() throws Exception {
        reports(entry("shiftstats", "GLY   H     H   1    8.33", "GLY   H     H   1    high"), "-d", "20",
                e -> () -> CheckShiftStats.main(new String[] {"-c", conf(), "-i", e}), "20-1 Shift value is not a number");
    }

    /** A residue of an entity with no polymer type gets one warning, not the statistics of the entity before it. */
    @Test
    void rowsOfAnEntityWithoutPolymerTypeAreNotChecked() throws Exception {
        // The edits add a non-polymer entity with ID 2 and point one residue row and its CA shift
        // of 80.00 at it; a summary of 0 errors shows that no statistics were applied to that
        // shift.
        String out = main("-i", entry("nonpolymer", "save_assembly\n", "save_ligand\n   _Entity.Sf_category  entity\n"
                + "   _Entity.ID  2\n   _Entity.Type  non-polymer\nsave_\n\nsave_assembly\n",
                "16   1   1   4   4   ALA", "16   1   2   4   4   ALA",
                "17   1   1   4   4   ALA   CA    C   13   52.90", "17   1   2   4   4   ALA   CA    C   13   80.00"), "-d", "20");
        assertTrue(out.contains("20-5 Cannot check shift value for ALA") && out.endsWith("Summary: 0 errors, 1 warnings\n"), out);
    }
}
