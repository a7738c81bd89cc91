/*
 * Runs the validator main in edit mode (-e, -f 95) on the clean entry, then reads the edited
 * database. Mon_ID and Num of _Entity_poly_seq must come back as four semicolon-joined rows, and
 * the output must note the existing comp_index loop.
 */
package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class InsertResidueLoopTest {
    @Test
    void mainEditBuildsThePolySeqLoopFromTheCompIndexLoop() throws Exception {
        EditDb db = new EditDb();
        String out = Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/clean.str", "-e", "-f", "95"}));
        assertTrue(out.contains("Residue loop (comp_index) already exists"), out);
        assertEquals("GLY;ALA;GLY;ALA", db.vals("_Entity_poly_seq.Mon_ID"));
        assertEquals("1;2;3;4", db.vals("_Entity_poly_seq.Num"));
    }
}
