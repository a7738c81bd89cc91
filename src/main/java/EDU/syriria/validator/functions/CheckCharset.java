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
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <T>Verifies that no characters outside the 7-bit ASCII character set
 * are used.</T>
 */
public class CheckCharset extends ValidationFunction
{
    /**
     * DEBUG switch.
     */
    private static final boolean DEBUG=false;
    /**
     * The function number.
     */
    public static final int NUMBER=19;

    /**
     * Constructs a CheckCharset object with the given error list and
     * configuration.
     * @param errs A list of validation errors.
     * @param config The configuration to pass to this validation function.
     * @see EDU.syriria.validator.Config
     */
    public CheckCharset (ErrorList errs,Config config) {
	super(errs,config);

	this.fNum=NUMBER;
	this.fName=className(getClass().getName());
	init(NUMBER);
    }

    /**
     * Checks for non-ASCII characters.
     * @param conn The database connection to use for validation.
     * @return false if validation failed, true if it succeeded.
     */
    public boolean validate (Connection conn) {
	boolean rc=true;
	ResultSet rs;
	Matcher m=null;
	// \P{InBasicLatin} matches any character above U+007F. Control characters such as newline lie
	// inside the block and pass.
	Pattern p=Pattern.compile("\\P{InBasicLatin}");
	Statement query=null;

	try {
	    query=conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				       ResultSet.CONCUR_READ_ONLY);
	    // NULL values are filtered out so the matcher is never given null.
	    rs=query.executeQuery("SELECT LINE,VAL FROM ENTRYVALS WHERE VAL IS NOT NULL");
	    while (rs.next()) {
		// One Matcher is reused through reset instead of being created for every value.
		if (m==null)
		    m=p.matcher(rs.getString(2));
		else
		    m.reset(rs.getString(2));
		// find() stops at the first hit, so each value yields at most one error however many
		// non-ASCII characters it holds.
		if (m.find()) {
		    // Newlines are escaped as \n so the reported value stays on one line.
		    this.fErrs.add(new Error(Severity.ERR,NUMBER,1,rs.getInt(1),
					     "Non-ASCII character in %s",
					     rs.getString(2).replaceAll("\n","\\\\n")));
		    rc=false;
		}
	    }
	}
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    // Any exception ends the scan and is reported as critical with line -1.
	    this.fErrs.add(new Error(Severity.CRIT,NUMBER,4,-1,
				     "Caught exception, check error output"));
	    rc=false;
	}
	finally {
	    try { if (query!=null) query.close(); } catch (Exception e) {/*empty*/}
	}

	return rc;
    }

  /**
   * Main for standalone testing.
   * @param args Standard argument list (<tt>[-h] [config file]</tt>)
   */
  public static void main (String[] args) {
      long start=System.currentTimeMillis();
      ErrorList errs=new ErrorList();
      Config conf;
      Stardb star;
      CheckCharset chk;

      if (args.length>0) {
	  if (args[0].equals("-h")) {
	      System.err.println("Usage: java EDU.syriria.validator.functions.CheckCharset [config file]");
	      return;
	  }
	  conf=new Config(args[0]);
      }
      else
	  conf=new Config();

      star=new Star_DB(conf.getProperties());
      chk=new CheckCharset(errs,conf);
      star.connect(true);
      System.err.println("DB open: "+(System.currentTimeMillis()-start));
      chk.validate(star.getConnection());
      System.err.println("Validated: "+(System.currentTimeMillis()-start));
      star.disconnect();
      if (errs.size()>0) {
	  errs.sort();
	  errs.printErrors(System.out);
      }
      System.err.println("Elapsed: "+(System.currentTimeMillis()-start));
  }
}
