/*
 * Writes a one-line properties file to a temporary directory, runs Config.main on its path, and
 * expects the exact standard output: a header line, then the key and its value.
 */
package EDU.syriria.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import EDU.syriria.Printed;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @Test
    void mainPrintsTheFile(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("v.properties"), "DB.User=SA\n");
        String out = Printed.out(() -> Config.main(new String[] {dir + "/v.properties"}));
        assertEquals("Properties: \nDB.User: SA\n", out);
    }
}
