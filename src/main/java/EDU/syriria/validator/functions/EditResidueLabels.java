/*
 * Converts short residue codes in the residue lists of polymer entity saveframes into full residue
 * labels. edit walks every saveframe of category entity and calls updateSaveframe on each.
 * updateSaveframe finds the two residue loops' tag IDs, the entity ID of a polymer entity and its
 * residue type. It then calls updateLoop for each loop present, and updateLoop converts the codes
 * in one UPDATE and commits. All three methods share fBuf, and each clears it before building its
 * SQL.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

/**
 * Replace short residue codes in the _Entity_poly_seq.Mon_ID and
 * _Entity_comp_index.Comp_ID loops of polymer entities with the residue
 * labels for the entity's residue type.
*/
public class EditResidueLabels extends EditingFunction {
    
    private static final boolean DEBUG = false;
    public static final int NUMBER = 97;

    public static final String ENTITY_SFCAT = "entity";
    public static final String TAG_LABEL = "_Entity_poly_seq.Mon_ID";
    public static final String TAG_LABEL2 = "_Entity_comp_index.Comp_ID";
    public static final String TAG_EID = "_Entity.ID";
    public static final String TAG_ETYPE = "_Entity.Type";
    public static final String POLYMER = "polymer";

    /**
     * Query text buffer reused by all three methods. edit's query has already been sent by the
     * time updateSaveframe clears the buffer.
     */
    private StringBuilder fBuf = null;

    public EditResidueLabels(ErrorList errors, Config config, Stardb sdb) {
        super(errors, config, sdb);
        fNum = NUMBER;
        fName = className(getClass().getName());
        init(NUMBER);
	fBuf = new StringBuilder();
    }

    /**
     * Returns false only on a database error.
     */
    @Override
    public boolean edit(boolean interactive) {
        try {
	    fBuf.setLength(0);
	    fBuf.append("SELECT ID,LINE FROM ENTRYSFS WHERE CATEGORY='");
	    fBuf.append(ENTITY_SFCAT);
	    fBuf.append("' ORDER BY ID");
	    java.sql.Statement queryStat = fStar.getQueryStatement();
	    java.sql.ResultSet rs = queryStat.executeQuery(fBuf.toString());
	    // updateSaveframe reports its own problems as warnings, so a saveframe it cannot update
	    // neither stops the loop nor changes the result.
	    while (rs.next()) {
		updateSaveframe(rs.getInt(1), rs.getInt(2));
	    }
	    rs.close();
	    queryStat.close();
	    return true;
        }
        catch (java.sql.SQLException e) {
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
			  -1,
                          "DB exception, check error output"));
            System.err.println(e);
            e.printStackTrace();
            return false;
        }
	catch (sdbException e) {
	    fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
			  -1,
                          "STARdb exception, check error output"));
	    System.err.println(e);
	    e.printStackTrace();
	    return false;
	}
    }

    public boolean updateSaveframe(int sfid, int line) throws java.sql.SQLException,
	                                                      sdbException {
	// A negative tag ID means the loop is absent. Each missing loop gets its own warning, and the
	// saveframe is skipped only when both are absent.
	int tagid = Entry.getTagID(fStar, sfid, TAG_LABEL);
	if (tagid < 0)
	    fErrs.add(new Error(Severity.WARN, NUMBER, 0, line,
		              "No residue sequence (poly_seq) loop"));
	int tagid2 = Entry.getTagID(fStar, sfid, TAG_LABEL2);
	if (tagid2 < 0)
	    fErrs.add(new Error(Severity.WARN, NUMBER, 3, line,
		              "No residue sequence (comp_index) loop"));
	if (tagid < 0 && tagid2 < 0)
	    return false;
	fBuf.setLength(0);
	// Reads _Entity.ID from this saveframe only if the same saveframe has _Entity.Type equal to
	// polymer. A non-polymer entity returns no row and is reported as having no entity ID.
	fBuf.append("SELECT v1.VAL FROM ENTRYVALS v1 JOIN ENTRYTAGS t1 ON t1.ID=v1.TAGID JOIN ");
	fBuf.append("ENTRYTAGS t2 ON t2.SFID=t1.SFID JOIN ENTRYVALS v2 ON v2.TAGID=t2.ID ");
	fBuf.append("WHERE t1.NAME='");
	fBuf.append(TAG_EID);
	fBuf.append("' AND t2.NAME='");
	fBuf.append(TAG_ETYPE);
	fBuf.append("' AND v2.VAL='");
	fBuf.append(POLYMER);
	fBuf.append("' AND t1.SFID=");
	fBuf.append(sfid);
	int eid = -1;
	java.sql.Statement queryStat = fStar.getQueryStatement();
	java.sql.ResultSet rs = queryStat.executeQuery(fBuf.toString());
	if (rs.next()) {
	    eid = rs.getInt(1);
	    if (rs.wasNull())
		eid = -1;
	}
	if (eid < 0) {
	    rs.close();
	    queryStat.close();
	    fErrs.add(new Error(Severity.WARN, NUMBER, 1, line, 
		               "No entity ID"));
	    return false;
	}
	String type = null;
	fBuf.setLength(0);
	// ENTRYRESTYPES maps the entity ID to a residue type name; only the first row is used.
	fBuf.append("SELECT ENTITY FROM ENTRYRESTYPES WHERE EID='");
	fBuf.append(eid);
	fBuf.append('\'');
	rs = queryStat.executeQuery(fBuf.toString());
	if (rs.next()) {
	    type = rs.getString(1);
	    if (rs.wasNull())
		type = null;
	}
	if (type == null) {
	    if (fErrs != null)
		fErrs.add(new Error(Severity.WARN, NUMBER, 2, line,
				    "No residue type"));
	    rs.close();
	    queryStat.close();
	    return false;
	}
	// Any type containing polypeptide, e.g. polypeptide(L), is reduced to polypeptide, and other
	// types are only lowercased. The result must equal RESTYPES.NAME in that form for any code to
	// be replaced.
	if (type.toLowerCase().indexOf("polypeptide") >= 0)
	    type = "polypeptide";
	else
	    type = type.toLowerCase();
	rs.close();
	queryStat.close();
	boolean rc = true;
	// Both loops are updated even if the first reports no changes; a false result from either
	// makes the saveframe's result false.
	if (tagid >= 0 && !updateLoop(tagid, type))
	    rc = false;
	if (tagid2 >= 0 && !updateLoop(tagid2, type))
	    rc = false;
	return rc;
    }

    public boolean updateLoop(int tagid, String type) throws java.sql.SQLException, sdbException {
	fBuf.setLength(0);
	// Only non-null values under 3 characters are treated as short codes. Each is looked up by
	// RESIDUES.CODE within this residue type; longer values and codes with no label are left
	// unchanged.
	fBuf.append("UPDATE ENTRYVALS SET VAL=COALESCE((SELECT r.LABEL FROM RESIDUES r JOIN ");
	fBuf.append("RESTYPES t ON t.ID=r.TYPEID WHERE t.NAME=?");
	fBuf.append(" AND r.CODE=ENTRYVALS.VAL),VAL) WHERE TAGID=?");
	fBuf.append(" AND VAL IS NOT NULL AND LENGTH(VAL) < 3");
	java.sql.PreparedStatement updateStat = fStar.getPreparedStatement(fBuf.toString());
	updateStat.setString(1, type);
	updateStat.setInt(2, tagid);
	int rows = updateStat.executeUpdate();
	// Each loop's update is committed at once, so saveframes edited earlier stay changed if a
	// later one throws.
	updateStat.getConnection().commit();
	updateStat.close();
	// Returns true only if at least one value under 3 characters was found, so a loop with none
	// returns false.
	return rows > 0;
    }

    public static void main(String args[]) {
        long start = System.currentTimeMillis();
        ErrorList errs = new ErrorList();
	Config config;
	if (args.length > 0) {
	    if (args[0].equals("-h")) {
		System.err.println("Usage: java EDU.syriria.validator.functions." +
			           "EditResidueLabels [config file]");
		return;
	    }
	    config = new Config(args[0]);
	}
	else {
	    config = new Config();
	}
        Stardb star = new Star_DB(config.getProperties());
        EditResidueLabels editor = new EditResidueLabels(errs, config, star);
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
        // A nonzero exit status signals a database or STARdb exception during editing.
        if (!rc) System.exit(1);
    }

}
