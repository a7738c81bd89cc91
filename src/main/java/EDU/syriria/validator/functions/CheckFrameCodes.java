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

/**
 * Check frame code references against existing saveframes
 *
 */
public class CheckFrameCodes extends ValidationFunction {

    /**
     * Identification number of this check.
     */
    public static final int NUMBER = 10;


    /**
     * Constructor: call parent constructor and initialize check parameters.
     *
     * @param errs the error list to write errors to.
     * @param config the configuration.
     */
    public CheckFrameCodes(ErrorList errs, Config config) {
        super(errs, config);

        fNum = CheckFrameCodes.NUMBER;
        fName = className(getClass().getName());
        init(NUMBER);
    }


    /**
     * Validate the supplied entry by checking that every frame code value
     * refers to an existing saveframe.
     *
     * @param c a live connection to the entry's DB table.
     * @return true if everything checks out fine, false otherwise.
     */
    public boolean validate(Connection c) {
        boolean ok = true;

        ResultSet rs = null;
        try {
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = st.executeQuery("SELECT LINE,VAL FROM ENTRYVALS WHERE DELIMITER=12 AND VAL NOT IN (SELECT NAME FROM ENTRYSFS)");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR, NUMBER, 0, rs.getInt(1), "Saveframe not found: %s", rs.getString(2)));
                ok = false;
            }
            st.close();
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
                System.err.println("Usage: java EDU.syriria.validator.functions.CheckFrameCodes [config file]");
                return;
            }
            config = new Config(args[0]);
        } else {
            config = new Config();
        }

        Stardb db = new Star_DB(config.getProperties());
        CheckFrameCodes check = new CheckFrameCodes(errs, config);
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
