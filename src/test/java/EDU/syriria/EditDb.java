package EDU.syriria;

import EDU.syriria.nmrstar.dictionary.Load;
import EDU.syriria.nmrstar.dictionary.ValidatorDB;
import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.valdb.CsvToStar;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Validator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.Properties;

/**
 * Test helper: a mem database NAME holding the stand-in dictionary (Load, ValidatorDB and
 * Dictionary.constraints as the README runs them) and reference data (CsvToStar, StarToDb) and the settings file target/NAME/validator.properties.
 */
public final class EditDb {
    public final String name, conf;
    public final Config config;
    public final Stardb star;
    public final ErrorList errs = new ErrorList();
    public Validator validator;

    public EditDb(String name) throws Exception {
        this.name = name;
        Path dir = Files.createDirectories(Path.of("target", name));
        Properties p = new Properties();
        try (FileReader r = new FileReader("conf/validator.properties")) { p.load(r); }
        p.setProperty("DB.Url", "jdbc:hsqldb:mem:" + name);
        p.putIfAbsent("Validator.maxerrors", "50");
        p.putIfAbsent("Validator.functions", "0");
        for (int n = 0; n <= 200; n++)
            p.putIfAbsent(Config.PROPKEY_FUNCCATPREFIX + n, n < 69 ? "Validation" : "Editing");
        conf = dir.resolve("validator.properties").toString();
        try (FileWriter w = new FileWriter(conf)) { p.store(w, null); }
        Properties l = new Properties();
        try (FileReader r = new FileReader("conf/loader.properties")) { l.load(r); }
        l.setProperty("DB.Url", "jdbc:hsqldb:mem:" + name + "src");
        try (FileWriter w = new FileWriter(dir.resolve("loader.properties").toString())) { l.store(w, null); }
        Printed.err(() -> Printed.out(() -> {
            Load.main(new String[] {"-c", dir.toString()});
            ValidatorDB.main(new String[] {"-m", "0", "-c", dir.toString(), "-e", "stubs/data/dictionary/extra-enums.txt"});
        }));
        config = new Config(conf);
        star = new Star_DB(config.getProperties());
        star.connect(true);
        CreateSchema.createSchema(star.getConnection(), p.getProperty("Dictionary.constraints"), null, errs);
        CreateSchema.createSchema(star.getConnection(), p.getProperty("Refdata.schema"), null, errs);
        String ref = Printed.out(() -> CsvToStar.main(new String[] {"stubs/data/refdata"}));
        Printed.err(() -> new StarToDb(star.getConnection(), null, null).load(new BufferedReader(new StringReader(ref))));
        CreateSchema.createSchema(star.getConnection(), p.getProperty("Refdata.constraints"), null, errs);
    }

    /** Loads an entry of src/test/resources/entries through Validator.load. */
    public EditDb load(String entry) throws Exception {
        validator = new Validator(errs, config, star);
        if (!validator.load(new FileReader("src/test/resources/entries/" + entry)))
            throw new IllegalStateException("load failed: " + errs);
        return this;
    }

    /** The rows of a query, columns joined by ',' and rows by ';'. */
    public String rows(String sql, String... params) throws Exception {
        StringBuilder b = new StringBuilder();
        try (PreparedStatement st = star.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                st.setString(i + 1, params[i]);
            ResultSet rs = st.executeQuery();
            while (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    b.append(i > 1 ? "," : b.length() > 0 ? ";" : "").append(rs.getString(i));
        }
        return b.toString();
    }

    /** The values of one tag, in row order. */
    public String vals(String tag) throws Exception {
        return rows("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME=? ORDER BY v.ID", tag);
    }
}
