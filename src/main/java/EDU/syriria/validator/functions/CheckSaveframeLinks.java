/*
 * Checks each saveframe of a STAR input against the entry tables in the database: looped local ID
 * values must match the saveframe's own local ID, and saveframe link values must name the local ID
 * of an existing saveframe. validate first loads every ENTRYSFS row into fSfs, with the value of
 * its local ID tag. It then parses the input with this object as both the content handler and the
 * error handler. On each saveframe start, getTagNames collects the tags to check, data checks
 * matching items, and endSaveFrame and the loop callbacks reset that per-saveframe state. Every
 * problem goes into the shared error list under NUMBER, with a subcode that indexes ERRS, or -1
 * for parse and database failures.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.sansj.ContentHandler;
import EDU.syriria.sansj.DataItemNode;
import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SansParser;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.DataValidationFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 *
 * @see	ErrorHandler
 * @see	ContentHandler
 */
public class CheckSaveframeLinks extends DataValidationFunction
	implements ErrorHandler, ContentHandler
{
	private static final boolean DEBUG = false;

	/**
	 * Function number put into every Error this class reports and passed to init.
	 */
	public static final int NUMBER = 13;

	/**
	 * Message texts indexed by the Error subcode; entry 3 is appended after a value or tag name,
	 * the others are prefixes.
	 */
	public static final String[] ERRS =
	{
		"Missing local ID value, should be ",	// 0
		"Local IDs do not match: expected ",	// 1
		"Invalid saveframe ID: saveframe not found: ",	// 2
		": Saveframe ID is not a number",		// 3
		"Missing saveframe name",				// 4
		"Saveframe with no category",			// 5
		"Dictionary error: no local ID tag",	// 6
	};

	/**
	 * One ENTRYSFS row. localid holds the saveframe's value of the first TAGNAME the dictionary
	 * returns as local ID tag for the saveframe's category.
	 */
	class Saveframe
	{
		public int number = -1;
		public String name = null;
		public String localid = null;

		public Saveframe(int num, String label, String id)
		{
			number = num;
			name = label;
			localid = id;
		}
	}

	/**
	 * Saveframes from ENTRYSFS in ID order, built in validate before parsing and searched linearly
	 * by name while parsing.
	 */
	private ArrayList<Saveframe> fSfs = null;
	/**
	 * Looped local ID tag names of the current saveframe; getTagNames appends to it and
	 * endSaveFrame clears it.
	 */
	private ArrayList<String> fIdTags = null;
	private String fSfName = null;
	private PreparedStatement fLocalIdQuery = null;
	/**
	 * Set between startLoop and endLoop, so local IDs are checked only for looped items.
	 */
	private boolean fInLoop = false;
	/**
	 * True only while the current saveframe has at least one looped local ID tag; fCheckLinks
	 * plays the same role for fLinkTags.
	 */
	private boolean fCheckLocalIds = false;
	private ArrayList<String> fLinkTags = null;
	private PreparedStatement fSfLinkQuery = null;
	private boolean fCheckLinks = false;
	/**
	 * Maps a link tag name through TAGRELS to the names of the saveframes that hold its parent
	 * tag.
	 */
	private PreparedStatement fLinkTgtQuery = null;

	public CheckSaveframeLinks (ErrorList errs, Config conf)
	{
		super(errs, conf);

		fNum = new Integer(NUMBER);
		fName = className(getClass().getName());
		init(fNum);
	}

	@Override
	public boolean validate(Connection conn, Reader in)
	{
		// Any exception below is reported with subcode -1 and makes validate return false,
		// skipping the cleanup at the end.
		try {
			// Get list of saveframes
			fSfs = new ArrayList<Saveframe>();
			Statement query = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			PreparedStatement pquery = conn.prepareStatement("SELECT TAGNAME FROM TAGS WHERE SFCAT=? AND LOCALIDFLAG='Y'",
								ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			PreparedStatement vquery = conn.prepareStatement("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS t ON t.ID=v.TAGID WHERE t.SFID=? AND t.NAME=?");
			ResultSet rs2 = null;
			// A row with a NULL ID, name or category is reported with its LINE value and skipped,
			// so it never enters fSfs and links to it cannot resolve.
			ResultSet rs = query.executeQuery("SELECT ID,NAME,CATEGORY,LINE FROM ENTRYSFS ORDER BY ID");
			while ( rs.next() ) {
				// The value is discarded; the call is there only so wasNull can test column 1.
				rs.getInt(1);
				if ( rs.wasNull() ) {
					fErrs.add(new Error(true, NUMBER, 3, rs.getInt(4), rs.getString(1)+ERRS[3]));
					continue;
				}
				rs.getString(2);
				if ( rs.wasNull() ) {
					fErrs.add(new Error(true, NUMBER, 4, rs.getInt(4), ERRS[4]));
					continue;
				}
				rs.getString(3);
				if ( rs.wasNull() ) {
					fErrs.add(new Error(true, NUMBER, 5, rs.getInt(4), ERRS[5]));
					continue;
				}
				// Asks the dictionary which tags of this category are local ID tags.
				pquery.setString(1, rs.getString(3));
				rs2 = pquery.executeQuery();
				// A category with no local ID tag in the dictionary gets subcode 6, but for
				// entry_information, which has no local ID; its saveframe is kept with an empty one.
				if ( !rs2.next() ) {
					if ( !"entry_information".equals(rs.getString(3)) )
						fErrs.add(new Error(true, NUMBER, 6, rs.getInt(4), ERRS[6]));
					fSfs.add(new Saveframe(rs.getInt(1), rs.getString(2), ""));
				} else {
					// Reads this saveframe's value of the first local ID tag returned; for
					// example, a value "2" gives localid "2", and no value gives "".
					vquery.setInt(1, rs.getInt(1));
					vquery.setString(2, rs2.getString(1));
					ResultSet rs3 = vquery.executeQuery();
					fSfs.add(new Saveframe(rs.getInt(1), rs.getString(2), rs3.next() ? rs3.getString(1) : ""));
				}
			}
			if ( rs2 != null ) rs2.close();
			pquery.close();
			vquery.close();
			rs.close();
			query.close();
			// We can't proceed if there are no saveframes
			if ( fSfs.size() < 1 ) {
				// With no saveframes, parsing is not attempted and no link could resolve.
				return false;
			}

			// Set up class data
			fIdTags = new ArrayList<String>();
			fLinkTags = new ArrayList<String>();
			// Both per-saveframe queries join the entry tags to dictionary rows by SEQ. The local
			// ID query keeps only looped tags, and the link query keeps tags flagged as saveframe
			// links.
			fLocalIdQuery = conn.prepareStatement("SELECT t.NAME FROM ENTRYTAGS t,TAGS d WHERE t.SFID=? AND d.LOCALIDFLAG='Y' AND d.LOOPFLAG='Y' AND t.SEQ=d.SEQ",
								ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			fSfLinkQuery = conn.prepareStatement("SELECT t.NAME FROM ENTRYTAGS t,TAGS d WHERE t.SFID=? AND d.SFLINKFLAG='Y' AND t.SEQ=d.SEQ",
								ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			fLinkTgtQuery = conn.prepareStatement("SELECT s.NAME FROM ENTRYSFS s,ENTRYTAGS t,ENTRYTAGS t1,TAGRELS r WHERE t.NAME=? AND r.CHLDSEQ=t.SEQ AND t1.SEQ=r.PRNTSEQ AND s.ID=t1.SFID",
								ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// The parser drives the callbacks below, so the lists and statements above must exist
			// before parse is called.
			STARLexer lex = new STARLexer(in);
			SansParser p = new SansParser(lex, this, this);

			p.parse();

			fSfs.clear();
			fSfs = null;
			fIdTags = null;
			fLinkTags = null;
			fLocalIdQuery.close();
			fLocalIdQuery = null;
			fSfLinkQuery.close();
			fSfLinkQuery = null;
			fLinkTgtQuery.close();
			fLinkTgtQuery = null;
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			fErrs.add(new Error(true, NUMBER, -1, -1, "DB exception, check error output"));
			return false;
		}
	}

	/**
	 * Needs fSfName set and both tag lists empty. It binds the number of the first saveframe with
	 * that name to both queries and collects the tag names they return.
	 */
	private void getTagNames() throws SQLException
	{
		// Set up pqueries to find saveframe IDs so we don't have to join for each
		// data item
		boolean found = false;
		for ( Saveframe s : fSfs ) {
			if ( s.name.equals(fSfName) ) {
				fLocalIdQuery.setInt(1, s.number);
				fSfLinkQuery.setInt(1, s.number);
				found = true;
				break;
			}
		}
		// For an unknown name the check flags stay false, so no item in this saveframe is checked.
		if ( !found ) {
			fErrs.add(new Error(true, NUMBER, -1, -1, "Saveframe " + fSfName + " not found"));
			return;
		}

		// Get list of important tag names
		ResultSet rs = fLocalIdQuery.executeQuery();
		while ( rs.next() ) {
			fIdTags.add(rs.getString(1));
		}
		rs = fSfLinkQuery.executeQuery();
		while ( rs.next() ) {
			fLinkTags.add(rs.getString(1));
		}
		rs.close();

		if ( fIdTags.size() > 0 ) fCheckLocalIds = true;
		if ( fLinkTags.size() > 0 ) fCheckLinks = true;
	}

	public static void usage()
	{
		System.err.print("Usage: java EDU.syriria.validator.functions.CheckSaveframeLinks ");
		System.err.println("[-c FILE] [-i FILE] [-h]");
		System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
		System.err.println("  -i FILE: input file name (default: stdin)");
		System.err.println("  -h: print this message");
	}

	/**
	 * Command-line driver: parses options, opens the database from the config, runs validate,
	 * prints sorted errors to stdout and timings to stderr.
	 */
	public static void main(String[] args)
	{
		try {
			Getopt g = new Getopt("CheckSaveframeLinks", args, "c:i:h");
			int opt;

			String conffile = null;
			String infile = null;
			while ( (opt=g.getopt()) != -1 ) {
				switch ( opt ) {
					case 'c':	conffile = g.getOptarg();
								break;
					case 'i':	infile = g.getOptarg();
								break;
					// -h or any unknown option prints usage and stops before anything is opened.
					default:	usage();
								return;
				}
			}

			Config conf;
			if ( conffile == null ) conf = new Config(); else conf = new Config(conffile);
			ErrorList errs = new ErrorList();
			Reader in;
			if ( infile == null )
				in = new BufferedReader(new InputStreamReader(System.in));
			else
				in = new BufferedReader(new FileReader(infile));

			long start = System.currentTimeMillis();
			Stardb star = new Star_DB(conf.getProperties());
			star.connect(true);
			System.err.println("DB open: " + (System.currentTimeMillis() - start));
			CheckSaveframeLinks chk = new CheckSaveframeLinks(errs, conf);
			// The result is not used; failures show up in errs.
			chk.validate(star.getConnection(), in);
			System.err.println("Validated: " + (System.currentTimeMillis() - start));
			star.disconnect();
			in.close();
			if ( errs.size() > 0 ) {
				errs.sort();
				errs.printErrors(System.out);
			}
			System.err.println("Elapsed: " + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	///////////////////////////////
	// ErrorHandler methods
	///////////////////////////////
	public void error(int line, int column, String message)
	{
		// Parse errors are recorded as fatal (true) and warnings below as non-fatal (false), both
		// with subcode -1.
		fErrs.add(new Error(true, NUMBER, -1, line, message));
		System.err.print("Parse error in line ");
		System.err.print(line);
		System.err.print(", col ");
		System.err.print(column);
		System.err.print(": ");
		System.err.println(message);
	}

	public boolean warning(int line, int column, String message)
	{
		fErrs.add(new Error(false, NUMBER, -1, line, message));
		System.err.print("Parse warning in line ");
		System.err.print(line);
		System.err.print(", col ");
		System.err.print(column);
		System.err.print(": ");
		System.err.println(message);

		return false;
	}

	///////////////////////////////
	// ContentHandler methods
	///////////////////////////////
	public boolean comment(int line, String message)
	{
		return false;
	}

	public boolean data(DataItemNode data)
	{
		// Local IDs are checked only for looped items in a saveframe that has looped local ID
		// tags.
		if ( fInLoop && fCheckLocalIds ) {
			for ( int i = 0; i < fIdTags.size(); ++i ) {
				if ( fIdTags.get(i).equals(data.getName()) ) {
					// Found one of the local ID tags, now check it
					for ( Saveframe s : fSfs ) {
						if ( s.name.equals(fSfName) ) {
							try {
								String localid = data.getValue();
								if ( !s.localid.equals(localid) )
									fErrs.add(new Error(true, NUMBER, 1, data.getValueLine(),
										ERRS[1] + s.localid));
							} catch (NumberFormatException e) {
								// Subcode 0 reports the expected local ID.
								fErrs.add(new Error(true, NUMBER, 0, data.getValueLine(),
									ERRS[0] + s.localid));
							}
						}
					}
				}
			}
		}
		// Link tags are checked whether or not the item is in a loop.
		if ( fCheckLinks ) {
			for ( String tag : fLinkTags ) {
				if ( tag.equals(data.getName()) ) {
					// Found one of the saveframe links tags, now check it
					boolean found = false;
					try {
						String localid = data.getValue();
						try {
							fLinkTgtQuery.setString(1, data.getName());
							// For example, link value "3" is found if any fSfs entry whose name
							// the query returns has localid "3"; otherwise subcode 2 reports
							// "tag=value".
							ResultSet rs = fLinkTgtQuery.executeQuery();
l1:							while ( rs.next() ) {
								for ( Saveframe s : fSfs ) {
									if ( s.name.equals(rs.getString(1)) && s.localid.equals(localid) ) {
										found = true;
										break l1;
									}
								}
							}
							if ( !found ) {
								fErrs.add(new Error(true, NUMBER, 2, data.getValueLine(),
									ERRS[2] + data.getName() + "=" + data.getValue()));
							}
						} catch (SQLException se) {
							System.err.println(se.getMessage());
							se.printStackTrace();
							// A database error for one item is recorded and parsing continues with
							// the next item.
							fErrs.add(new Error(true, NUMBER, -1, data.getValueLine(), "DB exception, check error output"));
						}
					} catch (NumberFormatException e) {
						fErrs.add(new Error(true, NUMBER, 3, data.getValueLine(),
							data.getName() + ERRS[3]));
					}
				}
			}
		}
		return false;
	}

	public boolean startData(int line, String dataname)
	{
		return false;
	}

	public void endData(int line, String dataname)
	{
	}

	public boolean startSaveFrame(int line, String sfname)
	{
		// Get tag names here
		fSfName = sfname;
		try {
			getTagNames();
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			fErrs.add(new Error(true, NUMBER, -1, line,
				"DB exception, check error output"));
		}
		return false;
	}

	public boolean endSaveFrame(int line, String sfname)
	{
		// Clearing here stops one saveframe's tags from carrying into the next, because
		// getTagNames only appends.
		fIdTags.clear();
		fLinkTags.clear();
		fSfName = null;
		fCheckLocalIds = false;
		fCheckLinks = false;

		return false;
	}

	public boolean startLoop(int line)
	{
		fInLoop = true;
		return false;
	}

	public boolean endLoop(int line)
	{
		fInLoop = false;
		return false;
	}
}
