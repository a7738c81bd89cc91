package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class RemoveCommentsTest {
    @Test
    void mainEditRemovesTheCommentsAddedBefore() throws Exception {
        EditDb db = new EditDb("removecomments");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/clean.str", "-e", "-f", "200"}));
        String count = "SELECT COUNT(PRECOMMENT) FROM ENTRYSFS";
        assertEquals("9", db.rows(count));
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-n", "-e", "-f", "90"}));
        assertEquals("0", db.rows(count));
    }
}
