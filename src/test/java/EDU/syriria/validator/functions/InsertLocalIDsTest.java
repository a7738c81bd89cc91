package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class InsertLocalIDsTest {
    @Test
    void mainEditNumbersTheLocalIdsOfEachCategoryFromOne() throws Exception {
        EditDb db = new EditDb("insertlocalids").load("clean.str");
        db.star.getConnection().createStatement().executeUpdate("UPDATE ENTRYVALS SET VAL='5' WHERE TAGID IN"
                + " (SELECT ID FROM ENTRYTAGS WHERE NAME IN ('_Sample.ID','_Sample_component.Sample_ID'))");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-n", "-e", "-f", "100"}));
        assertEquals("1", db.vals("_Sample.ID"));
        assertEquals("1;1", db.vals("_Sample_component.Sample_ID"));
    }
}
