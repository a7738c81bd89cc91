/*
 * Checks that an entity lacking a residue sequence is reported as fault 23-0 through both the
 * validator main with -d 23 and ExtractResidueSequence.main with a config, and that the clean
 * entry stays quiet.
 */
package EDU.syriria.validator.functions;

import static EDU.syriria.validator.Faults.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExtractResidueSequenceTest {
    @Test
    void entityWithoutSequenceIsReported() throws Exception {
        String bad = entry("noseq", "   _Entity.Polymer_seq_one_letter_code  GAGA\n", "");
        String fault = "23-0 No residue sequence in entity 1";
        assertTrue(main("-i", bad, "-d", "23").contains(fault));
        assertTrue(run(() -> ExtractResidueSequence.main(new String[] {"-c", conf(), "-i", bad})).contains(fault));
        // On the clean entry the printed sequences taken from the entity and from the loop must
        // agree.
        String out = main("-i", CLEAN, "-d", "23");
        assertQuiet(out);
        assertTrue(out.contains("from entity: GAGA\nfrom loop  : GAGA"), out);
        assertQuiet(run(() -> ExtractResidueSequence.main(new String[] {"-c", conf(), "-i", CLEAN})));
    }
}
