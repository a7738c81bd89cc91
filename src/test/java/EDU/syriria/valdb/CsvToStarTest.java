package EDU.syriria.valdb;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.Printed;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class CsvToStarTest {
    @Test
    void mainWritesTheReferenceTables() throws Exception {
        String[] out = new String[1];
        Printed.err(() -> out[0] = Printed.out(() -> CsvToStar.main(new String[] {"stubs/data/refdata"})));
        String s = out[0];
        assertTrue(s.startsWith("data_tables\n\nsave_NOMENCLATURES\n    loop_\n        _ID\n        _NAME\n\n        0 BMRB\n"), s);
        assertTrue(s.contains("        1 0 ALA A ALANINE 0\n"), s);
        assertTrue(s.contains("save_ATOMNOM\n"), s);
        assertEquals(12, s.split("\nsave_[A-Z]").length - 1);
    }

    @Test
    void memDBIdentitiesStartAtZero() throws Exception {
        MemDB db = new MemDB();
        db.connect();
        db.createTables();
        Statement st = db.getStatement();
        st.executeUpdate("INSERT INTO RESTYPES(NAME) VALUES('polypeptide')");
        assertEquals(0, db.lastId());
        st.executeUpdate("INSERT INTO ATOMS(RESID,NAME) VALUES(0,'H')");
        assertEquals(0, db.lastId());
        st.executeUpdate("INSERT INTO ATOMS(RESID,NAME) VALUES(0,'N')");
        assertEquals(1, db.lastId());
        db.disconnect();
    }
}
