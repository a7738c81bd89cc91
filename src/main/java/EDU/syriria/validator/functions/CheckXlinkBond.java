/*
 * Warns about entity saveframes that list CYS more than once under _Entity_comp_index.Comp_ID but
 * have no _Bond row naming them. validate first counts the CYS values per saveframe name and tag
 * line and keeps the saveframes with more than one as (line, name) pairs. A second query then
 * reads the Entity_label values of _Bond rows that also hold CYS, and each saveframe named there
 * is removed from the list. Whatever is left is reported. main loads a config, opens the database,
 * runs validate once and prints the sorted errors with timings.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Pair;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

/** 
 * Check for _Bond loop in entities with more than one CYS.
*/
public class CheckXlinkBond extends ValidationFunction {

    private static final boolean DEBUG = false;
    private static final boolean PROFILE = false;

    public static final int NUMBER = 30;
    public static final String RESIDUE = "CYS";
    public static final String SEQ_TAG = "_Entity_comp_index.Comp_ID";
    /**
     * LIKE pattern in which % matches any suffix, so every _Bond.Entity_label_ column of a bond
     * row is read.
     */
    public static final String BOND_TAG = "_Bond.Entity_label_%";

    public CheckXlinkBond(ErrorList errList, Config config) {
	super(errList, config);
	fNum = NUMBER;
	fName = className(getClass().getName());
	init(NUMBER);
    }

    @Override
    public boolean validate(java.sql.Connection conn) {
	boolean returnValue = true;
	java.sql.ResultSet rs = null;
	java.sql.Statement stat = null;
	StringBuilder query = new StringBuilder();

	try {
	    // One read-only statement serves both queries; the second executeQuery replaces the first
	    // result set.
	    stat = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
		                        java.sql.ResultSet.CONCUR_READ_ONLY);

	    // Find saveframes with more than one CYS
	    java.util.ArrayList<Pair> badEntities = new java.util.ArrayList<Pair>();
	    query.append("SELECT s.NAME,count(*),t.LINE FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID JOIN ENTRYSFS s ON s.ID=t.SFID WHERE v.VAL='");
	    query.append(RESIDUE);
	    query.append("' AND t.NAME='");
	    query.append(SEQ_TAG);
	    query.append("' GROUP BY s.NAME,t.LINE");
	    rs = stat.executeQuery(query.toString());
	    while (rs.next()) {
		if (rs.getInt(2) > 1)
		    badEntities.add(new Pair(rs.getInt(3), rs.getString(1)));
	    }
	    // With no candidate saveframes there is nothing to check, so the bond query is skipped.
	    if (badEntities.size() < 1) {
		stat.close();
		return true;
	    }

	    // Look for matching _Bond loops
	    query.setLength(0);
	    query.append("SELECT DISTINCT v2.VAL FROM ENTRYVALS v1 JOIN ENTRYVALS v2 ON ");
	    query.append("v2.LOOPROW=v1.LOOPROW AND v2.LOOPID=v1.LOOPID JOIN ENTRYTAGS t ON ");
	    query.append("v2.TAGID=t.ID WHERE t.NAME LIKE '");
	    query.append(BOND_TAG);
	    query.append("' AND v1.VAL='");
	    query.append(RESIDUE);
	    query.append('\'');
	    rs = stat.executeQuery(query.toString());
	    while (rs.next()) {
		java.util.Iterator<Pair> iter = badEntities.iterator();
		while (iter.hasNext()) {
		    Pair entity = iter.next();
		    // Compared with the saveframe name held as the pair's second element; the break
		    // removes at most one list entry per returned label.
		    if (entity.getSecond().equals(rs.getString(1))) {
			iter.remove();
			break;
		    }
		}
	    }
	    for (Pair entity : badEntities) {
		// Each remaining saveframe gets one warning at the line stored with it.
		fErrs.add(new Error(Severity.WARN, NUMBER, 0,
		                    (Integer)entity.getFirst(),
				    "More than 1 CYS and no CYS cross-link bond in saveframe %s", 
				    entity.getSecond()));
		returnValue = false;
	    }
	    stat.close();
	    badEntities.clear();
	}
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    // A failure in either query becomes one critical error with no line, and the method
	    // returns false.
	    fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
			          -1,
			          "Caught exception, check error output"));
	    returnValue = false;
	}
	return returnValue;
    }

    public static void main(String args[]) {
	long start = System.currentTimeMillis();
	ErrorList errs = new ErrorList();
	Config config;
	if (args.length > 0) {
	    if (args[0].equals("-h")) {
		System.err.println("Usage: java EDU.syriria.validator.functions.CheckXlinkBond [config file]");
		return;
	    }
	    config = new Config(args[0]);
	}
	else {
	    config = new Config();
	}
	Stardb stardb = new Star_DB(config.getProperties());
	CheckXlinkBond v = new CheckXlinkBond(errs, config);
	stardb.connect(true);
	System.err.println("DB open: " + (System.currentTimeMillis() - start));
	v.validate(stardb.getConnection());
	System.err.println("Validated: " + (System.currentTimeMillis() - start));
	stardb.disconnect();
	if (errs.size() > 0) {
	    errs.sort();
	    errs.printErrors(System.out);
	}
	System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
    }

}
