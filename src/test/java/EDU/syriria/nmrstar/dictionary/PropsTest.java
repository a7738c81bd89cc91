/*
 * Checks that Props.main prints a properties file in the listing form of Properties.list.
 */
package EDU.syriria.nmrstar.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import EDU.syriria.Printed;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropsTest {
    @Test
    void mainListsTheFile(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("d.properties"), "DB.User=SA\n");
        String out = Printed.out(() -> Props.main(new String[] {dir + "/d.properties"}));
        // The header line is what Properties.list writes before the key=value lines.
        assertEquals("-- listing properties --\nDB.User=SA\n", out);
    }
}
