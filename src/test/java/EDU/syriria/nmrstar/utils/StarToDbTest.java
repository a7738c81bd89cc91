/*
 * Tests StarToDb, which loads each save frame of a STAR file into the database table of the same
 * name, one table row per loop row. main reads DB.* settings from -c and the file from -i, reports
 * frames without a table on stderr and exits with 1 when the input is missing. The second test
 * calls load directly on an open connection.
 */
package EDU.syriria.nmrstar.utils;

import static EDU.syriria.EditDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.Printed;
import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarToDbTest {
    @Test
    void mainLoadsSaveFramesIntoExistingTablesAndReportsOthers(@TempDir Path dir) throws Exception {
        // The connection is opened first so that the mem database with SAMPLES exists when main
        // connects by the same URL.
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:stdb_main", "SA", "");
        c.createStatement().executeUpdate("CREATE TABLE SAMPLES (ID INTEGER, NAME VARCHAR(20), VAL DOUBLE)");
        Files.writeString(dir.resolve("p"), "DB.Driver=org.hsqldb.jdbc.JDBCDriver\nDB.Url=jdbc:hsqldb:mem:stdb_main\nDB.User=SA\n");
        // NOSUCH has no table. The SAMPLES loop puts nine values on one line; three columns cut
        // them into three rows.
        Files.writeString(dir.resolve("r.str"), "data_r\nsave_NOSUCH\n loop_\n  _A _B\n  1 2\n stop_\nsave_\n"
                + "save_SAMPLES\n loop_\n  _ID _NAME _VAL\n  1 'a b' . 2 . 1.5E0 3 \"_x\" -0.25\n stop_\nsave_\n");
        String err = Printed.err(() -> StarToDb.main(new String[] {"-c", dir + "/p", "-i", dir + "/r.str"}));
        assertTrue(err.contains("Invalid table: NOSUCH in line 2"), err);
        // '.' loads as NULL and "_x" without its quotes; DOUBLE values read back as 1.5E0 and
        // -0.25E0.
        assertEquals("1,a b,null;2,null,1.5E0;3,_x,-0.25E0", rows(c, "SELECT * FROM SAMPLES ORDER BY ID"));
        assertEquals(1, Printed.exit(() -> StarToDb.main(new String[] {"-c", dir + "/p", "-i", dir + "/none.str"})));
    }

    @Test
    void aLoopAfterAnIncompleteRowAndDecimalsInNumericColumnsLoad() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:stdb_rows", "SA", "");
        c.createStatement().executeUpdate("CREATE TABLE T1 (A INTEGER, B INTEGER, C INTEGER)");
        c.createStatement().executeUpdate("CREATE TABLE T2 (ID INTEGER, V NUMERIC(5,2))");
        // T1 has three columns but five values, so the second row (4 5) is incomplete; T2 must
        // still load after it.
        String star = "data_r\nsave_T1\n loop_\n  _A _B _C\n  1 2 3 4 5\n stop_\nsave_\n"
                + "save_T2\n loop_\n  _ID _V\n  7 1.5 8 .\n stop_\nsave_\n";
        // The loader's stderr is captured only to keep it out of the test output.
        Printed.err(() -> new StarToDb(c, null, null).load(new BufferedReader(new StringReader(star))));
        assertEquals("1,2,3", rows(c, "SELECT * FROM T1"));
        // NUMERIC(5,2) keeps two decimals, so 1.5 reads back as 1.50.
        assertEquals("7,1.50;8,null", rows(c, "SELECT * FROM T2 ORDER BY ID"));
    }
}
