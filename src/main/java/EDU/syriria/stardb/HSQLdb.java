package EDU.syriria.stardb;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Embedded HSQLDB STAR database. Without an HSQLDB DB.Url it uses the in-memory database
 * jdbc:hsqldb:mem:stardb, which is shut down on disconnect.
 */
public class HSQLdb extends Star_DB {
    public static final String DEF_URL = "jdbc:hsqldb:mem:stardb";

    public HSQLdb(Properties props) {
        super(props);
    }

    public String getUrl() {
        String url = super.getUrl();
        if (url == null || !url.startsWith("jdbc:hsqldb:"))
            return DEF_URL;
        return url;
    }

    /// Closes without commit; an in-memory database is shut down.
    public void disconnect() {
        if (isConnected() && getUrl().startsWith("jdbc:hsqldb:mem:")) {
            try (Statement stat = fConn.createStatement()) {
                stat.execute("SHUTDOWN");
            } catch (SQLException e) {
                System.err.println(e.getLocalizedMessage());
            }
        }
        super.disconnect();
    }
}
