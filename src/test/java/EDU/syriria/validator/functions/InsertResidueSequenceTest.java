package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.RefData;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class InsertResidueSequenceTest {
    @Test
    void mainEditWritesTheOneLetterSequenceOfThePolySeqLoop() throws Exception {
        EditDb db = new EditDb("insertresiduesequence");
        RefData.load(db);
        String out = Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/clean.str", "-e", "-f", "95", "-f", "106"}));
        assertEquals("GAGA", db.vals("_Entity.Polymer_seq_one_letter_code_can"));
        assertFalse(out.contains("CRIT"), out);
    }
}
