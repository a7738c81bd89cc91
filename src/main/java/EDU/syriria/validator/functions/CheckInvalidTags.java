package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Dictionary;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Check for invalid tag names in the supplied entry
 *
 */
public class CheckInvalidTags extends ValidationFunction {

    private static final boolean DEBUG = false;

    /**
     * Identification number of this check.
     */
    public static final int NUMBER = 1;


    /**
     * Constructor: call parent constructor and initialize check parameters.
     *
     * @param errs the error list to write errors to.
     * @param config the configuration.
     */
    public CheckInvalidTags(ErrorList errs, Config config) {
        super(errs, config);

        fNum = CheckInvalidTags.NUMBER;
        fName = className(getClass().getName());
        init(NUMBER);
    }


    /**
     * Check on the combination of tags and tag types. The check itself runs as
     * a database JOIN between entry and dictionary tables that returns all
     * mismatches between the rows.
     *
     * @param st a statement object.
     * @param rs the corresponding result set.
     * @return true if everythings checks out fine, false otherwise.
     */
    private boolean checkInvalidTags(Statement st, ResultSet rs) {
        boolean ok = true;
        try {
            // Find all unknown tags
            rs = st.executeQuery("SELECT LINE,NAME FROM ENTRYTAGS WHERE SEQ IS NULL ORDER BY LINE");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR, NUMBER, 0, rs.getInt(1), "Unknown tag %s", rs.getString(2)));
                ok = false;
            }

            // Find invalid tag usage, handle _Saveframe_category invalidations.
            rs = st.executeQuery("SELECT e.LINE,e.NAME,t.MANDATORY,e.SFID,s.CATEGORY,e.SEQ,t.LOOPMANDATORY FROM ENTRYTAGS e JOIN ENTRYSFS s ON s.ID=e.SFID JOIN TAGS t ON t.SEQ=e.SEQ WHERE e.SEQ IS NOT NULL ORDER BY e.LINE");
            char mand;
            while (rs.next()) {
                mand = Dictionary.checkOverride(st.getConnection(), rs.getString(5), rs.getInt(4), rs.getInt(6));
                if (mand == 0)
                    mand = rs.getString(3).charAt(0);
                if (mand == 'I') {
                    rs.getString(7);
                    if (!rs.wasNull()) {
                        if (rs.getString(7).charAt(0) == 'Y')
                            mand = Dictionary.checkLoopMandatory(st.getConnection(), rs.getInt(4), rs.getString(2));
                    }
                }
                if (mand == 'I') {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 6, rs.getInt(1), "Invalid tag: %s", rs.getString(2)));
                    ok = false;
                }
            }
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
            ok = false;
        }
        return ok;
    }

    /**
     * Check whether all loop tags were put in a loop. The function should only
     * be called after some tags have been declared unknown, since it uses the
     * JOIN between the entry and dictionary tables and returns everything.
     *
     * @param st a statement object.
     * @param rs the corresponding result set.
     * @return true if everything checks out fine, false otherwise.
     */
    private boolean checkLoopTags(Statement st, ResultSet rs) {
        boolean ok = true;
        try {
            // Find all tags that should be in a loop, but aren't
            rs = st.executeQuery("SELECT DISTINCT t.LINE,t.NAME FROM ENTRYTAGS t JOIN TAGS d ON d.SEQ=t.SEQ WHERE d.LOOPFLAG='Y'AND t.SEQ IS NOT NULL AND t.LOOPID IS NULL ORDER BY t.LINE");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR, NUMBER, 1, rs.getInt(1), "Tag not in loop: %s", rs.getString(2)));
                ok = false;
            }
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
            ok = false;
        }
        return ok;
    }

    /**
     * Check whether all free tags are out of loops. The function should only be
     * called after some tags have been declared unknown, since it uses the
     * JOIN between the entry and dictionary tables and returns everything.
     *
     * @param st a statement object.
     * @param rs the corresponding result set.
     * @return true if everything checks out fine, false otherwise.
     */
    private boolean checkFreeTags(Statement st, ResultSet rs) {
        boolean ok = true;
        try {
            // Find all tags that are in loops but shouldn't be
            rs = st.executeQuery("SELECT DISTINCT t.LINE,t.NAME FROM ENTRYTAGS t JOIN TAGS d ON d.SEQ=t.SEQ WHERE d.LOOPFLAG='N' AND t.SEQ IS NOT NULL AND t.LOOPID IS NOT NULL ORDER BY t.LINE");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR, NUMBER, 2, rs.getInt(1), "Free tag in loop: %s", rs.getString(2)));
                ok = false;
            }
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
            ok = false;
        }
        return ok;
    }

    /**
     * Check whether there are any tags without a category name, and whether
     * the tag category changes within a loop.
     *
     * @param st a statement object.
     * @param rs the corresponding result set.
     * @return true if everything checks out fine, false otherwise.
     */
    private boolean checkTagCategories(Statement st, ResultSet rs) {
        boolean ok = true;
        try {
            // Check for invalid names
            rs = st.executeQuery("SELECT DISTINCT NAME,LINE FROM ENTRYTAGS WHERE NAME NOT LIKE '%.%'");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR, NUMBER, 3, rs.getInt(2), "Tag without category: %s", rs.getString(1)));
                ok = false;
            }

            // Check for tag category changes within a loop
            List<String> loopIds = new ArrayList<String>();
            PreparedStatement lpst = st.getConnection().prepareStatement("SELECT NAME,LINE FROM ENTRYTAGS WHERE LOOPID=?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = st.executeQuery("SELECT DISTINCT LOOPID FROM ENTRYTAGS WHERE LOOPID IS NOT NULL ORDER BY LOOPID");
            while (rs.next()) {
                loopIds.add(rs.getString(1));
            }

            String tag;
            int loopid, pos, line;
            for (String cloopid : loopIds) {
                loopid = Integer.parseInt(cloopid);
                lpst.setInt(1, loopid);
                rs = lpst.executeQuery();
                String prevLoopCat = null;
                while (rs.next()) {
                    tag = rs.getString(1);
                    pos = tag.indexOf('.');
                    if (prevLoopCat == null)
                        prevLoopCat = pos < 0 ? tag : tag.substring(0, pos);
                    else if (tag.length() > prevLoopCat.length() && prevLoopCat.equals(tag.substring(0, prevLoopCat.length()))) {
                        continue;
                    } else {
                        line = rs.getInt(2);
                        fErrs.add(new Error(Severity.ERR, NUMBER, 4, line, "Tag category changed, was: %s", prevLoopCat));
                        prevLoopCat = null;
                        ok = false;
                    }
                }
                prevLoopCat = null;
            }
            loopIds.clear();
            lpst.close();
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
            ok = false;
        }
        return ok;
    }

    /**
     * Check for duplicate tags within the same saveframe.
     *
     * @param st a statement object.
     * @param rs the corresponding result set.
     * @return true if everything checks out fine, false otherwise.
     */
    private boolean checkDuplicateTags(Statement st, ResultSet rs) {
        boolean ok = true;
        try {
            // Check for duplicate tags
            rs = st.executeQuery("SELECT b.LINE,a.LINE,b.NAME FROM ENTRYTAGS a JOIN ENTRYTAGS b ON a.NAME=b.NAME AND a.SFID=b.SFID WHERE a.ID<>b.ID");
            while (rs.next()) {
                fErrs.add(new Error(Severity.ERR, NUMBER, 5, rs.getInt(1), "Duplicate tag: %s (also in line %d)", rs.getString(3), rs.getInt(2)));
                ok = false;
            }
        } catch(Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "Caught exception, check error output"));
            ok = false;
        }
        return ok;
    }


    /**
     * Run checks on combination of tags and tag types.
     *
     * @param c a live connection to the entry's DB table.
     * @return true if everything checks out fine, false otherwise.
     */
    public boolean validate(Connection c) {
        boolean ok = true;
        try {
            ResultSet rs = null;
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            if (!checkInvalidTags(st, rs)) ok = false;
            if (!checkLoopTags(st, rs)) ok = false;
            if (!checkFreeTags(st, rs)) ok = false;
            if (!checkTagCategories(st, rs)) ok = false;
            if (!checkDuplicateTags(st, rs)) ok = false;

            if (rs != null) rs.close();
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
                System.err.println("Usage: java EDU.syriria.validator.functions.CheckInvalidTags [config file]");
                return;
            }
            config = new Config(args[0]);
        } else {
            config = new Config();
        }

        Stardb db = new Star_DB(config.getProperties());
        CheckInvalidTags check = new CheckInvalidTags(errs, config);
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
