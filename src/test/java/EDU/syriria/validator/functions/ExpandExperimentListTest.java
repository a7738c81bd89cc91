package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class ExpandExperimentListTest {
    @Test
    void mainEditAddsOneExperimentSaveframePerListItem() throws Exception {
        EditDb db = new EditDb("expandexperiments");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/edit.str", "-e", "-f", "93"}));
        assertEquals("2D_1H-15N_HSQC", db.rows("SELECT NAME FROM ENTRYSFS WHERE CATEGORY='NMR_spectrometer_expt'"));
        assertEquals("2D 1H-15N HSQC", db.vals("_NMR_spec_expt.Name"));
        assertEquals("sample_1", db.vals("_NMR_spec_expt.Sample_label"));
    }
}
