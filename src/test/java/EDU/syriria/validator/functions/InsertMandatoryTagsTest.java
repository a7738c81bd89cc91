package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class InsertMandatoryTagsTest {
    @Test
    void mainEditInsertsTheMissingMandatoryLoopWithDefaults() throws Exception {
        EditDb db = new EditDb("insertmandatory");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/clean.str", "-e", "-f", "105"}));
        assertEquals("?", db.vals("_Chem_shift_experiment.Experiment_ID"));
        assertEquals("NEED_ACC_NUM", db.vals("_Chem_shift_experiment.Entry_ID"));
        assertEquals("?;?", db.vals("_Experiment.Sample_condition_list_label"));
    }
}
