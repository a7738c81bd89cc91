package EDU.syriria.validator.functions;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.validator.Main;
import org.junit.jupiter.api.Test;

class AddCommentsTest {
    @Test
    void mainEditWritesABannerIntoEverySaveframe() throws Exception {
        EditDb db = new EditDb("addcomments");
        Printed.out(() -> Main.main(new String[] {"-c", db.conf, "-i", "src/test/resources/entries/clean.str", "-e", "-f", "200"}));
        assertEquals("0", db.rows("SELECT COUNT(*) FROM ENTRYSFS WHERE PRECOMMENT IS NULL"));
        assertEquals("############\n#  entity  #\n############", db.rows("SELECT PRECOMMENT FROM ENTRYSFS WHERE NAME='test_peptide'"));
    }
}
