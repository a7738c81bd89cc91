package EDU.syriria.validator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * Methods for accessing data dictionary properties, encapsulated to
 * ensure they are done in a uniform manner.
 *
 */

public class Dictionary {
/*
 * PRIVATE DATA
 */
    /** Turn local debug on?
     */
    private static final boolean DEBUG = false;

/*
 * PUBLIC CONSTANTS
 */
    /** Nothing special.
     */
    public static final char NO_OVERRIDE = '\000';
    /** Tag is invalid.
     */
    public static final char TAG_INVALID = 'I';
    /** Tag is optional.
     */
    public static final char TAG_OPTIONAL = 'O';
    /** Tag is conditional.
     */
    public static final char TAG_CONDITIONAL = 'C';
    /** Tag is required.
     */
    public static final char TAG_MANDATORY = 'M';
    /** Tag is required when same tag, previous category.value present.
     */
    public static final char TAG_VALCONDITIONAL = 'R';
    /** Tag is required when the value is present.
     */
    public static final char TAG_VALMANDATORY = 'V';
    /** Tag is required in loop when any tag in same category present.
     */
    public static final char TAG_LOOPMANDATORY = 'L';

/*
 * PUBLIC METHODS
 */
/*
 * Database-related methods.
 */
    /** Return the first line number in a save frame or loop before which
     * the given tag should be added.
     * @param c SQL database connection with read-only data
     * @param cat Saveframe category
     * @param sfid Saveframe id number
     * @param seq Tag sequence number in dictionary
     * @return Line number in entry or -1
     */
    public static int getMissingTagLine(Connection c, String cat, int sfid, int seq)
    throws SQLException {
	// Stays -1 when none of the remaining category tags appears in the saveframe.
	int rc = -1;	/* Line number to return. */
	StringBuilder buf = new StringBuilder();
	buf.append("SELECT t.LINE FROM ENTRYSFS s JOIN ENTRYTAGS t ON ");
	// sfid and seq are ints, so they are appended directly; only the category string is bound as a
	// parameter.
	buf.append("t.SFID=s.ID WHERE s.ID="); buf.append(sfid);
	buf.append(" AND t.SEQ=?");
	PreparedStatement pst =
	    c.prepareStatement(buf.toString(),
		ResultSet.TYPE_SCROLL_INSENSITIVE,
		ResultSet.CONCUR_READ_ONLY);
	ResultSet rslt = null;
	buf.setLength(0);
	buf.append("SELECT SEQ FROM TAGS WHERE SEQ>=");
	buf.append(seq);
	buf.append(" AND SFCAT=? ORDER BY SEQ");
	PreparedStatement st =
	    c.prepareStatement(buf.toString(),
		ResultSet.TYPE_SCROLL_INSENSITIVE,
		ResultSet.CONCUR_READ_ONLY);
	st.setString(1, cat);
	ResultSet rslt1 = st.executeQuery();
	while (rslt1.next()) {
	    // Dictionary tags are tried in SEQ order from this tag onward. The first one already
	    // present in the saveframe gives the line the missing tag goes before.
	    pst.setInt(1, rslt1.getInt(1));
	    // Re-executing the same prepared statement closes its previous result set, so only the
	    // last one needs an explicit close below.
	    rslt = pst.executeQuery();
	    if (rslt.next()) {
		rc = rslt.getInt(1);
		break;
	    }
	}
	if (rslt != null)
	    rslt.close();
	pst.close();
	rslt1.close();
	st.close();
	return(rc);
    }

    /** Check if a tag has a dependency that overrides its explicitly
     * mandatory status.  Only the first control tag of the dependency is
     * considered.  If the control tag belongs to this saveframe's category,
     * only its values in this saveframe are checked; otherwise its values
     * anywhere in the entry are checked.  A matching value yields the
     * dependency's mandatory code.
     * @param c SQL connection to entry database
     * @param cat Saveframe category for this entry
     * @param sfid Saveframe id for this entry
     * @param seq Sequence number of the tag in the dictionary
     * @return Override character, or NO_OVERRIDE for none.
     */
    public static char checkOverride(Connection c, String cat, int sfid,
				     int seq) throws SQLException {
	char rc = NO_OVERRIDE;
	Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					 ResultSet.CONCUR_READ_ONLY);
	ResultSet rslt1 = null;	/* Dictionary depends ResultSet. */
	ResultSet rslt = null;	/* Entry control vals ResultSet. */
	StringBuilder buf = new StringBuilder();
	buf.append("SELECT d.CTLSEQ,d.CTLVALUE,d.MANDATORY,t.SFCAT FROM ");
	buf.append("TAGDEPS d JOIN TAGS t ON t.SEQ=d.CTLSEQ WHERE ");
	buf.append("d.SEQ="); buf.append(seq);
	Statement st1 = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
			       ResultSet.CONCUR_READ_ONLY);
	rslt1 = st1.executeQuery(buf.toString());
	/* If there are no controlling tags, then stop here. */
	if (!rslt1.next()) {
	    st1.close();
	    st.close();
	    return(rc);
	}
	// Only the first dependency row is used; any further control tags for this tag are ignored.
	Pattern chk;
	/* Need to define a match pattern, because of regex entries
	 * in the dictionary.
	 */
	if (rslt1.getString(2).matches("\\[.+\\]")) {
	    chk = Pattern.compile(rslt1.getString(2)+"+");
	} else if (rslt1.getString(2).matches("\\(\\p{Print}+\\)\\|.*")) {
	    chk = Pattern.compile(rslt1.getString(2));
	} else {
	    chk = Pattern.compile(rslt1.getString(2));
	}
	buf.setLength(0);
	buf.append("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON ");
	buf.append("t.ID=v.TAGID WHERE t.SEQ=");
	/* First case: dpendency in another saveframe. */
	if (!rslt1.getString(4).equals(cat)) {
	    // A control tag from another category is looked up in every saveframe of the entry, and
	    // any one match is enough.
	    buf.append(rslt1.getInt(1));
	    rslt = st.executeQuery(buf.toString());
	    /* In all other saveframes, semantics are OR, stop at
	     * the first match.
	     */
	    while (rslt.next()) {
		String val = rslt.getString(1);
		if (!rslt.wasNull()) {
		    // Null, blank, ? and . values are STAR placeholders, not real values, and never
		    // trigger the override.
		    if ((val.trim().length() >= 1) && !val.equals("?") &&
			    !val.equals(".")) {
			// matches() needs the whole value to fit the pattern, not just a substring of it.
			if (chk.matcher(val).matches()) {
			    // The override is the first character of the dependency's MANDATORY column.
			    rc = rslt1.getString(3).charAt(0);
			    break;
			}
		    }
		}
	    }
	    rslt.close(); st.close(); rslt1.close(); st1.close();
	    return(rc);
	}
	/* Second case: dpendency in this saveframe. */
	buf.append(rslt1.getInt(1));
	// A control tag in this saveframe's category: only its values in this saveframe count.
	buf.append(" AND t.SFID="); buf.append(sfid);
	rslt = st.executeQuery(buf.toString());
	/* Any match in the saveframe allows the ctl tag to override. */
	while (rslt.next()) {
	    String val = rslt.getString(1);
	    if (!rslt.wasNull()) {
		if ((val.trim().length() >= 1) && !val.equals("?") &&
			!val.equals(".")) {
		    if (chk.matcher(val).matches()) {
			rc = rslt1.getString(3).charAt(0);
			break;
		    }
		}
	    }
	}
	rslt.close(); st.close(); rslt1.close(); st1.close();
	return(rc);
    }

    /** Check if a tag can be considered loop mandatory.  Basically, if
     * any of the tags in the same loop (the category for the tag) as
     * this tag is mandatory, this is.
     * @param c SQL connection to entry/dictionary database
     * @param sfid Saveframe id for this entry
     * @param tname Tag name of the tag in question
     * @return Tag status given other tags in loop
     */
    public static char checkLoopMandatory(Connection c, int sfid,
					  String tname) throws SQLException {
	int dot = tname.indexOf('.');
	// A name without a dot has no category prefix; it is reported and given no override.
	if (dot < 0) {
	    System.err.println("Tag with no category: "+tname);
	    return(NO_OVERRIDE);
	}
	/* Get all the tags like this one. */
	String prefix = tname.substring(0, dot+1);
	StringBuilder buf = new StringBuilder();
	buf.append("SELECT e.ID,s.CATEGORY,e.SEQ FROM ENTRYTAGS e JOIN ");
	buf.append("ENTRYSFS s ON s.ID=e.SFID WHERE e.SFID="); buf.append(sfid);
	buf.append(" AND e.SEQ IN (SELECT SEQ FROM TAGS WHERE TAGNAME LIKE ?)");
	PreparedStatement st =
	    c.prepareStatement(buf.toString(),
			      ResultSet.TYPE_SCROLL_INSENSITIVE,
			      ResultSet.CONCUR_READ_ONLY);
	// The prefix keeps the dot, so a tag A.b selects A.% and not tags of a longer category name
	// that merely starts with A.
	st.setString(1, prefix + "%");
	ResultSet rslt = st.executeQuery();
	int count = 0;
	char rc = NO_OVERRIDE;
	while (rslt.next()) {
	    char res;	/* Temporary result. */
	    // Each tag is checked with its saveframe's own category, so control tags in that category
	    // are read from this saveframe only.
	    res = checkOverride(c, rslt.getString(2), sfid, rslt.getInt(3));
	    switch (res) {
		case TAG_CONDITIONAL:
		case TAG_MANDATORY:
		    if ((rc != TAG_VALCONDITIONAL) && (rc != TAG_VALMANDATORY))
			rc = res;
		    break;
		case TAG_OPTIONAL:
		    if ((rc != TAG_VALCONDITIONAL) && (rc != TAG_VALMANDATORY) &&
			    (rc != TAG_CONDITIONAL) && (rc != TAG_MANDATORY))
			rc = res;
		    break;
		case TAG_VALMANDATORY:
		case TAG_VALCONDITIONAL:
		    rc = res;
		    break;
		case TAG_INVALID:
		    if (rc == NO_OVERRIDE)
			rc = res;
		    break;
		case NO_OVERRIDE:
		    break;
		default:
		    rc = res;
		    break;
		}
	}
	rslt.close(); st.close();
	return(rc);
    }
}
