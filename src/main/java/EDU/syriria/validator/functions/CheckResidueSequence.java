/*
 * Checks each entity saveframe of the loaded entry whose _Entity.Type is polymer. Its numeric
 * entity ID is looked up in ENTRYRESTYPES, and the residue type found there selects a list of
 * residue codes from RESIDUES. Each character of the canonical and plain one-letter sequences is
 * then searched in that list. validate walks the entity saveframes in ENTRYSFS and hands each ID
 * and start line to checkSaveframe, which adds findings to the inherited error list and returns
 * false on problems. The database is only read, and main is a command-line harness that runs the
 * check and prints sorted errors with timings.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Verify residue sequence is legal for listed entity and residue type (checks
 * against standard residue DB). Stores errors in a list.
 */
public class CheckResidueSequence extends ValidationFunction {
	private final static boolean DEBUG = false;

	/**
	 * Function number
	 */
	public final static int NUMBER = 32;

	/**
	 * Saveframe category and tag names
	 */
	public static final String ENTITY_SFCAT = "entity";
	public static final String TAG_EID = "_Entity.ID";
	public static final String TAG_ETYPE = "_Entity.Type";
	public static final String TAG_SEQ = "_Entity.Polymer_seq_one_letter_code";
	public static final String TAG_SEQCAN = "_Entity.Polymer_seq_one_letter_code_can";
        
	/**
	 * Constructor.
	 * 
	 * @param errs
	 *            error list to add any discovered errors to
	 * @param conf
	 *            validator configuration
	 */
	public CheckResidueSequence(ErrorList errs, Config conf) {
		super(errs, conf);
		fNum = NUMBER;
		fName = className(this.getClass().getName());
		init(NUMBER);
	}

	/**
	 * Execute the validation function, assumes the database connection is open
	 * and does not modify the database in anyway.
	 * 
	 * @param conn
	 *            the database connection to use
	 */
	@Override
	public boolean validate(Connection conn) {
		try {
			boolean rc = true;
			Statement query = conn.createStatement(
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			// DISTINCT with ORDER BY ID checks each saveframe once, in ID order. Its start line is
			// passed on for errors that have no value line of their own.
			ResultSet rs = query
					.executeQuery("SELECT DISTINCT ID,LINE FROM ENTRYSFS WHERE CATEGORY='"
							+ ENTITY_SFCAT + "' ORDER BY ID");

			while (rs.next()) {
				// The loop goes on after a failing saveframe so every saveframe is examined; rc
				// only records that at least one failed.
				if (!checkSaveframe(conn, rs.getInt(1), rs.getInt(2)))
					rc = false;
			}

			rs.close();
			query.close();
			return rc;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();

			// Any exception, SQL or runtime, ends the whole run with a single critical error at
			// line -1 and a false result.
			fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
					-1, "Caught exception, check error output"));
		}
		return false;
	}

	/**
	 * Check the residue sequences of one entity saveframe against the
	 * residue codes known for its residue type.
	 * 
	 * @param conn
	 *            database connection
	 * @param sfid
	 *            saveframe ID
	 * @param line
	 *            line the saveframe starts on
	 * @return false if problems were found
	 */
	public boolean checkSaveframe(Connection conn, int sfid, int line)
			throws SQLException {
		boolean rc = true;
		PreparedStatement ps = null;
		StringBuilder sql = new StringBuilder(
				"SELECT t.SFID FROM ENTRYTAGS t JOIN ENTRYVALS v ON v.TAGID=t.ID WHERE t.NAME='");
		sql.append(TAG_ETYPE);
		sql.append("' AND v.VAL='polymer' AND t.SFID=?");
		// This one Statement is reused for the later queries. Under JDBC, each new executeQuery on
		// it closes the ResultSet it returned before.
		Statement query = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		ps = conn.prepareStatement(sql.toString());
		ps.setInt(1, sfid);
		ResultSet rs = ps.executeQuery();

		// A saveframe whose own _Entity.Type is not polymer is passed unchecked.
		if (!rs.next()) {
			ps.close();
			query.close();
			return true;
		}
		ps.close();

		// Only the first _Entity.ID row is read; any further rows are ignored.
		sql.setLength(0);
		sql.append("SELECT v.VAL,v.LINE FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.SFID=");
		sql.append(sfid);
		sql.append(" AND t.NAME='");
		sql.append(TAG_EID);
		sql.append('\'');
		rs = query.executeQuery(sql.toString());

		if (!rs.next()) {
			// Error code 0 uses the saveframe start line because there is no value row to take a
			// line from.
			if (fErrs != null)
				fErrs.add(new Error(Severity.ERR, NUMBER, 0, line,
						"No entity ID"));

			rs.close();
                        query.close();
			return false;
		}

		String sval = rs.getString(1);

		if (rs.wasNull()) {
			if (fErrs != null)
				fErrs.add(new Error(Severity.ERR, NUMBER, 1, rs
						.getInt(2), "Entity ID is null"));

			rs.close();
			query.close();
			return false;
		}

		int eid;

		try {
			// parseInt accepts a sign and leading zeros but no spaces. "01" gives 1, so the lookup
			// below uses '1', while " 1" is reported as code 4 with severity WARN.
			eid = Integer.parseInt(sval);
		} catch (NumberFormatException ne) {
			if (fErrs != null)
				fErrs.add(new Error(Severity.WARN, NUMBER,
						4, rs.getInt(2), "Entity ID is not a number: %s", sval));

			rs.close();
			query.close();
			return false;
		}

		sql.setLength(0);
		// The parsed number is quoted, so EID is compared as text in the form Integer prints it.
		sql.append("SELECT ENTITY FROM ENTRYRESTYPES WHERE EID='");
		sql.append(eid);
		sql.append('\'');
		ps = null;
		rs = query.executeQuery(sql.toString());

		// With no ENTRYRESTYPES row for the ID, nothing is checked and the method falls through to
		// return true.
		if (rs.next()) {
			String resType = rs.getString(1);

			if (rs.wasNull()) {
				ps = null;

				if (fErrs != null)
					fErrs.add(new Error(Severity.ERR, NUMBER, 2, line,
							"No residue type"));

				rs.close();
				query.close();
				return false;
			}

			String tmp;
			List<String> reslist;

			// Any type containing polypeptide, in any case, maps to the one polypeptide list, so
			// "Polypeptide(L)" becomes "polypeptide". Other types are only lowercased before
			// matching RESTYPES.NAME.
			if (resType.toLowerCase().indexOf("polypeptide") >= 0)
				tmp = "polypeptide";
			else
				tmp = resType.toLowerCase();

			reslist = new ArrayList<String>();
			// residue type comes from entry data, so it is bound as a parameter
			ps = conn.prepareStatement("SELECT r.CODE FROM RESIDUES r JOIN RESTYPES t ON t.ID=r.TYPEID WHERE t.NAME=? AND r.CODE IS NOT NULL ORDER BY r.CODE");
			ps.setString(1, tmp);
			rs = ps.executeQuery();

			while (rs.next())
				reslist.add(rs.getString(1));

			rs.close();
			ps.close();

			// An empty list means the name matched no residue type or that type has no non-null
			// codes. Code 3 is shared with the unknown residue codes below.
			if (reslist.size() < 1) {
				if (fErrs != null)
					fErrs.add(new Error(Severity.ERR, NUMBER,
							3, line, "Unknown residue type"));

				rs.close();
				rs = null;
				query.close();
				return false;
			}

			// binarySearch needs the list in String.compareTo order, which the SQL ORDER BY
			// collation may not give, so the list is sorted again in Java.
			Collections.sort(reslist);
			sval = null;
			sql.setLength(0);
			sql.append("SELECT v.VAL,v.LINE FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.SFID=");
			sql.append(sfid);
			sql.append(" AND t.NAME='");
			sql.append(TAG_SEQCAN);
			sql.append('\'');
			rs = query.executeQuery(sql.toString());

			// Only the first value row of the tag is checked. A missing tag or SQL null skips this
			// sequence without error.
			if (rs.next()) {
				sval = rs.getString(1);

				if (rs.wasNull())
					sval = null;
			}

			if (sval != null) {
				// Whitespace is removed and letters are uppercased, then each character is looked
				// up alone. So "mk t" is checked as M, K, T, and only one-character codes can
				// match. Each occurrence of an unknown code is reported at the value's line, so
				// "XX" gives two errors.
				tmp = sval.replaceAll("\\s+", "").toUpperCase();

				for (int i = 0; i < tmp.length(); i++) {
					if (Collections.binarySearch(reslist, tmp.substring(i,
							i + 1)) < 0 && fErrs != null) {
						fErrs.add(new Error(Severity.ERR, NUMBER,
								3, rs.getInt(2),
										"Unknown residue code: %s (wrong entity id or residue type?)", 
										tmp.substring(i,i+1)));

						rc = false;
					}
				}
			}

			// The plain sequence goes through the same steps as the canonical one; only the
			// message differs.
			sval = null;
			sql.setLength(0);
			sql.append("SELECT v.VAL,v.LINE FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.SFID=");
			sql.append(sfid);
			sql.append(" AND t.NAME='");
			sql.append(TAG_SEQ);
			sql.append('\'');
			rs = query.executeQuery(sql.toString());

			if (rs.next()) {
				sval = rs.getString(1);

				if (rs.wasNull())
					sval = null;
			}

			if (sval != null) {
				tmp = sval.replaceAll("\\s+", "").toUpperCase();

				for (int i = 0; i < tmp.length(); i++) {
					if (Collections.binarySearch(reslist, tmp.substring(i,
							i + 1)) < 0 && fErrs != null) {
						fErrs.add(new Error(Severity.ERR, NUMBER,
								3, rs.getInt(2),
								"Unknown residue code: %s", 
								tmp.substring(i,i+1)));

						rc = false;
					}
				}
			}

			rs.close();
			query.close();
			return rc;
		}

		rs.close();
		query.close();
		return true;
	}

	/**
	 * Test harness.
	 *
	 * @param args command-line arguments, config file
	 */
	public static void main(String[] args) {
		// time is taken before connecting, so each printed figure is cumulative milliseconds since
		// start.
		long time = System.currentTimeMillis();
		ErrorList errs = new ErrorList();
		Config conf;

		if (args.length > 0) {
			if (args[0].equals("-h")) {
				System.err
						.println("Usage: java EDU.syriria.validator.functions.CheckResidueSequence [config file]");
				return;
			}

			// Any first argument other than -h is taken as the config file path; with no argument
			// the default Config is used.
			conf = new Config(args[0]);
		} else
			conf = new Config();

		Stardb star = new Star_DB(conf.getProperties());
		CheckResidueSequence chk = new CheckResidueSequence(errs, conf);
		star.connect(true);
		System.err.println("DB open: "+(System.currentTimeMillis()-time));
		chk.validate(star.getConnection());
		System.err.println("Validated: "+(System.currentTimeMillis()-time));
		star.disconnect();

		if (errs.size() > 0) {
			errs.sort();
			errs.printErrors(System.out);
		}
		System.err.println("Elapsed: "+(System.currentTimeMillis()-time));
	}
}
