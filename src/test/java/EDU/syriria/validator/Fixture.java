package EDU.syriria.validator;

import EDU.syriria.EditDb;
import EDU.syriria.Printed;
import EDU.syriria.nmrstar.dictionary.Load;
import EDU.syriria.nmrstar.dictionary.ValidatorDB;
import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.valdb.CsvToStar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

/**
 * Test helper: a validator database under target/ built from the stand-in dictionary and
 * reference data by the project's own tools, and a runner that captures what a main prints.
 */
public final class Fixture {
    static final String DIR = "target/validate-test";
    static final String CONF = DIR + "/validator.properties";
    static final String CLEAN = "src/test/resources/entries/clean.str";
    static final String FAULTY = "src/test/resources/entries/faulty.str";
    private static boolean built = false;

    /** Builds the database once per JVM (dictionary, then reference data); returns the config file. */
    public static synchronized String conf() throws Exception {
        if (built) return CONF;
        Path dir = Paths.get(DIR);
        if (Files.exists(dir))
            Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        Files.createDirectories(dir);
        for (String f : new String[] {"loader", "validator", "refdata"})
            Files.writeString(dir.resolve(f + ".properties"), Files.readString(Paths.get("conf/" + f + ".properties"))
                    .replace("jdbc:hsqldb:file:db/", "jdbc:hsqldb:file:" + DIR + "/db/"));
        run(true, () -> Load.main(new String[] {"-c", DIR}));
        run(true, () -> ValidatorDB.main(new String[] {"-m", "0", "-c", DIR, "-e", "stubs/data/dictionary/extra-enums.txt"}));
        Files.writeString(dir.resolve("refdb.str"), run(false, () -> CsvToStar.main(new String[] {"stubs/data/refdata"})));
        Stardb star = new Star_DB(CONF);
        star.connect(true);
        CreateSchema.createSchema(star.getConnection(), "src/main/sql/dictionary-constraints.sql", null, null);
        star.disconnect();
        run(true, () -> CreateSchema.main(new String[] {DIR + "/refdata.properties"}));
        run(true, () -> StarToDb.main(new String[] {"-c", CONF, "-i", DIR + "/refdb.str"}));
        built = true;
        return CONF;
    }

    /** Runs a body and returns what it printed to stdout (err=false) or stderr (err=true); the other is dropped. */
    static String run(boolean err, Printed.Body b) throws Exception {
        return err ? Printed.err(() -> Printed.out(b)) : Printed.out(() -> Printed.err(b));
    }

    /** Runs validator.Main with the test config and returns its standard output. */
    static String main(String... args) throws Exception {
        String[] a = new String[args.length + 2];
        a[0] = "-c"; a[1] = conf();
        System.arraycopy(args, 0, a, 2, args.length);
        return run(false, () -> Main.main(a));
    }

    /** The rows of a query on the test database, columns joined by ',' and rows by ';' (EditDb.rows). */
    static String query(String sql) throws Exception {
        Stardb star = new Star_DB(conf());
        star.connect(true);
        try {
            return EditDb.rows(star.getConnection(), sql);
        } finally {
            star.disconnect();
        }
    }
}
