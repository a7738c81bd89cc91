/*
 * Normalizes stored entry values in place. A first pass trims every non-null value other than '?'
 * and collapses each run of two or more whitespace characters to a single space, skipping rows
 * with delimiter code 11. A second pass trims software vendor names and drops everything before
 * the last spaced hyphen. Both passes reuse one prepared UPDATE keyed by value ID and are
 * committed together at the end of edit. main loads a config, connects, runs edit and exits with
 * status 1 on failure.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Function removes leading/trailing whitespace and collapses multiple spaces to a single space.
 * 
 */
public class TrimValues extends EditingFunction {
    //{{{ Constants
    public static final int NUMBER = 74;
    /**
     * Tag name and saveframe category joined into the vendor query text; they must match
     * TAGS.TAGNAME and TAGS.SFCAT exactly.
     */
    public static final String TAG_VENDOR = "_Vendor.Name";
    public static final String SFCAT_SW = "software";
    //}}}

    //{{{ Constructor
    public TrimValues(ErrorList errs, Config conf, Stardb sdb) {
        super(errs, conf, sdb);
        fNum = NUMBER;
        fName = className(this.getClass().getName());
        init(NUMBER);
    }
    //}}}

    public boolean edit(boolean interactive) {
        try {
            Statement stmt = fStar.getQueryStatement();
            PreparedStatement pstmt = fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE ID=?");
            // The '?' marker is left alone, while '.' still passes through and comes back
            // unchanged.
            ResultSet res = stmt.executeQuery("SELECT ID,VAL,DELIMITER FROM ENTRYVALS WHERE VAL IS NOT NULL AND VAL <> '?'");
            while (res.next()) {
                // Leave values with delimiter type 11 untouched
                if (res.getInt(3) == 11) {
                    continue;
                }
                String str = res.getString(2).trim();
                // Only runs of two or more are replaced, so "a  b\t\tc" becomes "a b c" but a lone
                // tab in "a\tb" stays a tab.
                str = str.replaceAll("\\s{2,}", " ");
                pstmt.setString(1, str);
                pstmt.setInt(2, res.getInt(1));
                pstmt.executeUpdate();
            }
            // Strip any prefix up to a " - " separator from software vendor names
            res = stmt.executeQuery("SELECT v.ID,v.VAL FROM ENTRYVALS v JOIN TAGS t ON t.SEQ=v.SEQ WHERE t.TAGNAME='" + TAG_VENDOR + "' AND t.SFCAT='" + SFCAT_SW + "' AND v.VAL IS NOT NULL");
            while (res.next()) {
                String str = res.getString(2).trim();
                // The greedy .+ backtracks to the last separator, so "Acme - Lab - Suite" becomes
                // "Suite"; a name with no spaced hyphen is only trimmed.
                str = str.replaceAll("^(.+)\\s+-\\s+", "");
                pstmt.setString(1, str);
                pstmt.setInt(2, res.getInt(1));
                pstmt.executeUpdate();
            }
            // JDBC commit throws when auto-commit is on, so it is called only when the updates are
            // still pending.
            if (!pstmt.getConnection().getAutoCommit()) {
                pstmt.getConnection().commit();
            }
            pstmt.close();
            res.close();
            stmt.close();
            return true;
        } catch (SQLException e) {
            System.err.println(e);
            e.printStackTrace();
            // A database failure is reported as one CRIT error with no position (-1, -1), and edit
            // returns false.
            if (fErrs != null) {
                fErrs.add(new EDU.syriria.validator.Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
            }
        }
        return false;
    }

    //{{{ main
    public static void main(String [] args) {
        long start = System.currentTimeMillis();
        ErrorList errs = new ErrorList();
        Config conf;
        if (args.length > 0) {
            if (args[0].equals("-h")) {
                System.err.print("Usage: java ");
                System.err.print(TrimValues.class.getName());
                System.err.println(" [config file]");
                return;
            } else {
                conf = new Config(args[0]);
            }
        } else {
            conf = new Config();
        }
        Stardb star = new Star_DB(conf.getProperties());
        TrimValues fn = new TrimValues(errs, conf, star);
        star.connect(true);
        System.err.printf("DB open: %d ms\n", System.currentTimeMillis() - start);
        boolean rc = fn.edit(false);
        System.err.printf("Edited: %d ms\n", System.currentTimeMillis() - start);
        star.disconnect();
        if (errs.size() > 0) {
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.printf("Elapsed: %d ms\n", System.currentTimeMillis() - start);
        if (!rc) {
            System.exit(1);
        }
    }
    //}}}
}
