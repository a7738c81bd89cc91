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

/**
 * Check that row indexes in loops are properly incremented. Does not fully
 * support nested loops. Stores errors in a list. Has one error code for
 * a non-numeric value in row index and one for an incorrect index.
 */
public class CheckRowIndexes extends DataValidationFunction implements
		ErrorHandler, ContentHandler {

	/**
	 * Debugging output flag.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Array of error format strings.
	 */
	public final static String[] ERRS = new String[] { "Not a number: ",
			"Incorrect row index, expected " };

	/**
	 * Function number
	 */
	public final static int NUMBER = 18;

	/**
	 * Executing inside a loop?
	 */
	private boolean fInLoop = false;

	/**
	 * Check row indexes?
	 */
	private boolean fCheckFlag = true;

	/**
	 * Index expected for the next row in loop
	 */
	private int fExpectedIndex = 0;

	/**
	 * Name of index tag.
	 */
	private String fIndexTag = null;

	/**
	 * Query for row index for a tag category.
	 */
	PreparedStatement fQuery = null;
        
	/**
	 * Constructor.
	 * 
	 * @param errs
	 *            error list to add any discovered errors to
	 * @param conf
	 *            validator configuration
	 */
	public CheckRowIndexes(ErrorList errs, Config conf) {
		// fNum is set before init, following the pattern of the other functions.
		super(errs, conf);
		fNum = new Integer(NUMBER);
		fName = className(this.getClass().getName());
		init(NUMBER);
	}

	/**
	 * Execute the validation function, assumes the database connection is open
	 * and does not modify the database in anyway.
	 * 
	 * @param conn
	 *            the database connection to use
	 * @param in
	 *            input to parse
	 */
	@Override
	public boolean validate(Connection conn, Reader in) {
		try {
			// data() runs this query during parse, so it must be prepared before the parser
			// starts.
			fQuery = conn
					.prepareStatement("SELECT TAGNAME FROM TAGS WHERE TAGNAME LIKE ? AND ROWIDXFLAG='Y'");
			STARLexer lex = new STARLexer(in);
			SansParser p = new SansParser(lex, this /* ErrorHandler */, this /* ContentHandler */);
			p.parse();

			fQuery.close();
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();

			fErrs.add(new Error(true, NUMBER, -1, -1,
					"Caught exception, check error output"));
		}
		return false;
	}

	/**
	 * Print usage message.
	 */
	public static void usage() {
		System.err
				.print("Usage: java EDU.syriria.validator.functions.CheckRowIndexes ");
		System.err.println("[-c FILE] [-i FILE] [-h]");
		System.err.println("  -c FILE: use config FILE instead of ~/validator.conf");
		System.err.println("  -i FILE: input file name (default: stdin)");
		System.err.println("  -h: print this message");
	}

	/**
	 * Test harness.
	 * 
	 * @param args
	 *            command-line arguments, config file
	 */
	public static void main(String[] args) {
		try {
			// An unknown option falls through to the usage message and exits.
			Getopt g = new Getopt("CheckShiftStats", args, "c:i:h");
			int opt;
			String conffile = null;
			String infile = null;

			while ((opt = g.getopt()) != -1) {
				switch (opt) {
				case 'c':
					conffile = g.getOptarg();
					break;
				case 'i':
					infile = g.getOptarg();
					break;
				case 'h':
				default:
					usage();
					return;
				}
			}

			Config conf;

			if (conffile == null)
				conf = new Config();
			else
				conf = new Config(conffile);

			ErrorList errs = new ErrorList();
			Reader in;

			if (infile == null)
				in = new BufferedReader(new InputStreamReader(System.in));
			else
				in = new BufferedReader(new FileReader(infile));

			long time = System.currentTimeMillis();
			Stardb star = new Star_DB(conf.getProperties());
			star.connect(true);
			System.err.println("DB open: "+(System.currentTimeMillis()-time));
			CheckRowIndexes chk = new CheckRowIndexes(errs, conf);
	                chk.validate(star.getConnection(), in);
			System.err.println("Validated: "+(System.currentTimeMillis()-time));
			star.disconnect();
			in.close();

			if (errs.size() > 0) {
				errs.sort();
				errs.printErrors(System.out);
			}
			System.err.println("Elapsed: "+(System.currentTimeMillis()-time));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Start a loop.
	 * 
	 * @param line
	 *            line loop starts on
	 */
	public boolean startLoop(int line) {
		fInLoop = true;
		fCheckFlag = true;
		fIndexTag = null;
		// Row indexes are expected to start at 1 in every loop.
		fExpectedIndex = 1;
		return false;
	}

	/**
	 * End a loop.
	 * 
	 * @param line
	 *            line loop ends on
	 */
	public boolean endLoop(int line) {
		// Data items outside a loop are ignored. An inner loop resets the index state, and its end
		// stops checking for the rest of the outer loop.
		fInLoop = false;
		return false;
	}

	/**
	 * Data item in a loop.
	 * 
	 * @param node
	 *            data item
	 */
	public boolean data(DataItemNode node) {
		try {
			if (!fInLoop)
				return false;

			if (!fCheckFlag)
				return false;

			// The index tag is looked up once per loop, from the first data item's category.
			if (fIndexTag == null) {
				int i;
                                
				if ((i = node.getName().indexOf('.')) < 0)
					return false;

				// The prefix keeps the dot, so "_Atom.Name" searches with the pattern "_Atom.%".
				// Only the first matching tag is used.
				String prefix = node.getName().substring(0, i + 1);
				fQuery.setString(1, prefix+"%");
				ResultSet rs = fQuery.executeQuery();

				// A category with no row-index tag turns checking off until the next loop starts.
				if (!rs.next()) {
					fCheckFlag = false;
					return false;
				}

				fIndexTag = rs.getString(1);

				if (rs.wasNull()) {
					fIndexTag = null;
					fCheckFlag = false;
				}
			}

			int i = -1;
			if (node.getName().equals(fIndexTag)) {
				try {
					i = Integer.parseInt(node.getValue());
				} catch (NumberFormatException ne) {
					fErrs.add(new Error(true, NUMBER, 0, node
							.getValueLine(), ERRS[0] + node.getValue() + "("+node.getName()+")"));
					i = -1;
				}

				// A mismatch reports the expected value, then resynchronises on the value read.
				// For example, if 3 is expected and 5 is read, the next expected index is 6.
				if (i >= 0 && i != fExpectedIndex)
					fErrs.add(new Error(true, NUMBER, 1,
							node.getValueLine(), ERRS[1] + fExpectedIndex + "("+node.getName()+")"));

				// A non-numeric or negative value still advances the expected index by one. A
				// negative value adds no error.
				if (i >= 0)
					fExpectedIndex = i + 1;
				else
					fExpectedIndex ++;
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();

			fErrs.add(new Error(true, NUMBER, -1, node
					.getValueLine(), "Caught exception, check error output"));
		}
		return false;
	}

	/**
	 * Parsing error handler.
	 */
	public void error(int line, int column, String message) {
		// Parse errors and warnings are recorded under this function's number with code -1.
		fErrs.add(new Error(true, NUMBER, -1, line, message));
		System.err.print("Parse error in line ");
		System.err.print(line);
		System.err.print(", col ");
		System.err.print(column);
		System.err.print(": ");
		System.err.println(message);
	}

	/**
	 * Parsing warning handler.
	 */
	public boolean warning(int line, int column, String message) {
		fErrs.add(new Error(false, NUMBER, -1, line, message));
		System.err.print("Parse warning in line ");
		System.err.print(line);
		System.err.print(", col ");
		System.err.print(column);
		System.err.print(": ");
		System.err.println(message);
		return false;
	}

	/* Ignored methods */
	public void endData(int line, String name) {
	}

	public boolean endSaveFrame(int line, String name) {
		return false;
	}

	public boolean startData(int line, String name) {
		return false;
	}

	public boolean startSaveFrame(int line, String name) {
		return false;
	}

	public boolean comment(int line, String comment) {
		return false;
	}

}
