package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.RefData;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class EditResidueLabelsTest {
    @Test
    void mainEditTurnsOneLetterCodesIntoResidueLabels() throws Exception {
        EditDb db = new EditDb("editresiduelabels");
        RefData.load(db);
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/sequence.str", "-e", "-f", "95", "-f", "97"}));
        assertEquals("GLY;ALA;GLY;ALA", db.vals("_Entity_comp_index.Comp_ID"));
        assertEquals("GLY;ALA;GLY;ALA", db.vals("_Entity_poly_seq.Mon_ID"));
    }
}
