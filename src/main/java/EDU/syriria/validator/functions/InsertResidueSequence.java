package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.sdbException;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
produce full residue sequence (one-letter codes) from the _Entity_poly_seq
table and insert into _Entity.Polymer_seq_one_letter_code and
_Entity.Polymer_seq_one_letter_code_can tags.
*/

public class InsertResidueSequence extends EditingFunction {
    private static final boolean DEBUG = false;

    /**
    Saveframe category.
    */
    public static final String ENTITY_SFCAT = "entity";

    /**
    _Entity.ID tag.
    */
    public static final String TAG_EID = "_Entity.ID";

    /**
    _Entity.Polymer_seq_one_letter_code tag.
    */
    public static final String TAG_SEQ =
    "_Entity.Polymer_seq_one_letter_code";

    /**
    _Entity.Polymer_seq_one_letter_code_can tag.
    */
    public static final String TAG_SEQCAN =
    "_Entity.Polymer_seq_one_letter_code_can";

    /**
    _Entity_poly_seq.Num tag.
    */
    public static final String TAG_IDX = "_Entity_poly_seq.Num";

    /**
    _Entity_poly_seq.Mon_ID tag.
    */
    public static final String TAG_LABEL = "_Entity_poly_seq.Mon_ID";

    /**
    Error messages.
    */
    public static final String[] ERRS = {
	"Residue sequence already exists",
	"No polymer type or entity ID in this saveframe",
	"No residue type",
	"Unknown residue type"
    };

    /**
    Size of a sequence fragment (characters per line).
    */
    public static final int SEQ_STRLEN = 24; // chars per line

    /**
    Function number.
    */
    public static final int NUMBER = 106;

    private StringBuffer fBuf = null;

    /**
    Create a new InsertResidueSequence instance.

    @param err The error list to add errors to. If null, no errors are
    reported, and db status is indicated by the return value of edit().
    @param config The configuration object.
    @param stardb Instance of a Stardb object to use.
    */
    public InsertResidueSequence(final ErrorList err, final Config config,
				 final Stardb stardb) {
	super(err, config, stardb);
	fNum = new Integer(NUMBER);
	fName = className(getClass().getName());
	init(NUMBER);
	fBuf = new StringBuffer();
    }

    /**
    Insert residue sequences into all entity saveframes.

    @param interactive Not used.
    @return false on database error, true otherwise.
     */
    public boolean edit(final boolean interactive) {
	try {
	    final Statement query = fStar.getQueryStatement();
	    ResultSet rs = null;

	    int sfid = -1;
	    int line = -1;
	    // fBuf is shared with updateSaveframe, so it must be cleared before each query is built.
	    // The query text is sent before the loop, so reusing fBuf inside the loop does not affect
	    // it.
	    fBuf.setLength(0);
	    fBuf.append("SELECT DISTINCT ID,LINE FROM ENTRYSFS WHERE CATEGORY='");
	    fBuf.append(ENTITY_SFCAT);
	    fBuf.append("' ORDER BY ID");
	    rs = query.executeQuery(fBuf.toString());
	    while(rs.next()) {
		sfid = rs.getInt(1);
		line = rs.getInt(2);
		updateSaveframe(sfid, line);
	    }
	    rs.close();
	    query.close();
	    return true;
	} catch(Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    if(fErrs != null) {
		fErrs.add(new Error(true, NUMBER, -1, -1,
				    "DB exception, check error output"));
	    }
	    return false;
	}
    }

    /**
    Insert one-letter code sequence into 'pending' tags in one saveframe.

    @param sfid The Entity saveframe ID.
    @param line The saveframe line.
    @return true If the sequence tags were updated, false if not.
    */
    public boolean updateSaveframe(final int sfid, final int line)
	throws SQLException, sdbException {
	boolean seqExists = false;
	boolean seqcanExists =false;
	int seqLine = -1;
	int seqcanLine = -1;

	// check whether the sequence tags already have values:

	final int seqTagid = Entry.getTagID(fStar, sfid, TAG_SEQ);
	ResultSet rs = null;
	final PreparedStatement pstmt =
	    fStar.getPreparedQuery("SELECT VAL,LINE FROM ENTRYVALS WHERE TAGID=?");
	if(seqTagid >= 0) {
	    pstmt.setInt(1, seqTagid);
	    rs = pstmt.executeQuery();
	    if(rs.next()) {
		// The value is read only so that wasNull reports whether VAL is SQL NULL. A non-null
		// value, even an empty one, counts as existing.
		rs.getString(1);
		if(!rs.wasNull()) {
		    seqExists = true;
		    seqLine = rs.getInt(2);
		}
	    }
	}

	int seqcanTagid = Entry.getTagID(fStar, sfid, TAG_SEQCAN);
	if(seqcanTagid >= 0) {
	    pstmt.setInt(1, seqcanTagid);
	    rs = pstmt.executeQuery();
	    if(rs.next()) {
		rs.getString(1);
		if(!rs.wasNull()) {
		    seqcanExists = true;
		    seqcanLine = rs.getInt(2);
		}
	    }
	}

	pstmt.close();
	// The saveframe is skipped only when both tags have values. If only one has a value, the other
	// is still filled and the existing one is left unchanged.
	if(seqExists && seqcanExists) {
	    if(fErrs != null) {
		fErrs.add(new Error(false, NUMBER, 0, seqcanLine, ERRS[0]));
		fErrs.add(new Error(false, NUMBER, 0, seqLine, ERRS[0]));
	    }
	    rs.close();
	    return false;
	}

	// get the entity ID:

	fBuf.setLength(0);
	fBuf.append("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t WHERE t.SFID=");
	fBuf.append(sfid);
	fBuf.append(" AND t.NAME='");
	fBuf.append(TAG_EID);
	fBuf.append("' AND v.TAGID=t.ID");
	Statement query = fStar.getQueryStatement();
	rs = query.executeQuery(fBuf.toString());
	if(!rs.next()) {
	    if(fErrs != null) {
		fErrs.add(new Error(true, NUMBER, 1, line, ERRS[1]));
	    }
	    rs.close();
	    query.close();
	    return false;
	}
	// A null entity ID becomes -1, and -1 is then used as the ENTRYRESTYPES lookup key.
	int eid = rs.getInt(1);
	if(rs.wasNull()) {
	    eid = -1;
	}

	if(DEBUG) {
	    System.err.println("DEBUG: entity id for sf " + sfid + " is " +
			       eid);
	}

	// get the type:

	String type = null;
	fBuf.setLength(0);
	fBuf.append("SELECT ENTITY FROM ENTRYRESTYPES WHERE EID='");
	fBuf.append(eid);
	fBuf.append('\'');
	rs = query.executeQuery(fBuf.toString());
	if(rs.next()) {
	    type = rs.getString(1);
	    if(rs.wasNull()) {
		type = null;
	    }
	}

	if(DEBUG) {
	    System.err.println("DEBUG: type for eid " + eid + " is " + type);
	}

	if(type == null) {
	    if(fErrs != null) {
		fErrs.add(new Error(true, NUMBER, 1, line, ERRS[1]));
	    }
	    rs.close();
	    query.close();
	    return false;
	}

	// any type containing "polypeptide" is looked up as "polypeptide":
	String lc;
	// A type such as "polypeptide(L)" becomes "polypeptide". Every other type is only lowercased,
	// and it must then match RESTYPES.NAME exactly.
	if(type.toLowerCase().indexOf("polypeptide") >= 0) {
	    lc = "polypeptide";
	} else {
	    lc = type.toLowerCase();
	}

	if(DEBUG) {
	    System.err.println("DEBUG: case for type " + type + " is " + lc);
	}

	// get the tags:

	final StringBuffer seqbuf = new StringBuffer();
	// select residue labels and build the sequence:
	fBuf.setLength(0);
	fBuf.append(
	    "SELECT vi.VAL,vr.VAL,vi.LOOPROW FROM ENTRYVALS vi,ENTRYVALS vr,");
	fBuf.append("ENTRYTAGS ti,ENTRYTAGS tr WHERE ti.NAME='");
	fBuf.append(TAG_IDX);
	fBuf.append("' AND tr.NAME='");
	fBuf.append(TAG_LABEL);
	fBuf.append("' AND tr.SFID=");
	fBuf.append(sfid);
	fBuf.append(" AND ti.SFID=");
	fBuf.append(sfid);
	fBuf.append(" AND vi.TAGID=ti.ID AND vr.TAGID=tr.ID AND ");
	fBuf.append("vi.LOOPROW=vr.LOOPROW");
	// On Oracle 10 and later, rows are sorted by the numeric value of Num, so 10 follows 9. Other
	// engines use loop row order, so the sequence follows the order rows were stored in the loop.
	if(fStar.isOracle() && fStar.getEngineVersion() >= 10) {
	    // order numerically by index on Oracle 10 and later:
	    fBuf.append(" ORDER BY CAST(vi.VAL AS INTEGER)");
	} else {
	   fBuf.append(" ORDER BY vi.LOOPROW");
	}
	rs = query.executeQuery(fBuf.toString());
	int i = 0;
	String resUc = null;
	String rescode;
	while(rs.next()) {
	    resUc = rs.getString(2);
	    // A missing or unknown residue still takes one blank position. This keeps each character
	    // aligned with its Num.
	    if(rs.wasNull()) {
		seqbuf.append(' ');
	    } else {
		resUc = resUc.toUpperCase();
		// Single-character labels are used as they are, without a RESIDUES lookup.
		if(resUc.length() == 1) { // already a one-letter code
		    seqbuf.append(resUc);
		} else {
		    rescode = getResidueCode(lc, resUc);
		    if(rescode == null) {
			seqbuf.append(' ');
		    } else {
			seqbuf.append(rescode);
		    }
		}
	    }

	    i++;
	    // A newline follows every 24 residues. For example, 50 residues give lines of 24, 24 and
	    // 2, and exactly 48 residues end with a newline.
	    if(i == SEQ_STRLEN) {
		seqbuf.append("\n");
		i = 0;
	    }
	}

	// update or insert:
	if(seqcanTagid >= 0) {
	    if(!seqcanExists) {
		// Both tags receive the same string, so the canonical and plain sequences are always
		// identical.
		Entry.insertFreeValue(fStar, seqcanTagid, seqbuf.toString());
	    }
	} else { // tag doesn't exist yet:
	    if(DEBUG) {
		System.err.println("DEBUG: inserting can seq into sf " + sfid);
	    }

	    Entry.insertFreeTagValue(fStar, sfid, TAG_SEQCAN, seqbuf.toString());
	}
	if(seqTagid >= 0) {
	    if(!seqExists) {
		Entry.insertFreeValue(fStar, seqTagid, seqbuf.toString());
	    }
	} else { // tag doesn't exist yet:
	    if(DEBUG) {
		System.err.println("DEBUG: inserting seq into sf " + sfid);
	    }

	    Entry.insertFreeTagValue(fStar, sfid, TAG_SEQ, seqbuf.toString());
	}

	rs.close();
	query.close();
	return true;
    }

    /**
    Get the residue code for the given residue type and label.

    @param type The residue type. Should be type name in lower case.
    @param label The residue label (assumed to be in upper case already).
    @return The corresponding residue code, which may be null if not found.
     */
    public String getResidueCode(final String type, final String label)
	throws SQLException {
	// A new statement is prepared for each residue. If several rows match, only the first code is
	// used.
	final PreparedStatement query = fStar.getPreparedQuery(
	    "SELECT r.CODE FROM RESIDUES r,RESTYPES t WHERE t.NAME=? AND r.LABEL=? AND r.TYPEID=t.ID");
	query.setString(1, type);
	query.setString(2, label);
	ResultSet rs = query.executeQuery();
	String retval = null;
	if(rs.next()) {
	    retval = rs.getString(1);
	    if(rs.wasNull()) {
		retval = null;
	    }
	}
	rs.close();
	query.close();
	return retval;
    }

    /**
    Run this function as an CLI program.

    @param args Command line arguments.
    */
    public static void main(final String[] args) {
	final long start = System.currentTimeMillis();
	final ErrorList err = new ErrorList();
	final Config config;
	// Only the first argument is read. "-h" prints usage and the ERRS texts, then returns with
	// status 0.
	if(args.length > 0) {
	    if(args[0].equals("-h")) {
		System.err.print("Usage: java ");
		System.err.print(InsertResidueSequence.class.getName());
		System.err.println(" [config file]");
		System.err.println("Error messages:");
		for(int i = 0; i < ERRS.length; i++) {
		    System.err.println(ERRS[i]);
		}
		return;
	    } else {
		config = new Config(args[0]);
	    }
	} else {
	    config = new Config();
	}
	final Stardb star = new Star_DB(config.getProperties());
	final InsertResidueSequence fn =
	    new InsertResidueSequence(err, config, star);
	star.connect(true);
	System.err.println("DB open: " + (System.currentTimeMillis() - start));
	final boolean ret = fn.edit(false);
	System.err.println("Edited: " + (System.currentTimeMillis() - start));
	star.disconnect();
	if(err.size() > 0) {
	    err.sort();
	    err.printErrors(System.out);
	}

	System.err.println("Elapsed: " +
			   (System.currentTimeMillis() - start));
	// The exit status is 1 only when edit() hit a database exception. Entries in err alone leave
	// it at 0.
	if(!ret) {
	    System.exit(1);
	}
    }
}
