/*
 * Clears the PRECOMMENT column in five entry tables of the STAR database through one statement
 * obtained from the Stardb object. It then commits if the connection is not in auto-commit mode.
 * The constructor registers the function under number 90. edit does the work and reports any
 * exception as one error in the shared ErrorList. main builds a Config, opens the database, runs
 * edit, prints the collected errors and exits with status 1 when edit fails.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;

import java.sql.Statement;

// RemoveComments removes all comments from stardb
public class RemoveComments extends EditingFunction {
    /**
     * Function number: stored in fNum, passed to init, and used as the source number of the error
     * that edit reports.
     */
    public static final int NUMBER = 90;

    /** Creates new checker object.
     * @param errs ErrorList object to report errors in
     * @param conf Config object containing validator configuration parameters
     * @param star Stardb object containing the data
     */
    public RemoveComments(ErrorList errs, Config conf, Stardb star) {
        super(errs, conf, star);
        fNum = new Integer(NUMBER);
        fName = className(getClass().getName());
        init(NUMBER);
    }

    /** Removes all comments from STAR database
     * @param interactive not used
     * @return true if no errors occured, false otherwise
     */
    public boolean edit(boolean interactive) {
        try {
            Statement st = fStar.getStatement();
            // No update has a WHERE clause, so every row of each table loses its comment; all five
            // run in this order on the same statement.
            st.executeUpdate("UPDATE ENTRYINFO SET PRECOMMENT = NULL");
            st.executeUpdate("UPDATE ENTRYSFS SET PRECOMMENT = NULL");
            st.executeUpdate("UPDATE ENTRYLOOPS SET PRECOMMENT = NULL");
            st.executeUpdate("UPDATE ENTRYTAGS SET PRECOMMENT = NULL");
            st.executeUpdate("UPDATE ENTRYVALS SET PRECOMMENT = NULL");
            // Commit is called only when auto-commit is off, because JDBC rejects commit on an
            // auto-commit connection, where each update is already committed.
            if (!st.getConnection().getAutoCommit()) {
                st.getConnection().commit();
            }
            st.close();
            return true;
            
        } catch (Exception e) {
            // Any failure, including one part-way through the five updates, ends edit with false
            // and adds one error whose two position fields are -1.
            System.err.println(e.getMessage());
            e.printStackTrace();
            if (fErrs != null) {
                fErrs.add(new EDU.syriria.validator.Error(true, NUMBER, -1, -1, "DB exception, check error output"));
            }
            return false;
        }
    }
    
    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        ErrorList errs = new ErrorList();
        Config conf = null;
        Stardb star = null;
        if (args.length > 0) {
            if (args[0].equals("-h")) {
                System.err.print("Usage: java ");
                System.err.print(RemoveComments.class.getName());
                System.err.println(" [config file]");
                return;
            }
            conf = new Config(args[0]);
        } else {
            conf = new Config();
        }
        // The database object is built from the config properties, and connect(true) is called
        // only after the function exists and before edit runs.
        star = new Star_DB(conf.getProperties());
        RemoveComments chk = new RemoveComments(errs, conf, star);
        star.connect(true);
        System.err.println("DB open: " + (System.currentTimeMillis() - start));
        boolean rc = chk.edit(false);
        System.err.println("Edited: " + (System.currentTimeMillis() - start));
        star.disconnect();
        // Sorted errors go to standard output, while timings and messages go to standard error.
        if (errs.size() > 0) {
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
        if (!rc) {
            System.exit(1);
        }
    }

}
