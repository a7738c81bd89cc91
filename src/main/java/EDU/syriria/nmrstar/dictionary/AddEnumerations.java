package EDU.syriria.nmrstar.dictionary;

import EDU.syriria.lib.DBMgr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Adds enumeration values that are not in the NMR-STAR dictionary to the VALENUMS table of a
 * validation dictionary. The input file has one TAGNAME&lt;TAB&gt;VALUE pair per line; lines
 * starting with # and blank lines are skipped.
 */
public class AddEnumerations {
    private DBMgr fDB = null;

    public AddEnumerations(DBMgr db) {
        fDB = db;
    }

    /**
     * Inserts each pair of file whose tag is in TAGS and whose value is not yet in VALENUMS.
     * Unknown tags and malformed lines are reported on stderr and skipped. Returns false when the
     * database or the file cannot be used.
     */
    public boolean addEnumerations(String file) {
        Connection conn = fDB.getConnection();
        try {
            if ((conn == null) || conn.isClosed()) {
                System.err.println("No validation database for enumerations");
                return false;
            }
            PreparedStatement seqquery = conn.prepareStatement("SELECT SEQ FROM TAGS WHERE TAGNAME=?");
            PreparedStatement valquery = conn.prepareStatement("SELECT SEQ FROM VALENUMS WHERE SEQ=? AND VAL=?");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO VALENUMS (SEQ,VAL) VALUES (?,?)");
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                if ((line.trim().length() < 1) || line.startsWith("#")) {
                    continue;
                }
                int pos = line.indexOf('\t');
                if (pos < 0) {
                    System.err.println("No tab in enumeration line: " + line);
                    continue;
                }
                String tag = line.substring(0, pos).trim();
                String val = line.substring(pos + 1).trim();
                seqquery.setString(1, tag);
                ResultSet rs = seqquery.executeQuery();
                if (! rs.next()) {
                    System.err.println("Tag not in dictionary: " + tag);
                    rs.close();
                    continue;
                }
                int seq = rs.getInt(1);
                rs.close();
                valquery.setInt(1, seq);
                valquery.setString(2, val);
                rs = valquery.executeQuery();
                boolean found = rs.next();
                rs.close();
                if (found) {
                    continue;
                }
                insert.setInt(1, seq);
                insert.setString(2, val);
                insert.executeUpdate();
            }
            in.close();
            insert.close();
            valquery.close();
            seqquery.close();
            if (! conn.getAutoCommit()) {
                conn.commit();
            }
            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }
}
