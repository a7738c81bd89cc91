package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Check for empty loop rows
 *
 */
public class CheckEmptyRows extends ValidationFunction {

    private static final boolean DEBUG = false;

    /**
     * Identification number of this check.
     */
    public static final int NUMBER = 15;


    /**
     * Constructor: call parent constructor and initialize check parameters.
     *
     * @param errs the error list to write errors to.
     * @param config the configuration.
     */
    public CheckEmptyRows(ErrorList errs, Config config) {
        super(errs, config);

        fNum = CheckEmptyRows.NUMBER;
        fName = className(getClass().getName());
        init(NUMBER);
    }


    /**
     * Validate the supplied entry by checking for empty rows.
     *
     * @param c a live connection to the entry's DB table.
     * @return true if everything checks out fine, false otherwise.
     */
    public boolean validate(Connection c) {
        boolean ok = true;

        Statement loopSt = null;
        PreparedStatement loopRowSt = null;
        ResultSet rsLoop = null;
        ResultSet rsLoopRow = null;
        try {
            loopSt = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            loopRowSt = c.prepareStatement("SELECT LINE,VAL FROM ENTRYVALS WHERE LOOPID=? AND LOOPROW=? ORDER BY LINE", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Iterate over the different loop rows and check for an empty row
            rsLoop = loopSt.executeQuery("SELECT DISTINCT LOOPID,LOOPROW FROM ENTRYVALS WHERE LOOPID IS NOT NULL ORDER BY LOOPID,LOOPROW");
            int line;
            String val;
            while (rsLoop.next()) {
                loopRowSt.setInt(1, rsLoop.getInt(1));
                loopRowSt.setInt(2, rsLoop.getInt(2));
                rsLoopRow = loopRowSt.executeQuery();
                if (!rsLoopRow.next()) {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 0, 0, "No rows in loop %d", rsLoop.getInt(1)));
                } else {
                    line = -1;
                    boolean empty = true;
                    do {
                        if (line < 0) {
                            line = rsLoopRow.getInt(1);
                        }
                        val = rsLoopRow.getString(2);
                        if (rsLoopRow.wasNull() || val.equals("?")) {
                            // Check next row
                            continue;
                        } else {
                            empty = false;
                            break;
                        }
                    } while (rsLoopRow.next());
                    if (empty) {
                        fErrs.add(new Error(Severity.ERR, NUMBER, 1, line, "Empty loop row"));
                        ok = false;
                    }
                }
            }
            rsLoop.close();
            loopSt.close();
            if (rsLoopRow != null) rsLoopRow.close();
            loopRowSt.close();
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
            ok = false;
        }
        return ok;
    }

    /**
     * Main: read config file and run all the checks.
     */
    public static void main(String[] args) {
        long start = System.currentTimeMillis();

        ErrorList errs = new ErrorList();

        Config config;
        if (args.length > 0) {
            // Command line spec of property file
            if (args[0].equals("-h")) {
                System.err.println("Usage: java EDU.syriria.validator.functions.CheckEmptyRows [config file]");
                return;
            }
            config = new Config(args[0]);
        } else {
            config = new Config();
        }

        Stardb db = new Star_DB(config.getProperties());
        CheckEmptyRows check = new CheckEmptyRows(errs, config);
        db.connect(true);
        System.err.println("DB open: " + (System.currentTimeMillis() - start));

        check.validate(db.getConnection());
        System.err.println("Validated: " + (System.currentTimeMillis() - start));

        db.disconnect();

        if (errs.size() > 0) {
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
    }

}
