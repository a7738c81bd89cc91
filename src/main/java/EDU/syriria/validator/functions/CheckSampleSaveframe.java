package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;
import EDU.syriria.validator.ValidationFunction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Check sample saveframes for minimal data completeness. Error codes:
 * 0 - required value missing: Mol_common_name or Entity_label
 * 1 - required value missing: Concentration_val or both Concentration_min_val
 * and _max_val
 */
public class CheckSampleSaveframe extends ValidationFunction {
	/**
	 * Debugging output flag.
	 */
	private final static boolean DEBUG = false;

	/** Profiling output flag. */
	private final static boolean PROFILE = false;

	/**
	 * Function number
	 */
	public final static int NUMBER = 35;

	/**
	 * Tag names
	 */
	public static final String TAG_MOLNAME = "_Sample_component.Mol_common_name";
	/**
	 * Tag names
	 */
	public static final String TAG_ENTITY = "_Sample_component.Entity_label";
	public static final String TAG_CONCVAL = "_Sample_component.Concentration_val";
	public static final String TAG_CONCMIN = "_Sample_component.Concentration_val_min";
	public static final String TAG_CONCMAX = "_Sample_component.Concentration_val_max";

	/**
	 * Constructor.
	 * 
	 * @param errs
	 *            error list to add any discovered errors to
	 * @param conf
	 *            validator configuration
	 */
	public CheckSampleSaveframe(ErrorList errs, Config conf) {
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
			ResultSet rs = query
					.executeQuery("SELECT ID FROM ENTRYSFS WHERE CATEGORY='sample'");

			// Every sample saveframe is checked, even after one fails.
			while (rs.next()) {
				if (!checkSaveframe(conn, rs.getInt(1)))
					rc = false;
			}

			rs.close();
			query.close();
			return rc;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();

			fErrs.add(new Error(Severity.CRIT, NUMBER, -1,
					-1, "Caught exception, check error output"));
		}
		return false;
	}

	/**
	 * Check an instance of a saveframe.
	 * 
	 * @param conn
	 *            database connection
	 * @param sfid
	 *            saveframe ID
	 * @return true if saveframe has all required data items
	 */
	public boolean checkSaveframe(Connection conn, int sfid)
			throws SQLException {
		boolean rc = true;
		StringBuilder sql = new StringBuilder();

		// This query pairs the name and label values that share a LOOPROW within this saveframe. A
		// row lacking either tag produces no pair and is not checked.
		sql.append("SELECT v1.LINE,v1.VAL,v2.VAL FROM ENTRYVALS v1 ");
		sql.append("JOIN ENTRYTAGS t1 ON v1.TAGID=t1.ID ");
		sql.append("JOIN ENTRYVALS v2 ON v2.LOOPROW=v1.LOOPROW ");
		sql.append("JOIN ENTRYTAGS t2 ON v2.TAGID=t2.ID ");
		sql.append("WHERE t1.SFID=");
		sql.append(sfid);
		sql.append(" AND t2.SFID=");
		sql.append(sfid);
		sql.append(" AND t1.NAME='");
		sql.append(TAG_MOLNAME);
		sql.append("' AND t2.NAME='");
		sql.append(TAG_ENTITY);
		sql.append('\'');
		Statement query = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = query.executeQuery(sql.toString());

		while (rs.next()) {
			String molName = rs.getString(2);

			if (rs.wasNull())
				molName = null;

			String entityLabel = rs.getString(3);

			if (rs.wasNull())
				entityLabel = null;

			// Error code 0 is raised when each value is SQL null, "." or "?".
			if ((molName == null || molName.equals(".") || molName.equals("?"))
					&& (entityLabel == null || entityLabel.equals(".") || entityLabel.equals("?"))) {
				// The error is placed on the line of the Mol_common_name value.
				fErrs.add(new Error(Severity.ERR, NUMBER, 0, rs
						.getInt(1), "Mol_common_name or Entity_label must have a value"));
				rc = false;
			}
		}

		sql.setLength(0);
		// This is a three-way join on LOOPROW, so a row is checked only if it has all three
		// concentration tags.
		sql.append("SELECT v1.LINE,v1.VAL,v2.VAL,v3.VAL FROM ENTRYVALS v1 ");
		sql.append("JOIN ENTRYTAGS t1 ON v1.TAGID=t1.ID ");
		sql.append("JOIN ENTRYVALS v2 ON v2.LOOPROW=v1.LOOPROW ");
		sql.append("JOIN ENTRYTAGS t2 ON v2.TAGID=t2.ID ");
		sql.append("JOIN ENTRYVALS v3 ON v3.LOOPROW=v2.LOOPROW ");
		sql.append("JOIN ENTRYTAGS t3 ON v3.TAGID=t3.ID ");
		sql.append("WHERE t1.SFID=");
		sql.append(sfid);
		sql.append(" AND t2.SFID=");
		sql.append(sfid);
		sql.append(" AND t3.SFID=");
		sql.append(sfid);
		sql.append(" AND t1.NAME='");
		sql.append(TAG_CONCVAL);
		sql.append("' AND t2.NAME='");
		sql.append(TAG_CONCMIN);
		sql.append("' AND t3.NAME='");
		sql.append(TAG_CONCMAX);
		sql.append('\'');
		rs = query.executeQuery(sql.toString());

		while (rs.next()) {
			String concVal = rs.getString(2);

			// "." and "?" count as no value.
			if (rs.wasNull())
				concVal = null;
			else if (concVal.equals(".") || concVal.equals("?"))
				concVal = null;

			// The minimum and maximum are consulted only when the concentration value is empty.
			if (concVal == null) {
				// concVal is reused here to hold the minimum.
				concVal = rs.getString(3);

				if (rs.wasNull())
					concVal = null;
				else if (concVal.equals(".") || concVal.equals("?"))
					concVal = null;

				String max = rs.getString(4);

				if (rs.wasNull())
					max = null;
				else if (max.equals(".") || max.equals("?"))
					max = null;

				// With the value empty, an error is raised when the minimum or the maximum is empty.
				if (concVal == null || max == null)
				{
					fErrs.add(new Error(Severity.ERR, NUMBER, 1, rs
							.getInt(1), "Either Concentration_val or both Concentration_min_val and _max_val must have a value"));
					rc = false;
				}
			}
		}

		rs.close();
		query.close();
		return rc;
	}

	/**
	 * Test harness.
	 * 
	 * @param args
	 *            command-line arguments, config file
	 */
	public static void main(String[] args) {
		ErrorList errs = new ErrorList();
		Config conf;

		if (args.length > 0) {
			if (args[0].equals("-h")) {
				System.err
						.println("Usage: java EDU.syriria.validator.functions.CheckSampleSaveframe [config file]");
				return;
			}

			conf = new Config(args[0]);
		} else
			conf = new Config();

		Stardb star = new Star_DB(conf.getProperties());
		CheckSampleSaveframe chk = new CheckSampleSaveframe(errs, conf);

		star.connect(true);

		chk.validate(star.getConnection());

		star.disconnect();

		if (errs.size() > 0) {
			errs.sort();
			errs.printErrors(System.out);
		}
	}
}
