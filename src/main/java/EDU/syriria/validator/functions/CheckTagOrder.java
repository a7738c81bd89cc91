/*
 * Checks, within each save frame, that tags in ENTRYTAGS that have a sequence number keep
 * non-decreasing SEQ order as their line numbers rise. validate makes one pass over a query
 * ordered by SFID then LINE, compares each tag with the one before it in the same frame and adds
 * an error for each inversion. main builds a Config, connects, runs validate and prints the sorted
 * errors along with timings.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CheckTagOrder extends ValidationFunction {

    /* Check regular tag orders */

    public static final int NUMBER = 5;

    public CheckTagOrder(ErrorList errs, Config conf) {
        super(errs, conf);

        // Save our number
        fNum = NUMBER;

        // Extract our name from class name
        fName = className(this.getClass().getName());

        // Initalize error list item
        init(NUMBER);
    }

    public boolean validate(Connection conn) {

        // Class uses fErrs & fConf to push collected errors

        ResultSet rs = null;
        Statement stat = null;
        boolean rc = true;
        try {
            stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Ordering by SFID then LINE puts each frame's tags in file order, so a single pass
            // can compare neighbours.
            rs = stat.executeQuery("SELECT LINE,SEQ,SFID,NAME FROM ENTRYTAGS" +
                    " WHERE SEQ IS NOT NULL ORDER BY SFID,LINE");
            int lastsfid = -1;
            int lastseq = -1;
            String lasttag = null;
            while(rs.next()) {

                // Check for sfid change
                if(lastsfid < 0 || rs.getInt(3) != lastsfid) {
                    // A new frame restarts the comparison; lastseq -1 lets the first tag of a
                    // frame pass unchecked.
                    lastsfid = rs.getInt(3);
                    lastseq = -1;
                }

                // Check sequence
                if(lastseq >= 0 && rs.getInt(2) < lastseq) {
                    // Only adjacent tags are compared: SEQ 3, 1, 2 gives one error (1 after 3),
                    // then 2 after 1 passes because lastseq has moved to 1.
                    fErrs.add(new Error(Severity.ERR, NUMBER, 0, rs.getInt(1),
                            "Invalid tag order: %s (%d) should be before %s (%d)",
                            rs.getString(4), rs.getInt(2), lasttag, lastseq));
                    rc = false;
                }
                lastseq = rs.getInt(2);
                lasttag = rs.getString(4);
            }
            stat.close();
            // True only if no inversion was found.
            return rc;
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            // Put a general error on the list so STARVALID knows
            fErrs.add(new Error(Severity.ERR, NUMBER, -1, -1, "DB exception, check error output"));
            // Any exception returns false after an ERR with code -1 that is tied to no line.
            return false;
        }

    }

    public static void main(String argv[]) {

        long start = System.currentTimeMillis();

        ErrorList errs = new ErrorList();

        Config conf = null;
        // One optional argument: a config file, or -h to print usage and exit with status 1.
        if(argv.length > 0) {
            if(argv[0].equals("-h")) {
                System.err.println("Usage: java EDU.syriria.validator.functions.CheckTagOrder [config file]");
                System.exit(1);
            } else {
                conf = new Config(argv[0]);
            }
        } else {
            conf = new Config();
        }

        Stardb star = new Star_DB(conf.getProperties());

        CheckTagOrder chk = new CheckTagOrder(errs, conf);

        star.connect(true);

        // Timings on stderr are milliseconds since start.
        System.err.println("DB open: " + (System.currentTimeMillis() - start));

        chk.validate(star.getConnection());

        System.err.println("Validated: " + (System.currentTimeMillis() - start));

        star.disconnect();

        // Sort and print errors
        if(errs.size() > 0) {
            errs.sort();
            errs.printErrors(System.out);
        }

        System.err.println("Elapsed: " + (System.currentTimeMillis() - start));

    }

}
