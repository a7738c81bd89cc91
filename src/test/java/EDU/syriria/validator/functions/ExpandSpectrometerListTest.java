package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class ExpandSpectrometerListTest {
    @Test
    void mainEditAddsOneSpectrometerSaveframePerListRow() throws Exception {
        EditDb db = new EditDb("expandspectrometers");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/edit.str", "-e", "-f", "91"}));
        assertEquals("spectrometer_1", db.rows("SELECT NAME FROM ENTRYSFS WHERE CATEGORY='NMR_spectrometer'"));
        assertEquals("Avance", db.vals("_NMR_spectrometer.Model"));
        assertEquals("600", db.vals("_NMR_spectrometer.Field_strength"));
    }
}
