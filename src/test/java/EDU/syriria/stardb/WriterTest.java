package EDU.syriria.stardb;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WriterTest {
    static EditDb db;

    @BeforeAll
    static void dictionary() throws Exception { db = new EditDb("writer"); }

    @Test
    void unparseWritesAnEntryThatLoadsBackToTheSameRows() throws Exception {
        db.load("clean.str");
        String rows = "SELECT s.NAME,t.NAME,v.VAL,v.LOOPROW FROM ENTRYSFS s JOIN ENTRYTAGS t ON t.SFID=s.ID"
                + " JOIN ENTRYVALS v ON v.TAGID=t.ID WHERE v.VAL IS NOT NULL ORDER BY s.NAME,t.NAME,v.LOOPROW";
        String before = db.rows(rows);
        Path out = Path.of("target", "writer", "out.str");
        Unparse.main(new String[] {"-c", db.conf, "-o", out.toString()});
        String text = Files.readString(out);
        assertTrue(text.startsWith("data_15000\n"), text);
        db.validator.load(new java.io.FileReader(out.toFile()));
        assertEquals(before, db.rows(rows));
    }
}
