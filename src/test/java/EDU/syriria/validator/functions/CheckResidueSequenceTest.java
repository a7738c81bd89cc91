/*
 * Runs the residue sequence check on entries that contain the code J, which the check does not
 * know. The J is placed in the first entity's canonical sequence and, separately, in a second
 * polymer entity.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;

import org.junit.jupiter.api.Test;

class CheckResidueSequenceTest {
    @Test
    void unknownCodeInTheCanonicalSequenceIsReported() throws Exception {
        reports(entry("residues", "code  GAGA\n", "code  GAGA\n   _Entity.Polymer_seq_one_letter_code_can  GAJA\n"), "-f", "32",
                e -> () -> CheckResidueSequence.main(new String[] {conf()}), "32-3 Unknown residue code: J (wrong entity id or residue type?)");
    }

    @Test
    void unknownCodeInASecondPolymerEntityIsReported() throws Exception {
        // A whole entity saveframe with ID 2 is inserted before the assembly saveframe, so the
        // check has to look past the first entity to find the J.
        reports(entry("second", "save_assembly\n", "save_second\n   _Entity.Sf_category  entity\n   _Entity.ID  2\n   _Entity.Type  polymer\n"
                + "   _Entity.Polymer_type  polypeptide(L)\n   _Entity.Polymer_seq_one_letter_code  SVJA\nsave_\n\nsave_assembly\n"), "-f", "32",
                e -> () -> CheckResidueSequence.main(new String[] {conf()}), "32-3 Unknown residue code: J");
    }
}
