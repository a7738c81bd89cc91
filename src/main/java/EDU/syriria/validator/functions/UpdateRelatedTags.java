/*
 * Copies values between related STAR tags held in database tables, as editing function 101. edit
 * runs three passes in a fixed order. First, empty framecode tags are filled from their parent
 * tag. Second, saveframe link ID tags are filled by looking up the saveframe that their matching
 * label names. Third, each child tag outside a loop is overwritten with its parent's value in the
 * same saveframe. Tag relations come from TAGRELS, dictionary flags from TAGS and entry data from
 * ENTRYSFS, ENTRYTAGS and ENTRYVALS; data problems go to the shared error list, while SQL
 * exceptions end the run.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Update tags in related saveframes and tag loops when a tag is edited.
 */

public class UpdateRelatedTags extends EditingFunction {
	private static final boolean DEBUG = false;

	// This function's number
	public static final int NUMBER = 101;

	/**
	 * Link tag names must contain this. Its first occurrence is what gets swapped for
	 * LABTAG_SUFFIX to form the label tag name.
	 */
	private static final String IDTAG_SUFFIX = "_ID";

	private static final String LABTAG_SUFFIX = "_label";

	/**
	 * updateSfLabels skips framecode tags that start with this category, that contain the
	 * experiment or citation suffix below, or that are exactly one of the two Comp_label tags.
	 */
	private static final String SAMPLETAG_CAT = "_Sample_component.";

	private static final String EXPTAG_SUFFIX = "_experiment.Sample_label";

	private static final String CITTAG_SUFFIX = ".Citation_label";

	/**
	 * For these two label tags, an empty label raises no warning when the Comp_ID in the same row
	 * is a standard residue code.
	 */
	private static final String COMPIDX_TAG = "_Entity_comp_index.Comp_label";

	private static final String DELIDX_TAG = "_Deleted_atom.Comp_label";

	/**
	 * Prepared on the first call to checkCompId and reused by every later call. It stays null if
	 * no Comp_label value was empty, and edit closes it.
	 */
	PreparedStatement fCompIdQuery = null;

	/**
	 * Constructor
	 * @param errs a list to hold the errors generated while running.
	 * @param config string-type parameters for the function.
	 * @param stardb the database connection to use for accessing
	 *        the STAR data.
	 */

	public UpdateRelatedTags(ErrorList errs, Config config, Stardb stardb) {

		super(errs, config, stardb);

		fNum = UpdateRelatedTags.NUMBER;
		fName = className(this.getClass().getName());

		init(UpdateRelatedTags.NUMBER);

	}

	/**
	 * Run the function to update related tags.
	 *
	 * @param interactive unused by this function.
	 *
	 * @return true if successful, false otherwise.
	 */

	@Override
	public boolean edit(boolean interactive) {

		// An SQL exception in any pass skips the remaining passes and the close of fCompIdQuery.
		// It is recorded as one critical error, printed to standard error, and edit returns false.
		try {
			this.updateSfLabels();
			this.updateSfLinkTags();
			this.updateChildFreeTags();

			if (fCompIdQuery != null) this.fCompIdQuery.close();
		} catch (SQLException e) {
			fErrs.add(new Error(Severity.CRIT,UpdateRelatedTags.NUMBER,-1,-1,"DB exception, check error output"));
			System.err.println(e);
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * Update child tags that are free of loops.
	 */

	public void updateChildFreeTags() throws SQLException {

		ResultSet children = null, values = null, sfs = null, tags = null;
		Statement s = null;
		PreparedStatement getChildren, getValues, parentVal, findTags;
		int tagid = -1;
		String val = null;

		// Children of one parent sequence that have an entry tag in the given saveframe and are
		// not loop tags.
		getChildren = fStar.getPreparedQuery("SELECT r.CHLDSEQ FROM TAGRELS r JOIN ENTRYTAGS t ON t.SEQ=r.CHLDSEQ JOIN TAGS d ON d.SEQ=r.CHLDSEQ WHERE r.PRNTSEQ=? AND t.SFID=? AND d.LOOPFLAG<>'Y'");

		parentVal = fStar.getPreparedQuery("SELECT VAL FROM ENTRYVALS WHERE TAGID=?");

		getValues = fStar.getPreparedQuery("SELECT v.ID,v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.SFID=? AND t.SEQ=?");

		tags = null;

		// Distinct parent sequences, outside loops, that have at least one relation and an entry
		// tag in the given saveframe.
		findTags = fStar.getPreparedQuery("SELECT DISTINCT r.PRNTSEQ FROM TAGRELS r JOIN TAGS t ON t.SEQ=r.PRNTSEQ WHERE r.PRNTSEQ IN (SELECT SEQ FROM ENTRYTAGS WHERE SFID=?) AND t.LOOPFLAG<>'Y'");

		s = fStar.getQueryStatement();
		sfs = s.executeQuery("SELECT ID FROM ENTRYSFS ORDER BY ID");
		while (sfs.next()) {
			findTags.setInt(1,sfs.getInt(1));
			tags = findTags.executeQuery();
			while (tags.next()) {
				// A parent with no value row, or whose value is SQL NULL or "?", has nothing to copy,
				// so its children are left alone.
				parentVal.setInt(1,Entry.getTagID(fStar,sfs.getInt(1),tags.getInt(1)));
				values = parentVal.executeQuery();
				if (values.next()) {
					val = values.getString(1);
					if (values.wasNull()) continue;
					if (val.equals("?")) continue;
				} else continue;
				// Only children in the parent's own saveframe are touched, and every value row of
				// each child receives the parent's value. A parent value of "." is therefore
				// copied, while "?" is not.
				getChildren.setInt(1,tags.getInt(1));
				getChildren.setInt(2,sfs.getInt(1));
				children = getChildren.executeQuery();
				while (children.next()) {
					getValues.setInt(1,sfs.getInt(1));
					getValues.setInt(2,children.getInt(1));
					values = getValues.executeQuery();
					while (values.next()) {
						Entry.updateValue(fStar,values.getInt(1),val);
					}
				}
			}
		}

		if (values != null) values.close();
		parentVal.close();
		getValues.close();
		if (children != null) children.close();
		getChildren.close();
		if (tags != null) tags.close();
		sfs.close();
		s.close();
		findTags.close();
	}

	/**
	 * Update all saveframe link tags.
	 */

	public void updateSfLinkTags() throws SQLException {

		StringBuilder remote = new StringBuilder();
		ResultSet labels = null, parents = null;
		PreparedStatement getRemote, getChildId, updChildId, updChildLoop;
		Statement s;
		int sfid = -1, seq = -1, loopid = -1, tagid = -1, pos = -1;
		String tagname = null;

		// Value rows of the label tag in one saveframe. LOOPROW is NULL for tags that are not in a
		// loop.
		getRemote = fStar.getPreparedQuery("SELECT v.VAL,v.LOOPROW,v.TAGID FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME=? AND t.SFID=?");

		labels = null;

		// Value of the parent tag sequence inside the saveframe whose name equals the label, which
		// is the local ID the link should carry.
		getChildId = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID JOIN ENTRYSFS s ON s.ID=t.SFID WHERE t.SEQ=? AND s.NAME=?");

		parents = null;

		updChildId = fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE TAGID=?");
		updChildLoop = fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=? WHERE TAGID=? AND LOOPROW=?");

		s = fStar.getQueryStatement();
		// Every entry tag marked as a saveframe link, once for each of its parent sequences, so a
		// link with two parents is processed twice.
		parents = s.executeQuery("SELECT DISTINCT t.ID,t.NAME,t.SFID,t.LINE,r.PRNTSEQ FROM ENTRYTAGS t JOIN TAGRELS r ON r.CHLDSEQ=t.SEQ JOIN TAGS d ON d.SEQ=t.SEQ WHERE d.SFLINKFLAG='Y' ORDER BY t.ID");
		while (parents.next()) {
			tagid = parents.getInt(1);
			sfid = parents.getInt(3);
			seq = parents.getInt(5);
			tagname = parents.getString(2);
			pos = tagname.indexOf(IDTAG_SUFFIX);
			if (pos < 0) {
				System.err.printf("Dictionary error: tag %s is a SF link tag and does not end in %s\n",tagname,IDTAG_SUFFIX);
				fErrs.add(new Error(Severity.ERR,UpdateRelatedTags.NUMBER,0,parents.getInt(1),"Dictionary error: SF link tag %s does not end with %s",parents.getString(2),IDTAG_SUFFIX));
				continue;
			}
			// the label tag is the link tag with "_ID" replaced by "_label"
			remote.setLength(0);
			// For the tag _Foo.Entity_ID, pos points at "_ID", giving "_Foo.Entity" + "_label" +
			// "" = "_Foo.Entity_label".
			remote.append(tagname.substring(0,pos));
			remote.append(LABTAG_SUFFIX);
			remote.append(tagname.substring(pos + IDTAG_SUFFIX.length()));
			getRemote.setString(1,remote.toString());
			getRemote.setInt(2,sfid);
			loopid = -1;
			labels = getRemote.executeQuery();
			while (labels.next()) {
				String label = labels.getString(1);
				loopid = labels.getInt(2);
				// Here wasNull refers to LOOPROW. A label outside a loop gets -1, which later
				// updates the link tag's rows with no row filter.
				if (labels.wasNull()) {
					loopid = -1;
				}
				// Empty or placeholder labels raise a warning unless checkCompId accepts the row.
				// For a NULL LOOPROW, getInt(2) passes 0 as the row.
				if (label == null || label.trim().equals(".") || label.trim().equals("?")) {
					if (remote.toString().equals(COMPIDX_TAG)) {
						if (!checkCompId(sfid,"_Entity_comp_index.Comp_ID",labels.getInt(2))) {
							fErrs.add(new Error(Severity.WARN,UpdateRelatedTags.NUMBER,1,parents.getInt(4),"Missing saveframe label value"));
						}
					} else if (remote.toString().equals(DELIDX_TAG)) {
						if (!checkCompId(sfid,"_Deleted_atom.Comp_ID",labels.getInt(2))) {
							fErrs.add(new Error(Severity.WARN,UpdateRelatedTags.NUMBER,1,parents.getInt(4),"Missing saveframe label value"));
						}
					} else {
						fErrs.add(new Error(Severity.WARN,UpdateRelatedTags.NUMBER,1,parents.getInt(4),"Missing saveframe label value"));
					}
					continue;
				} else {
					getChildId.setInt(1,seq);
					getChildId.setString(2,label);
					ResultSet result = getChildId.executeQuery();
					while (result.next()) {
						String remote_id = result.getString(1);
						// An empty ID in the named frame is reported. Otherwise the ID is written
						// either to every row of the link tag or only to the label's loop row.
						// When several rows match, each write happens in turn and the last one
						// remains.
						if (remote_id == null || remote_id.trim().equals(".") || remote_id.trim().equals("?")) {
							fErrs.add(new Error(Severity.WARN,UpdateRelatedTags.NUMBER,2,parents.getInt(4),"No local ID in parent saveframe"));
						} else if (loopid < 0) {
							updChildId.setString(1,result.getString(1));
							updChildId.setInt(2,tagid);
							updChildId.executeUpdate();
						} else {
							updChildLoop.setString(1,result.getString(1));
							updChildLoop.setInt(2,tagid);
							updChildLoop.setInt(3,loopid);
							System.err.printf("Update (loop)\n%s\n",updChildLoop);
							updChildLoop.executeUpdate();
						}
					}

					result.close();
				}
			}
			labels.close();
		}

		// Commits explicitly when auto-commit is off, so the updates are kept before the
		// statements close.
		if (!updChildId.getConnection().getAutoCommit()) updChildId.getConnection().commit();
		updChildId.close();
		updChildLoop.close();
		parents.close();
		getRemote.close();
		getChildId.close();
		s.close();
	}

	/**
	 * Fill empty framecode tags from their parent tag when that tag
	 * occurs in exactly one saveframe.
	 */

	public void updateSfLabels() throws SQLException {

		ResultSet frames = null, values = null, sfs = null;
		Statement s = null;
		PreparedStatement getValues, updValues, countFrames;
		int count = -1;
		String framename = null, val = null;

		updValues = fStar.getPreparedStatement("UPDATE ENTRYVALS SET VAL=?,DELIMITER=12 WHERE TAGID=?");
		getValues = fStar.getPreparedQuery("SELECT VAL FROM ENTRYVALS WHERE TAGID=?");
		// Counts entry tags with one parent sequence across all saveframes. A fill happens only
		// for a count of exactly 1, so that a single parent entry tag is the source.
		countFrames = fStar.getPreparedQuery("SELECT COUNT(*) FROM ENTRYSFS s JOIN ENTRYTAGS t ON t.SFID=s.ID WHERE t.SEQ=?");

		frames = null;

		s = fStar.getQueryStatement();
		// Each empty framecode value (NULL, "?" or ".") is paired with every entry tag of its
		// parent sequence. d.TAGNAME is the child tag's dictionary name.
		frames = s.executeQuery("SELECT DISTINCT v.TAGID,t.SEQ,t.ID,d.TAGNAME FROM ENTRYVALS v JOIN TAGRELS r ON r.CHLDSEQ=v.SEQ JOIN TAGS d ON d.SEQ=v.SEQ JOIN ENTRYTAGS t ON t.SEQ=r.PRNTSEQ WHERE d.VALTYPE='FRAMECODE' AND (v.VAL IS NULL OR v.VAL='?' OR v.VAL='.') ORDER BY t.ID");
		while (frames.next()) {
			count = -1;
			countFrames.setInt(1,frames.getInt(2));
			sfs = countFrames.executeQuery();
			if (sfs.next()) {
				count = sfs.getInt(1);
				if (sfs.wasNull()) count = -1;
			}
			// A count of 0, a count above 1, or a missing or NULL count leaves the tag unchanged.
			// For example, a parent present in two saveframes counts 2 and is skipped.
			if (count != 1) continue;
			framename = frames.getString(4);
			if (!frames.wasNull()) {
				// The category must match at position 0, and the two suffixes must match after
				// position 0. The Comp_label tags must match exactly, and a NULL name skips all
				// these checks.
				if (framename.trim().indexOf(SAMPLETAG_CAT) == 0 || framename.trim().indexOf(EXPTAG_SUFFIX) > 0 || framename.trim().indexOf(CITTAG_SUFFIX) > 0 || framename.trim().equals(DELIDX_TAG) || framename.trim().equals(COMPIDX_TAG)) {
					continue;
				}
			}
			val = null;
			// The first value row of the parent entry tag is the source. It is written to every
			// row of the child tag, and a NULL source skips the update.
			getValues.setInt(1,frames.getInt(3));
			values = getValues.executeQuery();
			if (values.next()) {
				val = values.getString(1);
				if (values.wasNull()) val = null;
			}
			if (val == null) continue;
			updValues.setString(1,val);
			updValues.setInt(2,frames.getInt(1));

			updValues.executeUpdate();

		}

		if (!updValues.getConnection().getAutoCommit()) updValues.getConnection().commit();
		updValues.close();

		if (values != null) values.close();
		if (sfs != null) sfs.close();
		frames.close();
		s.close();
	}

	/**
	 * Returns true only when the tagName value at the given saveframe and loop row exists, is not
	 * NULL, and is exactly one of the twenty standard amino-acid three-letter codes listed. A
	 * missing row, lowercase text or padded text gives false.
	 */
	private boolean checkCompId(int sfid, String tagName, int row) throws SQLException {

		ResultSet result = null;
		boolean ret = false;

		if (fCompIdQuery == null) {
			fCompIdQuery = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.NAME=? AND t.SFID=? AND v.LOOPROW=?");
		}

		fCompIdQuery.setString(1,tagName);
		fCompIdQuery.setInt(2,sfid);
		fCompIdQuery.setInt(3,row);

		result = fCompIdQuery.executeQuery();

		if (result.next()) {
			// read the value so that wasNull() reports on it
			result.getString(1);
			if (!result.wasNull()) {
				String compid = result.getString(1);
				if (compid.equals("ALA") || compid.equals("ARG") || compid.equals("ASP") || compid.equals("ASN") || compid.equals("CYS") || compid.equals("GLU") || compid.equals("GLN") || compid.equals("GLY") || compid.equals("HIS") || compid.equals("ILE") || compid.equals("LEU") || compid.equals("LYS") || compid.equals("MET") || compid.equals("PHE") || compid.equals("PRO") || compid.equals("SER") || compid.equals("THR") || compid.equals("TRP") || compid.equals("TYR") || compid.equals("VAL")) {
					ret = true;
				}
			}
		}

		result.close();

		return ret;

	}

	/**
	 * main routine, for testing the class.
	 */

	public static void main(String[] args) {

		long start = System.currentTimeMillis();
		Stardb stardb = null;
		ErrorList errs = new ErrorList();
		Config config;

		// A first argument of -h prints usage and returns. Any other first argument is read as the
		// config file, and with no arguments the default Config is used.
		if (args.length > 0) {
			if (args[0].equals("-h")) {
				System.err.print("Usage: java ");
				System.err.print(UpdateRelatedTags.class.getName());
				System.err.println(" [config file]");
				return;
			}
			config = new Config(args[0]);
		} else {
			config = new Config();
		}

		stardb = new Star_DB(config.getProperties());

		UpdateRelatedTags idx = new UpdateRelatedTags(errs,config,stardb);

		stardb.connect(true);

		System.err.printf("DB open: %d ms\n",(System.currentTimeMillis() - start));

		boolean worked = idx.edit(false);
		System.err.printf("Edited: %d ms\n",(System.currentTimeMillis() - start));

		stardb.disconnect();

		// Sorted errors go to standard output only when there are some, while timings go to
		// standard error.
		if (errs.size() > 0) {
			errs.sort();
			errs.printErrors(System.out);
		}

		System.err.printf("Elapsed: %d ms\n",(System.currentTimeMillis() - start));

		// Exit status 1 means edit stopped on an SQL exception.
		if (!worked) System.exit(1);

	}

}
