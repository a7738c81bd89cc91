package EDU.syriria.validator.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class StarFileFilterTest {

    @Test
    void acceptsDirectoriesAndStarFilesInAnyCase() {
        StarFileFilter f = new StarFileFilter();
        assertTrue(f.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertTrue(f.accept(new File("entry.str")));
        assertTrue(f.accept(new File("ENTRY.STAR")));
        assertTrue(f.accept(new File("x.Str")));
        assertFalse(f.accept(new File("entry.str.bak")));
        assertFalse(f.accept(new File("entry.cif")));
        assertFalse(f.accept(new File("str")));
    }
}
