package EDU.syriria.stardb;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Generic JDBC STAR database. The settings come from a properties file (DB.Driver, DB.Url,
 * DB.User, DB.Password and the script keys DB.schema, DB.constraints, ...).
 */
public class Star_DB extends Stardb {
    /** Default config file in the user's home directory. */
    public static final String DEF_PROPFILE = "stardb.properties";
    /** Used when the default file is missing. */
    public static final String ALT_PROPFILE = "validator.properties";

    /// Reads ~/stardb.properties, or ~/validator.properties when that is missing.
    public Star_DB() {
        this(defaultFile());
    }

    /// Reads the named properties file; an unreadable file is reported and leaves no settings.
    public Star_DB(String conffile) {
        super(new Properties());
        try (FileInputStream in = new FileInputStream(conffile)) {
            fProps.load(in);
        } catch (Exception e) {
            System.err.println("Cannot load configuraton file " + conffile);
            System.err.println(e.getLocalizedMessage());
        }
    }

    /// Uses (and shares) the given properties.
    public Star_DB(Properties props) {
        super(props);
    }

    private static String defaultFile() {
        String home = System.getProperty("user.home") + File.separatorChar;
        if (new File(home + DEF_PROPFILE).exists())
            return home + DEF_PROPFILE;
        return home + ALT_PROPFILE;
    }
}
