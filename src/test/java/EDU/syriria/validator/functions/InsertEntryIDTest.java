package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class InsertEntryIDTest {
    @Test
    void mainEditPutsTheEntryIdIntoEveryEntryIdTag() throws Exception {
        EditDb db = new EditDb("insertentryid");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/faulty.str", "-e", "-f", "99"}));
        assertEquals("15000", db.vals("_Assembly.Entry_ID"));
        assertEquals("15000", db.rows("SELECT NAME FROM ENTRYINFO"));
    }
}
