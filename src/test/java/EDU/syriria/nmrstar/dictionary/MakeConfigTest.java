/*
 * Runs MakeConfig.main on a properties file naming one CSV table and checks the configuration
 * template it prints, then checks that a table without a CSV file ends the program with status 1.
 */
package EDU.syriria.nmrstar.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import EDU.syriria.Printed;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeConfigTest {
    @Test
    void mainPrintsATemplatePerTable(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("tags.csv"), "ID,NAME\n1,a\n");
        // CSV.numtables says how many CSV.tableN entries follow; the table name is looked up as
        // NAME.csv in CSV.dir.
        Files.writeString(dir.resolve("m.properties"), "CSV.dir=" + dir + "\nCSV.numtables=1\nCSV.table0=tags\n");
        String out = Printed.out(() -> MakeConfig.main(new String[] {dir + "/m.properties"}));
        // Per table: file name, table name, an empty DBTable.name and the column count; then per
        // CSV column its header name with empty DBTable.colN and typeN for the user to fill in,
        // each block ending with a blank line.
        assertEquals("CSVTable.filename=" + dir + "/tags.csv\nCSV.table=tags\nDBTable.name=\nCSVTable.numcols=2\n\n"
                + "CSVTable.col0=ID\nDBTable.col0=\nDBTable.type0=\n\nCSVTable.col1=NAME\nDBTable.col1=\nDBTable.type1=\n\n\n", out);
        // a table without its file fails
        Files.writeString(dir.resolve("n.properties"), "CSV.dir=" + dir + "\nCSV.numtables=1\nCSV.table0=none\n");
        assertEquals(1, Printed.exit(() -> MakeConfig.main(new String[] {dir + "/n.properties"})));
    }
}
