/*
 * Loads edited copies of the entry through the validator's main, then runs the atom check's own
 * main on what the database holds. It expects an atom-type error for the changed row and no output
 * otherwise.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckAtomsTest {
    /** CheckAtoms reads the rows that have the older ambiguity code tag. */
    static final String[] OLD = {"_Atom_chem_shift.Ambiguity_code", "_Atom_chem_shift.Chem_shift_ambiguity_code"};

    @Test
    void wrongAtomTypeIsReported() throws Exception {
        // The first pair puts the older ambiguity code tag name in place, since the check reads
        // only those rows; the second gives a HA2 proton the type C.
        main("-i", entry("atoms", OLD[0], OLD[1], "GLY   HA2   H", "GLY   HA2   C"), "-f", "35");
        String out = run(() -> CheckAtoms.main(new String[] {conf()}));
        assertTrue(out.contains("21-7 Invalid atom type: C") && out.contains("Summary: 2 errors, 0 warnings"), out);
        // Loading the entry with only the tag renamed replaces the faulty data, so the empty
        // output shows that the error came from the type change alone.
        main("-i", entry("atoms-clean", OLD), "-f", "35");
        assertEquals("", run(() -> CheckAtoms.main(new String[] {conf()})));
    }

    /** Residue 2 made a VAL with its six methyl protons HG11-HG13 and HG21-HG23. */
    @Test
    void valMethylProtonsAreKnown() throws Exception {
        main("-i", entry("atoms-val", OLD[0], OLD[1], "2   2   ALA", "2   2   VAL", "VAL   HB", "VAL   HG1",
                "4   4   ALA   HB", "2   2   VAL   HG2"), "-f", "35");
        assertEquals("", run(() -> CheckAtoms.main(new String[] {conf()})));
    }
}
