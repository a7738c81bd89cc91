package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckResidueSequenceTest {
    @Test
    void unknownCodeInTheCanonicalSequenceIsReported() throws Exception {
        String bad = entry("residues", "code  GAGA\n", "code  GAGA\n   _Entity.Polymer_seq_one_letter_code_can  GAJA\n");
        String fault = "32-3 Unknown residue code: J (wrong entity id or residue type?)";
        assertTrue(main("-i", bad, "-f", "32").contains(fault));
        assertTrue(run(() -> CheckResidueSequence.main(new String[] {conf()})).contains(fault));
        assertQuiet(main("-i", CLEAN, "-f", "32"));
        assertEquals("", run(() -> CheckResidueSequence.main(new String[] {conf()})));
    }
}
