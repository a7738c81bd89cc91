/*
 * Rewrites the experiment references in loops whose tags are children of _Experiment.ID. The
 * values are "name; sample; conditions" strings, and the matching _Experiment row supplies their
 * ID and bare name. edit finds the saveframe and category pairs to fix through the tag relation
 * table and looks up the entry tag IDs of four _Experiment columns. It then prepares the
 * statements kept in fields and calls fixTable for each pair. fixTable depends on those fields, so
 * it may only run inside edit. When auto-commit is off, edit commits all updates at the end.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

/**
 * Parse the experiment names in loops that refer to _Experiment.ID and fill in
 * the matching experiment ID and name from the _Experiment loop.
 */
public class EditExperimentNames extends EditingFunction {
    
    private static final boolean DEBUG = false;
    public static final int NUMBER = 94;
    public static final String TAG_ID = "_Experiment.ID";
    public static final String TAG_NAME = "_Experiment.Name";
    public static final String TAG_SAMPLE = "_Experiment.Sample_label";
    public static final String TAG_COND = "_Experiment.Sample_condition_list_label";
    public static final String CTAG_ID = "%.Experiment_ID";
    public static final String CTAG_NAME = "%.Experiment_name";

    /**
     * Entry tag IDs of the four _Experiment columns. If any of them stays -1, edit stops before
     * making any update.
     */
    private int fIdTagId = -1;
    private int fNameTagId = -1;
    private int fSampleTagId = -1;
    private int fCondTagId = -1;
    /**
     * Statements prepared in edit and used by fixTable; edit closes all four after the last
     * fixTable call.
     */
    private java.sql.PreparedStatement fTagidQuery = null;
    private java.sql.PreparedStatement fValQuery = null;
    private java.sql.PreparedStatement fExpQuery = null;
    private java.sql.PreparedStatement fStat = null;


    public EditExperimentNames(ErrorList errors, Config config, Stardb sdb) {
        super(errors, config, sdb);
        fNum = NUMBER;
        fName = className(getClass().getName());
	init(NUMBER);
    }

    /**
     * Fill in experiment IDs and names.
     * Returns false if a name has no matching _Experiment row or on error.
     */
    @Override
    public boolean edit(boolean interactive) {
        try {
	    // Finds the entry tag in one saveframe whose dictionary category matches and whose name
	    // matches a LIKE pattern such as %.Experiment_ID.
	    fTagidQuery = fStar.getPreparedQuery("SELECT e.ID FROM ENTRYTAGS e JOIN " +
		                              "TAGS t ON t.SEQ=e.SEQ " +
					      "WHERE e.SFID=? AND t.TAGCAT=?" +
					      " AND e.NAME LIKE ?");
	    fValQuery = fStar.getPreparedQuery("SELECT ID,LOOPROW,VAL,LINE FROM ENTRYVALS " +
		                            "WHERE TAGID=? ORDER BY LOOPROW");
	    boolean rc = true;
	    java.util.ArrayList<Integer> sfids = new java.util.ArrayList<Integer>();
	    java.util.ArrayList<String> tagcats = new java.util.ArrayList<String>();
	    java.sql.Statement queryStat = fStar.getQueryStatement();
	    // TAGRELS links child tags to parent tags. This returns one row per entry tag whose
	    // dictionary parent is _Experiment.ID, giving the saveframe and category to edit.
	    java.sql.ResultSet rs = queryStat.executeQuery("SELECT e.SFID,t2.TAGCAT FROM " +
					  "ENTRYTAGS e JOIN TAGS t2 ON t2.SEQ=e.SEQ " +
					  "JOIN TAGRELS r ON r.CHLDSEQ=t2.SEQ " +
					  "JOIN TAGS t1 ON t1.SEQ=r.PRNTSEQ " +
					  "WHERE t1.TAGNAME='_Experiment.ID' " +
					  "ORDER BY e.SFID");
	    while (rs.next()) {
		sfids.add(rs.getInt(1));
		tagcats.add(rs.getString(2));
	    }
	    queryStat.close();
	    // No tag refers to _Experiment.ID, so there is nothing to edit and the result is true.
	    if (tagcats.size() < 1)
		return true;
	    // Only the first matching row is read for each tag name, and wasNull turns a null ID into
	    // -1.
	    java.sql.PreparedStatement pquery = fStar.getPreparedQuery("SELECT ID FROM ENTRYTAGS WHERE NAME=?");
	    pquery.setString(1, TAG_ID);
	    rs = pquery.executeQuery();
	    if (rs.next()) {
		fIdTagId = rs.getInt(1);
		if (rs.wasNull()) fIdTagId = -1;
	    }
	    pquery.setString(1, TAG_NAME);
	    rs = pquery.executeQuery();
	    if (rs.next()) {
		fNameTagId = rs.getInt(1);
		if (rs.wasNull()) fNameTagId = -1;
	    }
	    pquery.setString(1, TAG_SAMPLE);
	    rs = pquery.executeQuery();
	    if (rs.next()) {
		fSampleTagId = rs.getInt(1);
		if (rs.wasNull()) fSampleTagId = -1;
	    }
	    pquery.setString(1, TAG_COND);
	    rs = pquery.executeQuery();
	    if (rs.next()) {
		fCondTagId = rs.getInt(1);
		if (rs.wasNull()) fCondTagId = -1;
	    }
	    rs.close();
	    pquery.close();
	    // Matching a name needs all four columns, so one missing tag records an error and returns
	    // false with no edits.
	    if (fIdTagId < 0 || fNameTagId < 0 || fSampleTagId < 0 || fCondTagId < 0) {
		if (fErrs != null)
		    fErrs.add(new Error(Severity.ERR, NUMBER, 0,
			                -1,
				       "Invalid or missing _Experiment loop"));
		return false;
	    }
	    // Joins four values from the same loop and row. For each _Experiment row this gives, in
	    // columns 1 to 4, its ID, name, sample label and condition list label.
	    fExpQuery = fStar.getPreparedQuery("SELECT v1.VAL,v2.VAL,v3.VAL,v4.VAL FROM ENTRYVALS " +
		                        "v1 JOIN ENTRYVALS v2 " +
					"ON v2.LOOPID=v1.LOOPID AND v2.LOOPROW=v1.LOOPROW " +
					"JOIN ENTRYVALS v3 " +
					"ON v3.LOOPID=v2.LOOPID AND v3.LOOPROW=v2.LOOPROW " +
					"JOIN ENTRYVALS v4 " +
					"ON v4.LOOPID=v3.LOOPID AND v4.LOOPROW=v3.LOOPROW " +
					"WHERE v1.TAGID=" + fIdTagId + 
					" AND v2.TAGID=" + fNameTagId +
					" AND v3.TAGID=" + fSampleTagId + 
					" AND v4.TAGID=" + fCondTagId);
	    // Updates one value chosen by column tag ID and loop row; fixTable uses it for both the ID
	    // and the name columns.
	    fStat = fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE TAGID=? AND LOOPROW=?");
	    if (tagcats.size() != sfids.size())
		System.err.printf("EditExperimentNames ERROR: %d saveframes, %d " +
			          "tag categories (numbers don't match)\n",
				  sfids.size(), tagcats.size());
	    // A category with a failed match makes the result false, but the remaining categories are
	    // still edited.
	    for (int i = 0; i < tagcats.size(); i++) {
		if (!fixTable(sfids.get(i), tagcats.get(i)))
		    rc = false;
	    }
	    sfids.clear();
	    tagcats.clear();
	    fTagidQuery.close(); fValQuery.close(); fExpQuery.close();
	    // Commits only when auto-commit is off; with auto-commit on, each update has already been
	    // applied.
	    if (!fStat.getConnection().getAutoCommit())
		fStat.getConnection().commit();
	    fStat.close();
	    return rc;
	}
	catch (java.sql.SQLException e) {
	    System.err.println(e);
	    e.printStackTrace();
	    if (fErrs != null) {
		fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
			                -1,
				        "DB exception, check error output"));
	    }
	}
	return false;
    }

    /**
     * Handles one category's loop in one saveframe. For each Experiment_name value, it finds the
     * matching _Experiment row. It writes that row's ID into Experiment_ID and the bare name into
     * Experiment_name at the same loop row. Returns false if any name has no match.
     */
    private boolean fixTable(int sfid, String tagcat) throws java.sql.SQLException {
	boolean rc = true;
	java.sql.ResultSet rs = null;
	java.sql.ResultSet exp_rs = null;
	fTagidQuery.setInt(1, sfid);
	fTagidQuery.setString(2, tagcat);
	fTagidQuery.setString(3, CTAG_ID);
	rs = fTagidQuery.executeQuery();
	// Uses the first row; a category without both tags in this saveframe has nothing to edit.
	if (!rs.next())
	    return rc;
	int idTagId = rs.getInt(1);
	fTagidQuery.setString(3, CTAG_NAME);
	rs = fTagidQuery.executeQuery();
	if (!rs.next())
	    return rc;
	int nameTagId = rs.getInt(1);
	fValQuery.setInt(1, nameTagId);
	rs = fValQuery.executeQuery();
	String name;
	// Rows arrive in LOOPROW order; null, ? and . mark empty values and are skipped.
	while (rs.next()) {
	    name = rs.getString(3);
	    if (rs.wasNull() || name.equals("?") || name.equals("."))
		continue;
	    // expected format: "<name>; <sample>; <conditions>"
	    String fields[] = name.split(";\\s");
	    // Any other field count is logged and the row is left unchanged, without making the result
	    // false.
	    if (fields.length != 3) {
		System.err.printf("EditExperimentNames ERROR: %d fields in experiment " +
			          "name (%s)\n", fields.length, tagcat);
		for (int i = 0; i < fields.length; i++)
		    System.err.println(fields[i]);
		continue;
	    }
	    fields[1] = fields[1].replaceAll("\\s", "_");
	    fields[2] = fields[2].replaceAll("\\s", "_");
	    String matched = null;
	    boolean found = false;
	    // The whole _Experiment loop is read again for every name. The first row whose name,
	    // sample and conditions all equal the parsed fields wins, and an empty value in any
	    // compared column skips that row.
	    exp_rs = fExpQuery.executeQuery();
	    while (exp_rs.next()) {
		matched = exp_rs.getString(2);
		if (exp_rs.wasNull() || matched.equals(".") || matched.equals("?"))
		    continue;
		if (!matched.equals(fields[0]))
		    continue;
		matched = exp_rs.getString(3);
		if (exp_rs.wasNull() || matched.equals(".") || matched.equals("?"))
		    continue;
		if (!matched.equals(fields[1]))
		    continue;
		matched = exp_rs.getString(4);
		if (exp_rs.wasNull() || matched.equals(".") || matched.equals("?"))
		    continue;
		if (!matched.equals(fields[2]))
		    continue;
		// A matching row with an empty ID still counts as found but leaves matched null, so it is
		// reported like a missing row.
		matched = exp_rs.getString(1);
		if (exp_rs.wasNull() || matched.equals(".") || matched.equals("?"))
		    matched = null;
		found = true;
		break;
	    }
	    if (!found)
		matched = null;
	    if (matched == null) {
		// Both reporting paths use rs.getInt(4), the LINE of the name value.
		if (fErrs != null)
		    fErrs.add(new Error(Severity.ERR, NUMBER, 1,
				        rs.getInt(4), "No matching row in _Experiment " +
					"loop for %s %s %s", fields[0], fields[1], fields[2]));
		else
		    System.err.printf("ERR:%d:2:%d:No row in _Experiment loop for %s, %s, " +
			              "%s\n", NUMBER, rs.getInt(4), fields[0],
				      fields[1], fields[2]);
		rc = false;
	    }
	    else {
		// Writes the ID first, then replaces the combined string with its first field alone, e.g.
		// NOESY.
		fStat.setString(1, matched);
		fStat.setInt(2, idTagId);
		fStat.setInt(3, rs.getInt(2));
		fStat.executeUpdate();
		fStat.setString(1, fields[0]);
		fStat.setInt(2, nameTagId);
		fStat.setInt(3, rs.getInt(2));
		fStat.executeUpdate();
	    }
	}
	rs.close();
	if (exp_rs != null)
	    exp_rs.close();
	return rc;
    }

    public static void main(String args[]) {
        long start = System.currentTimeMillis();
        ErrorList errs = new ErrorList();
	Config config;
	if (args.length > 0) {
	    if (args[0].equals("-h")) {
		System.err.println("Usage: java EDU.syriria.validator.functions." +
			           "FixExperimentNames [config file]");
		return;
	    }
	    config = new Config(args[0]);
	}
	else {
	    config = new Config();
	}
        Stardb star = new Star_DB(config.getProperties());
        EditExperimentNames editor = new EditExperimentNames(errs, config, star);
        star.connect(true);
        System.err.printf("DB open: %d ms\n", System.currentTimeMillis() - start);
	boolean rc = editor.edit(false);
        System.err.printf("Edited: %d ms\n", System.currentTimeMillis() - start);
        star.disconnect();
        if (errs.size() > 0) {
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.printf("Elapsed: %d ms\n", System.currentTimeMillis() - start);
        // A nonzero exit status signals an unmatched name or a database failure.
        if (!rc) System.exit(1);
    }


}
