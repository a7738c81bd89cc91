package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class UpdateRelatedTagsTest {
    @Test
    void mainEditFillsALinkIdFromTheSaveframeItsLabelNames() throws Exception {
        EditDb db = new EditDb("updaterelated").load("clean.str");
        db.star.getConnection().createStatement().executeUpdate("UPDATE ENTRYVALS SET VAL='?' WHERE TAGID IN"
                + " (SELECT ID FROM ENTRYTAGS WHERE NAME='_Entity_assembly.Entity_ID')");
        Printed.err(() -> Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-n", "-e", "-f", "101"})));
        assertEquals("1", db.vals("_Entity_assembly.Entity_ID"));
    }
}
