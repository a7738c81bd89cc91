package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import org.junit.jupiter.api.Test;

class EditExperimentNamesTest {
    @Test
    void mainSplitsTheExperimentNameAndFillsTheExperimentId() throws Exception {
        EditDb db = new EditDb("editexperimentnames").load("edit.str");
        Printed.err(() -> EditExperimentNames.main(new String[] {db.conf}));
        assertEquals("1", db.vals("_Chem_shift_experiment.Experiment_ID"));
        assertEquals("2D 1H-15N HSQC", db.vals("_Chem_shift_experiment.Experiment_name"));
    }
}
