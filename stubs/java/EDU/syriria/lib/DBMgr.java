/*
 * Stand-in for the DBMgr class of the outside EDU.syriria.lib library, which cannot be had.
 * Only what ValidatorDB and AddEnumerations call: it opens a JDBC connection from the DB.Driver,
 * DB.Url, DB.User and DB.Password keys, hands it out, and commits and closes it.
 */
package EDU.syriria.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Holds one database connection made from connection properties.
 */
public class DBMgr
{
    private java.util.Properties fProps = null;
    private Connection fConn = null;

    /**
     * @param props  properties with the DB.* connection keys.
     */
    public DBMgr(java.util.Properties props)
    {
        fProps = props;
    }

    /**
     * Opens the connection unless one is open already.
     *
     * @param autoCommit  auto-commit mode of the connection.
     * @return true once connected.
     * @throws ClassNotFoundException  Thrown if the JDBC driver cannot be found.
     * @throws SQLException  Thrown on database errors.
     */
    public boolean connect(boolean autoCommit) throws ClassNotFoundException, SQLException
    {
        if (fConn == null || fConn.isClosed())
        {
            Class.forName(fProps.getProperty("DB.Driver"));
            fConn = DriverManager.getConnection(fProps.getProperty("DB.Url"),
                            fProps.getProperty("DB.User"),
                            fProps.getProperty("DB.Password"));
        }
        fConn.setAutoCommit(autoCommit);
        return true;
    }

    /**
     * @return The connection, or null before connect().
     */
    public Connection getConnection()
    {
        return fConn;
    }

    /**
     * Commits and closes the connection; database errors are printed, not thrown.
     */
    public void close()
    {
        try
        {
            if (fConn != null && !fConn.isClosed())
            {
                if (!fConn.getAutoCommit())
                    fConn.commit();
                fConn.close();
            }
        }
        catch (SQLException e)
        {
            System.err.println(e.getMessage());
        }
        fConn = null;
    }
}
