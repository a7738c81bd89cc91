/*
 * Tests the cysteine cross-link check. Two CYS residues without a bond are reported, and adding a
 * _Bond loop that joins them gives no output from either the validator run or the check's own
 * main.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckXlinkBondTest {
    static final String[] CYS = {"      1   GLY   15000   1", "      1   CYS   15000   1",
        "      3   GLY   15000   1", "      3   CYS   15000   1"};

    @Test
    void twoCysteinesWithoutABondAreReported() throws Exception {
        reports(entry("xlink", CYS), "-f", "30", e -> () -> CheckXlinkBond.main(new String[] {conf()}),
                "30-0 More than 1 CYS and no CYS cross-link bond in saveframe test_peptide");
        // The four CYS replacements are reused, and the last pair appends the _Bond loop after the
        // monomer count line.
        String[] bond = {CYS[0], CYS[1], CYS[2], CYS[3], "monomers         4\n", "monomers         4\n\n   loop_\n"
            + "      _Bond.ID\n      _Bond.Comp_ID_1\n      _Bond.Entity_label_1\n      _Bond.Comp_ID_2\n"
            + "      _Bond.Entity_label_2\n\n      1   CYS   $test_peptide   CYS   $test_peptide\n   stop_\n"};
        assertQuiet(main("-i", entry("xlink-bond", bond), "-f", "30"));
        assertEquals("", run(() -> CheckXlinkBond.main(new String[] {conf()})));
    }
}
