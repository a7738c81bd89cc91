package EDU.syriria;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Fixture;
import EDU.syriria.validator.Validator;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Test helper: a connection to the validator test database of Fixture, an entry loader and queries. */
public final class EditDb {
    public final String conf;
    public final Config config;
    public final Stardb star;
    public final ErrorList errs = new ErrorList();
    public Validator validator;

    public EditDb() throws Exception {
        conf = Fixture.conf();
        config = new Config(conf);
        star = new Star_DB(config.getProperties());
        star.connect(true);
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
        return rows(star.getConnection(), sql, params);
    }

    /** The rows of a query on a connection, columns joined by ',' and rows by ';'. */
    public static String rows(Connection c, String sql, String... params) throws Exception {
        StringBuilder b = new StringBuilder();
        try (PreparedStatement st = c.prepareStatement(sql)) {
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
