/*
 * Drives the MenuBar actions that open no dialog, with no display, against one EditDb that all
 * tests share and an ErrorTextArea showing its errors. run clicks Run-menu items by label, open
 * loads an entry into the shared validator, and boxes reads a category menu's checkboxes while
 * checking each against the validator's function selection. Selections made by one test carry over
 * to the next, so tests that need a known selection set it again first. Two tests build their own
 * Validator on separate in-memory HSQLDB URLs, so their database stays apart from the shared one.
 */
package EDU.syriria.validator.swing;

import static org.junit.jupiter.api.Assertions.*;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.nmrstar.dictionary.ToSTAR;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Validator;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The menu actions that open no dialog, on a Validator joined as swing.Main joins it (headless). */
class MenuBarTest {
    /**
     * Set up once in gui() and reused by every test.
     */
    static EditDb db;
    static ErrorTextArea eta;
    static MenuBar bar;

    @BeforeAll
    static void gui() throws Exception {
        // Set before any Swing component is built, so the menu bar can be created without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // The load-dictionary test writes its dictionary file here.
        Files.createDirectories(Path.of("target", "menubar"));
        db = new EditDb().load("faulty.str");
        // Ticks the functions the config preselects before the menu bar is built.
        for (Integer n : db.config.getSelectedFunctions())
            db.validator.select(n);
        eta = new ErrorTextArea(db.errs);
        bar = new MenuBar(db.validator, eta, true);
    }

    /** The Run menu item with this text. */
    static void run(String item) {
        // Menu 1 is the Run menu. JMenu.getItem returns null for separators, hence the null check.
        // Every item whose text matches is clicked, and a label that matches nothing does nothing.
        JMenu m = bar.getMenu(1);
        for (int i = 0; i < m.getItemCount(); i++)
            if (m.getItem(i) != null && item.equals(m.getItem(i).getText()))
                m.getItem(i).doClick();
    }

    /** Loads a test entry into the validator the menu bar drives, as File -> Open does. */
    static void open(String entry) throws Exception {
        db.validator.setInputStream(new FileReader("src/test/resources/entries/" + entry));
        assertTrue(db.validator.load());
    }

    /** "name+" for each ticked and "name-" for each unticked box of a category menu, joined. */
    static String boxes(String cat) {
        StringBuilder b = new StringBuilder();
        // The search starts at index 2, past the File and Run menus. The cat.equals test in the
        // inner condition makes menus with other titles add nothing.
        for (int i = 2; i < bar.getMenuCount(); i++)
            for (int j = 0; cat.equals(bar.getMenu(i).getText()) && j < bar.getMenu(i).getItemCount(); j++) {
                // Every item of a category menu is taken to be a checkbox.
                JCheckBoxMenuItem c = (JCheckBoxMenuItem) bar.getMenu(i).getItem(j);
                // The function is looked up by the checkbox text, so the menu and the validator
                // must agree on every box.
                assertEquals(c.isSelected(), db.validator.get(c.getText()).isSelected(), c.getText());
                // Two boxes give, for example, "A+ B- ".
                b.append(c.getText()).append(c.isSelected() ? "+ " : "- ");
            }
        return b.toString();
    }

    @Test
    void validateShowsTheErrorsOfTheTickedFunctions() throws Exception {
        // The entry is reopened and the configured functions selected again, because earlier tests
        // may have cleared or changed the selection.
        open("faulty.str");
        for (Integer n : db.config.getSelectedFunctions())
            db.validator.select(n);
        run(db.config.get(MenuBar.KEY_VALIDATE_LABEL));
        String pane = eta.getTextArea().getText();
        assertTrue(pane.contains("Not an integer value: four"), pane);
        // faulty.str under the configured functions: 14 errors (32 also finds C, the stand-in data having no CYS),
        // none critical, and 1 warning
        assertTrue(pane.endsWith("Summary: 14 errors, 1 warnings\n"), pane);
    }

    /** Validate before any Open on a fresh database: one critical error per function, counted as the printed list counts. */
    @Test
    void validateBeforeOpenCountsTheCriticalErrors() throws Exception {
        // A fresh config points at its own in-memory URL, so this validator starts on an empty
        // database with no entry loaded.
        Config cfg = new Config(db.conf);
        cfg.set(Config.PROPKEY_DBURL, "jdbc:hsqldb:mem:menubarfresh");
        Validator v = new Validator(new ErrorList(), cfg, new Star_DB(cfg.getProperties()));
        for (Integer n : cfg.getSelectedFunctions())
            v.select(n);
        ErrorTextArea pane = new ErrorTextArea(v.getErrorList());
        JMenu m = new MenuBar(v, pane, true).getMenu(1);
        Printed.err(() -> {
            for (int i = 0; i < m.getItemCount(); i++)
                if (m.getItem(i) != null && cfg.get(MenuBar.KEY_VALIDATE_LABEL).equals(m.getItem(i).getText()))
                    m.getItem(i).doClick();
        });
        // With no entry loaded, the count is 11 errors; on faulty.str it is 14.
        assertTrue(pane.getTextArea().getText().endsWith("Summary: 11 errors, 1 warnings\n"), pane.getTextArea().getText());
    }

    @Test
    void editRunsTheTickedEditingFunctions() throws Exception {
        open("faulty.str");
        // Clear unticks every box; then only InsertEntryID is ticked, found by its text in any
        // menu.
        run(db.config.get(MenuBar.KEY_CLEAR_LABEL));
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
                if (bar.getMenu(i).getItem(j) instanceof JCheckBoxMenuItem c && c.getText().equals("InsertEntryID"))
                    c.setSelected(true);
        // A stale error shown before Edit must be gone from the pane afterwards.
        db.errs.add(new EDU.syriria.validator.Error(true, 3, 7, 1, "from before"));
        eta.showErrors();
        run(db.config.get(MenuBar.KEY_EDIT_LABEL));
        // InsertEntryID must have written the entry ID 15000 into _Assembly.Entry_ID.
        assertEquals("15000", db.vals("_Assembly.Entry_ID"));
        assertFalse(eta.getTextArea().getText().contains("from before"));
    }

    @Test
    void selectAllCategoryAndClearTickTheBoxesAndFunctions() throws Exception {
        run(db.config.get(MenuBar.KEY_SELALL_LABEL));
        assertFalse(boxes("Validation").contains("- ") || boxes("Editing").contains("- "));
        run(db.config.get(MenuBar.KEY_CLEAR_LABEL));
        assertFalse(boxes("Validation").contains("+ ") || boxes("Editing").contains("+ "));
        // The category popup is reached through the private field fSelectPopup by reflection.
        // Clicking its Editing item after Clear ticks every Editing box and no Validation box.
        var popup = MenuBar.class.getDeclaredField("fSelectPopup");
        popup.setAccessible(true);
        for (var c : ((JPopupMenu) popup.get(bar)).getComponents())
            if (((JMenuItem) c).getText().equals("Editing"))
                ((JMenuItem) c).doClick();
        assertFalse(boxes("Editing").contains("- "));
        assertFalse(boxes("Validation").contains("+ "));
    }

    /** Open: the calls the action makes once a file is chosen. */
    @Test
    void fileOpenLoadsTheEntry() throws Exception {
        open("clean.str");
        // The clean entry holds two author rows, both carrying entry ID 15000.
        assertEquals("15000;15000", db.vals("_Entry_author.Entry_ID"));
    }

    /** Run -> Load dictionary: the dictionary as ToSTAR writes it fills the tables, and validates alike. */
    @Test
    void loadDictionaryFillsTheTablesTheValidatorReads() throws Exception {
        // ToSTAR writes these six tables from the shared database to a dictionary file, one -t
        // argument per table.
        String dict = "target/menubar/dict.str", tables = "DICT SFCATS TAGS TAGDEPS TAGRELS VALENUMS";
        List<String> args = new ArrayList<>(List.of("-c", db.conf, "-o", dict));
        for (String t : tables.split(" "))
            args.addAll(List.of("-t", t));
        Printed.err(() -> ToSTAR.main(args.toArray(new String[0])));
        Config cfg = new Config(db.conf);
        cfg.set(Config.PROPKEY_DBURL, "jdbc:hsqldb:mem:menubarload");
        ErrorList errs = new ErrorList();
        Validator v = new Validator(errs, cfg, new Star_DB(cfg.getProperties()));
        // The dictionary is loaded into a validator on its own in-memory database.
        v.loadDictionary(new FileReader(dict));
        // The four extra tables are checked as well; each row count must match the shared
        // database's count for that table.
        for (String t : (tables + " INFO ENTRYMANDATORY DATUMTYPES STARCH").split(" ")) {
            String count = "SELECT COUNT(*) FROM " + t;
            ResultSet rs = v.getStar().getConnection().createStatement().executeQuery(count);
            assertTrue(rs.next());
            assertEquals(db.rows(count), rs.getString(1), t);
        }
        open("faulty.str");
        v.load(new FileReader("src/test/resources/entries/faulty.str"));
        // Both validators get the same eight functions and an emptied error list before validating
        // faulty.str, so their printed error lists can be compared line for line.
        for (Validator w : new Validator[] {db.validator, v}) {
            w.deselectAll();
            for (int n : new int[] {0, 1, 2, 3, 5, 10, 11, 12})
                w.select(n);
            w.getErrorList().clear();
            w.validate();
        }
        // This guard keeps the comparison below from passing on two empty lists.
        assertNotEquals(0, errs.size());
        assertEquals(Printed.out(() -> db.errs.printErrors(System.out)), Printed.out(() -> errs.printErrors(System.out)));
    }
}
