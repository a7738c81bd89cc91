/*
 * Rebuilds a loop in the entry_information saveframe that lists, for each saveframe category in
 * the _Data_set.Type enumeration, how many saveframes of that category the entry holds. edit first
 * calls countDataSets, which reads the enumeration from the dictionary tables and fills the
 * parallel fSfcats and fCounts lists with each category whose count is above zero. It then takes
 * the first entry_information saveframe, deletes the loops Entry.getLoopIDs returns for
 * _Data_set.Count, and calls addLoop to write one row per collected category. Problems are
 * reported by adding Error records to the shared error list and returning false. main runs the
 * edit non-interactively against a configured database.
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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class InsertDataSetCount extends EditingFunction {
	private static final boolean DEBUG = false;
	/**
	 * Function number assigned to fNum and used as the source number on every Error this class
	 * reports.
	 */
	public static final int NUMBER = 88;
	
	public static final String DATASET_SFCAT = "entry_information";
	public static final String DATASET_TYPE_TAG = "_Data_set.Type";
	public static final String DATASET_COUNT_TAG = "_Data_set.Count";
	public static final String DATASET_ENTRYID_TAG = "_Data_set.Entry_ID";
	public static final String DATASET_SFID_TAG = "_Data_set.Sf_ID";
	
	/**
	 * fSfcats and fCounts are filled together by countDataSets, so index i in both refers to the
	 * same category and its saveframe count.
	 */
	private ArrayList<String> fSfcats = null;
	private ArrayList<Integer> fCounts = null;
	
	/**
	 * Shared query buffer; each query builder calls setLength(0) before appending its SQL.
	 */
	private StringBuilder fBuf = null;
	
	public InsertDataSetCount(ErrorList errs, Config conf, Stardb db) {
		super(errs, conf, db);
		fNum = NUMBER;
		fName = className(this.getClass().getName());
		init(NUMBER);
		fSfcats = new ArrayList<String>();
		fCounts = new ArrayList<Integer>();
		fBuf = new StringBuilder();
	}
	
	/**
	 * Works in three steps: find the SEQ of _Data_set.Type in TAGS, read that tag's VALENUMS
	 * values, then count ENTRYSFS rows per value. Subcodes 0 to 3 tell which step failed. For
	 * example, an enumeration with one category holding 2 saveframes and another holding 0 yields
	 * one list entry with count 2.
	 */
	private boolean countDataSets() throws SQLException {
		fBuf.setLength(0);
		fBuf.append("SELECT SEQ FROM TAGS WHERE TAGNAME='");
		fBuf.append(DATASET_TYPE_TAG);
		fBuf.append("' AND SFCAT='");
		fBuf.append(DATASET_SFCAT);
		fBuf.append('\'');
		Statement typeSt = fStar.getQueryStatement();
		ResultSet rs1 = typeSt.executeQuery(fBuf.toString());
		if (!rs1.next()) {
			fErrs.add(new Error(Severity.CRIT, NUMBER, 0, -1,
					"Dictionary problem: no %s tag in %s",
					DATASET_TYPE_TAG, DATASET_SFCAT));
			return false;
		}
		int typeSeq = rs1.getInt(1);
		// getInt returns 0 for SQL NULL, so wasNull separates a missing number from a real zero.
		if (rs1.wasNull()) {
			fErrs.add(new Error(Severity.CRIT, NUMBER, 1, -1,
					"Dictionary problem: no number for %s tag in %s",
					DATASET_TYPE_TAG, DATASET_SFCAT));
			return false;
		}
		
		fBuf.setLength(0);
		fBuf.append("SELECT VAL FROM VALENUMS WHERE SEQ=");
		fBuf.append(typeSeq);
		ResultSet rs2 = typeSt.executeQuery(fBuf.toString());
		if (!rs2.next()) {
			fErrs.add(new Error(Severity.CRIT, NUMBER, 2, -1,
					"Dictionary problem: no enumeration for %s", DATASET_TYPE_TAG));
			return false;
		}
		
		fBuf.setLength(0);
		fBuf.append("SELECT COUNT(ID) FROM ENTRYSFS WHERE CATEGORY=?");
		PreparedStatement countSt = fStar.getPreparedQuery(fBuf.toString());
		
		ResultSet rs3;
		// A do-while is used because rs2 is already on its first row from the next() check above.
		do {
			countSt.setString(1, rs2.getString(1));
			rs3 = countSt.executeQuery();
			if (rs3.next()) {
				int count = rs3.getInt(1);
				// NULL or zero counts are skipped, so categories the entry lacks get no loop row.
				if (!rs3.wasNull() && count > 0) {
					fSfcats.add(rs2.getString(1));
					fCounts.add(count);
				}
			}
		} while (rs2.next());
		rs3.close();
		countSt.close();
		rs2.close();
		typeSt.close();
		
		// should have found at least one category
		if (fSfcats.size() < 1) {
			fErrs.add(new Error(Severity.ERR, NUMBER, 3, -1, "No data saveframes"));
			return false;
		}
		
		return true;
	}
	/**
	 * Returns the ID of the first ENTRYTAGS row with this SEQ, or -1 when there is none or it is
	 * NULL.
	 */
	private int getTagId(int seq) throws SQLException {
		fBuf.setLength(0);
		fBuf.append("SELECT ID FROM ENTRYTAGS WHERE SEQ=");
		fBuf.append(seq);
		Statement st = fStar.getQueryStatement();
		ResultSet rs = st.executeQuery(fBuf.toString());
		int id = -1;
		if (rs.next()) {
			id = rs.getInt(1);
			if (rs.wasNull()) {
				id = -1;
			}
		}
		rs.close();
		st.close();
		return id;
	}
	/**
	 * Uses the tag name up to its first dot as a LIKE prefix, so "_Data_set.Count" matches
	 * "_Data_set%"; returns the LOOPID of the first such tag in a saveframe of category sfcat, or
	 * -1 when there is no dot, no row or a NULL.
	 */
	private int getLoopId(String sfcat, String loopTagName) throws SQLException {
		int ind = loopTagName.indexOf('.');
		if (ind < 0) {
			return -1;
		}
		String looptag = loopTagName.substring(0, ind);
		fBuf.setLength(0);
		fBuf.append("SELECT LOOPID FROM ENTRYTAGS t,ENTRYSFS s WHERE s.CATEGORY='");
		fBuf.append(sfcat);
		fBuf.append("' AND t.NAME LIKE '");
		fBuf.append(looptag);
		fBuf.append("%' AND s.ID=t.SFID");
		Statement st = fStar.getQueryStatement();
		ResultSet rs = st.executeQuery(fBuf.toString());
		int id = -1;
		if (rs.next()) {
			id = rs.getInt(1);
			if (rs.wasNull()) {
				id = -1;
			}
		}
		rs.close();
		st.close();
		return id;
	}
	/**
	 * Returns the lowest ENTRYSFS ID of category sfcat through ORDER BY ID, or -1 when tag has no
	 * dot or no saveframe matches.
	 */
	private int getSaveframeId(String sfcat, String tag) throws SQLException {
		int ind = tag.indexOf('.');
		if (ind < 0) {
			return -1;
		}
		tag = tag.substring(0, ind);
		fBuf.setLength(0);
		fBuf.append("SELECT ID FROM ENTRYSFS WHERE CATEGORY='");
		fBuf.append(sfcat);
		fBuf.append("' ORDER BY ID");
		Statement st = fStar.getQueryStatement();
		ResultSet rs = st.executeQuery(fBuf.toString());
		int id = -1;
		if (rs.next()) {
			id = rs.getInt(1);
			if (rs.wasNull()) {
				id = -1;
			}
		}
		rs.close();
		st.close();
		return id;
	}
	
	/**
	 * Returns false only when looptag has no dot; otherwise it inserts the loop into saveframe
	 * sfid, empties it and writes one row per collected category.
	 */
	private boolean addLoop(int sfid, String looptag) throws SQLException, sdbException {
		int ind = looptag.indexOf('.');
		if (ind < 0) {
			return false;
		}
		fBuf.setLength(0);
		fBuf.append("SELECT CATEGORY,NAME FROM ENTRYSFS WHERE ID=");
		fBuf.append(sfid);
		Statement st = fStar.getQueryStatement();
		ResultSet rs1 = st.executeQuery(fBuf.toString());
		rs1.next();
		rs1.getString(1);
		rs1.getString(2);
		rs1.close();
		
		// insert loop
		int loop = Entry.insertLoop(fStar, sfid, looptag);
		Statement loopSt = fStar.getStatement();
		// clear all empty values
		fBuf.setLength(0);
		// Removes any values stored under the new loop, so the rows added below are its only
		// values.
		fBuf.append("DELETE FROM ENTRYVALS WHERE LOOPID=");
		fBuf.append(loop);
		loopSt.executeUpdate(fBuf.toString());
		loopSt.getConnection().commit();
		loopSt.close();
		
		// gather information for the loop rows
		int typeTag = Entry.getTagID(fStar, sfid, DATASET_TYPE_TAG);
		int countTag = Entry.getTagID(fStar, sfid, DATASET_COUNT_TAG);
		int entryIdTag = Entry.getTagID(fStar, sfid, DATASET_ENTRYID_TAG);
		int entryIdSeq = Entry.getTagNumber(fStar, entryIdTag);
		int sfIdTag = Entry.getTagID(fStar, sfid, DATASET_SFID_TAG);
		int sfIdSeq = Entry.getTagNumber(fStar, sfIdTag);
		int i;
		
		String entryid = null;
		fBuf.setLength(0);
		// Reads the value of the tag TAGRELS lists as parent of Entry_ID, taking only the first
		// row; entryid stays null when none is found.
		fBuf.append("SELECT v.VAL FROM ENTRYVALS v JOIN TAGRELS t ON t.PRNTSEQ=v.SEQ ");
		fBuf.append(" WHERE t.CHLDSEQ=");
		fBuf.append(entryIdSeq);
		ResultSet rs2 = st.executeQuery(fBuf.toString());
		if (rs2.next()) {
			entryid = rs2.getString(1);
			if (rs2.wasNull()) {
				entryid = null;
			}
		}
		
		String sf_id = null;
		fBuf.setLength(0);
		fBuf.append("SELECT v.VAL FROM ENTRYVALS v JOIN TAGRELS t ON t.PRNTSEQ=v.SEQ ");
		fBuf.append(" WHERE t.CHLDSEQ=");
		fBuf.append(sfIdSeq);
		rs2 = st.executeQuery(fBuf.toString());
		if (rs2.next()) {
			sf_id = rs2.getString(1);
			if (rs2.wasNull()) {
				sf_id = null;
			}
		}
		rs2.close();
		st.close();
		
		// add rows to the loop
		for (i = 0; i < fSfcats.size(); i++) {
			Entry.insertLoopRow(fStar, loop, i);
			Entry.insertLoopValue(fStar, loop, typeTag, i, fSfcats.get(i));
			Entry.insertLoopValue(fStar, loop, countTag, i, fCounts.get(i).toString());
			// Entry_ID and Sf_ID are written only when a parent value was found, and then carry
			// the same value on every row.
			if (entryid != null) {
				Entry.insertLoopValue(fStar, loop, entryIdTag, i, entryid);
			}
			if (sf_id != null) {
				Entry.insertLoopValue(fStar, loop, sfIdTag, i, sf_id);
			}
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see EDU.syriria.validator.EditingFunction#edit(boolean)
	 */
	@Override
	public boolean edit(boolean interactive) {
		try {
			if (!countDataSets()) {
				return false;
			}
			// find information saveframe
			int[] sfIds = Entry.getSaveframeIDs(fStar, DATASET_SFCAT);
			if (sfIds == null) {
				fErrs.add(new Error(Severity.ERR, NUMBER, 4, -1,
						"entry_information saveframe does not exists. Insert saveframe and try again."));
				return false;
			}
			// check if loop already exists
			int[] loops = Entry.getLoopIDs(fStar, sfIds[0], DATASET_COUNT_TAG);
			if (loops != null && loops.length > 0) {
				if (DEBUG) {
					System.err.printf("Loop Already exists, deleting\n");
				}
				for (int j = 0; j < loops.length; j++) {
					Statement st = fStar.getStatement();
					fBuf.setLength(0);
					fBuf.append("DELETE FROM ENTRYLOOPS WHERE ID=");
					fBuf.append(loops[j]);
					st.executeUpdate(fBuf.toString());
					// Each delete is committed on its own before the next statement runs.
					st.getConnection().commit();
					fBuf.setLength(0);
					fBuf.append("DELETE FROM ENTRYTAGS WHERE LOOPID=");
					fBuf.append(loops[j]);
					st.executeUpdate(fBuf.toString());
					st.getConnection().commit();
					st.close();
				}
			}
			if (addLoop(sfIds[0], DATASET_COUNT_TAG)) {
				return true;
			}
		}
		catch (Exception ex) {
			fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1,
					"DB exception, check error output"));
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}
	/**
	 * Takes an optional config file path, or -h for usage; prints timings to stderr, prints sorted
	 * errors to stdout, and exits with status 1 when edit returns false.
	 */
	public static void main(String[] args) {
		long startTime = System.currentTimeMillis();
		ErrorList errs = new ErrorList();
		Config conf = null;
		if (args.length > 0) {
			if (args[0].equals("-h")) {
				System.err.println("Usage: java EDU.syriria.validator.functions.InsertDataSetCount [config file]");
				return;
			}
			conf = new Config(args[0]);
		}
		else {
			conf = new Config();
		}
		Stardb db = new Star_DB(conf.getProperties());
		InsertDataSetCount func = new InsertDataSetCount(errs, conf, db);
		// The connection must be open before edit runs, since every step queries the database.
		db.connect(true);
		System.err.printf("DB open: %d ms\n", (System.currentTimeMillis()-startTime));
		boolean ok = func.edit(false);
		System.err.printf("Edited: %d ms\n", (System.currentTimeMillis()-startTime));
		db.disconnect();

		if (errs.size() > 0) {
			errs.sort();
			errs.printErrors(System.out);
		}
		
		System.err.printf("Elapsed: %d ms\n", (System.currentTimeMillis()-startTime));
		if (!ok) {
			System.exit(1);
		}
	}

}
