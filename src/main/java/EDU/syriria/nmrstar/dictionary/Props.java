package EDU.syriria.nmrstar.dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Wrapper class around NMR-STAR dictionary properties.
 *
 * @see ToSTAR
 */
public class Props
{
    /**
     * Program's name.
     */
    public static final String PROGNAME = "NMR-STAR dictionary";

    /**
     * Default properties filename.
     */
    public static final String DEF_PROPFILE = "dictionary.properties";

    /**
     * Database driver class property name.
     */
    public static final String DB_DRIVER = "DB.Driver";

    /**
     * Database JDBC URL property name.
     */
    public static final String DB_URL = "DB.Url";

    /**
     * Database username property name.
     */
    public static final String DB_USER = "DB.User";

    /**
     * Database password property name.
     */
    public static final String DB_PASS = "DB.Password";

    /**
     * Script containing SQL statements (filename) to
     * run before table schemas in tables are loaded property name.
     */
    public static final String SCHEMA_SCRIPT = "Schema.pretables";

    /**
     * Property value settings.
     */
    public static final String PROPVAL_DBINT = "integer";
    public static final String PROPVAL_DBSTRING = "string";

    /**
     * Integer database column.
     */
    public static final int INTEGER = 0;

    /**
     * String database column.
     */
    public static final int STRING = 1;

    private Properties fProps = null;
    private String fPropFile = null;

    /**
     * Default constructor.
     */
    public Props()
    {
        fProps = new Properties();
    }

    /**
     * @return The underlying Properties instance.
     */
    public Properties getProperties()
    {
        return fProps;
    }

    /**
     * @return The properties file. If not set by {@link #setPropFile}
     *         this method returns the filename stored in
     *         {@link #DEF_PROPFILE}.
     */
    public String getPropFile()
    {
        // When unset, this returns the bare file name, while load() uses the same name inside the
        // home directory. The two can point at different files.
        if (fPropFile == null)
            return DEF_PROPFILE;

        return fPropFile;
    }

    /**
     * Resets the file from which to load properties.
     *
     * @param pfile  Properties file.
     */
    public void setPropFile(String pfile)
    {
        fPropFile = pfile;
    }

    /**
     * Loads dictionary properties into this object. Uses the file set by
     * {@link #setPropFile}, or {@link #DEF_PROPFILE} in the user's home
     * directory if none was set.
     *
     * @return <CODE>true</CODE> on successful load.
     */
    public boolean load()
    {
        // The default is DEF_PROPFILE in the home directory, e.g. "/home/u/dictionary.properties".
        if (fPropFile == null)
        {
            return load(System.getProperty("user.home") +
                            File.separatorChar + DEF_PROPFILE);
        }

        return load(fPropFile);
    }

    /**
     * Loads dictionary properties into this object.
     *
     * @param pfile  File containing properties.
     *
     * @return <CODE>true</CODE> on successful load.
     */
    public boolean load(String pfile)
    {
        try
        {
            // The name is recorded before opening, so even a failed load makes a later store()
            // write to pfile.
            fPropFile = pfile;
            FileInputStream in = new FileInputStream(pfile);
            // Properties.load adds to or overwrites existing entries without clearing them.
            // Repeated loads therefore merge files.
            try
            {
                fProps.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // Errors are printed and turned into a false return; no exception reaches the caller.
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes out internal properties object to a properties file.
     *
     * @return <CODE>true</CODE> on success.
     */
    public boolean store()
    {
        if (fPropFile == null)
        {
            // With no file set, this writes DEF_PROPFILE relative to the working directory, not
            // the home directory used by load().
            return store(DEF_PROPFILE);
        }

        return store(fPropFile);
    }

    /**
     * Writes out internal properties object to a properties file.
     *
     * @param pfile  File containing properties.
     *
     * @return <CODE>true</CODE> on success.
     */
    public boolean store(String pfile)
    {
        try
        {
            FileOutputStream out = new FileOutputStream(pfile);
            // PROGNAME becomes the header comment line of the written file.
            fProps.store(out, PROGNAME);
        }
        catch (Exception e)
        {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * @param key  Property key.
     * @param val  New property value.
     */
    public void put(String key, String val)
    {
        // Properties.setProperty rejects a null key or value with NullPointerException.
        fProps.setProperty(key, val);
    }

    /**
     * @param key  Property key.
     *
     * @return Property key's value.
     */
    public String get(String key)
    {
        return fProps.getProperty(key);
    }

    /** Prints these props as NAME=VALUE pairs. */
    public void list(PrintStream out)
    {
        // Properties.list shortens values longer than 40 characters, so this output is for
        // reading, not for reloading.
        fProps.list(out);
    }

    /** Prints these props as NAME=VALUE pairs. */
    public void list(PrintWriter out)
    {
        fProps.list(out);
    }

    /**
     * The properties file is set from <CODE>args[0]</CODE> if given,
     * then the properties are loaded and listed to <CODE>System.out</CODE>.
     *
     * @param args  command-line arguments.
     */
    public static void main(String args[])
    {
        Props props = new Props();

        if (args.length > 0)
            props.setPropFile(args[0]);

        // The load result is ignored; on failure the listing shows only whatever entries were
        // already present.
        props.load();
        props.list(System.out);
    }
}
