/*
 * Flags loop values that break their dictionary type: values of framecode-typed tags, integers,
 * floats and dates that TypeChecker rejects, and strings longer than the tag's VALSIZE. validate
 * runs five queries in turn on one Statement, each joining ENTRYVALS to TAGS on SEQ and filtering
 * by VALTYPE, and placeholder values '.' and '?' are skipped in all but the length check. One
 * StringBuffer holds both each query's SQL and each error message, so it is emptied before every
 * use.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.ValidationFunction;
import EDU.syriria.validator.utils.TypeChecker;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * <T>This class checks loop tag data types.</T>
 */

public class CheckDataTypes extends ValidationFunction
{
    /**
     * The function number.
     */
    public static final int NUMBER=11;
    /**
     * Error messages.
     */
    public static final String[] ERRS={
	"Not a framecode value: ",			/* 0 */
	"Not an integer value: ",			/* 1 */
	"Not a floating-point value: ",			/* 2 */
	"Not a valid date: ",				/* 3 */
	"Value too long: ",				/* 4 */
	"Whitespace in framecode value: ",		/* 5 */
    };

    /**
     * Constructs a CheckDataTypes object and initalizes it.
     * @param errs A list of validation errors.
     * @param config The configuration to pass to this validation function.
     */

    public CheckDataTypes (ErrorList errs,Config config) {
	super(errs,config);

	this.fNum=new Integer(NUMBER);
	this.fName=className(getClass().getName());
	init(NUMBER);
    }

    /**
     * Checks data types.
     * @param conn The database connection to use.
     * @return false if validation failed, true if it succeeded.
     */
    public boolean validate (Connection conn) {
	// Stays true only if no value fails and no exception occurs.
	boolean rc=true;
	Statement stat;
	ResultSet rs=null;
	StringBuffer sql=new StringBuffer();

	try {
	    // The same Statement runs all five queries, and each executeQuery closes the previous
	    // result set, which has already been read to the end.
	    stat=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				      ResultSet.CONCUR_READ_ONLY);
	    /* Check framecode values. */
	    sql.append("SELECT v.LINE,v.VAL,d.TAGNAME FROM TAGS d,ENTRYVALS v ");
	    // Rows with delimiter 12 are excluded, and every other non-placeholder value of a
	    // FRAMECODE tag is reported, so the query itself is the test.
	    sql.append("WHERE d.VALTYPE='FRAMECODE' AND v.DELIMITER<>");
	    sql.append(12);
	    sql.append(" AND v.SEQ IS NOT NULL AND v.VAL IS NOT NULL");
	    sql.append(" AND v.VAL<>'.' AND v.VAL<>'?' AND v.SEQ=d.SEQ");
            rs=stat.executeQuery(sql.toString());
            while (rs.next()) {
		// The query text in the buffer has already been sent, so the buffer is reused for the
		// message.
		sql.setLength(0);
		sql.append(ERRS[0]);
		sql.append(rs.getString(2));
		sql.append(" (");
		sql.append(rs.getString(3));
		sql.append(')');
		this.fErrs.add(new Error(true,NUMBER,0,rs.getInt(1),
					 sql.toString()));
		// Whitespace adds a second error: for a b on tag X the list gets Not a framecode value: a
		// b (X) and Whitespace in framecode value: a b (X).
		if (rs.getString(2).matches(".*\\s.*")) {  // Iff whitespace
		    sql.setLength(0);
		    sql.append(ERRS[5]);
		    sql.append(rs.getString(2));
		    sql.append(" (");
		    sql.append(rs.getString(3));
		    sql.append(')');
		    this.fErrs.add(new Error(true,NUMBER,5,rs.getInt(1),
					 sql.toString()));
		}
		rc=false;
	    }

	    /* Check integers. */
	    sql.setLength(0);
	    sql.append("SELECT v.LINE,v.VAL,d.TAGNAME FROM TAGS d,ENTRYVALS v ");
	    sql.append("WHERE d.VALTYPE='INTEGER' AND v.SEQ IS NOT NULL ");
	    sql.append("AND v.VAL IS NOT NULL AND v.VAL<>'.' AND v.VAL<>'?' ");
	    sql.append("AND v.SEQ=d.SEQ");
            rs=stat.executeQuery(sql.toString());
            while (rs.next()) {
		// TypeChecker decides what counts as an integer, and the query supplies only non-null,
		// non-placeholder values.
		if (!TypeChecker.isInt(rs.getString(2))) {
		    sql.setLength(0);
		    sql.append(ERRS[1]);
		    sql.append(rs.getString(2));
		    sql.append(" (");
		    sql.append(rs.getString(3));
		    sql.append(')');
		    this.fErrs.add(new Error(true,NUMBER,1,rs.getInt(1),
					     sql.toString()));
		    rc=false;
		}
	    }

	    /* Check floats. */
	    sql.setLength(0);
	    sql.append("SELECT v.LINE,v.VAL,d.TAGNAME FROM TAGS d,ENTRYVALS v ");
	    sql.append("WHERE d.VALTYPE='FLOAT' AND v.SEQ IS NOT NULL ");
	    sql.append("AND v.VAL IS NOT NULL AND v.VAL<>'.' AND v.VAL<>'?' ");
	    sql.append("AND v.SEQ=d.SEQ");
            rs=stat.executeQuery(sql.toString());
            while (rs.next()) {
		if (!TypeChecker.isFloat(rs.getString(2))) {
		    sql.setLength(0);
		    sql.append(ERRS[2]);
		    sql.append(rs.getString(2));
		    sql.append(" (");
		    sql.append(rs.getString(3));
		    sql.append(')');
		    this.fErrs.add(new Error(true,NUMBER,2,rs.getInt(1),
					     sql.toString()));
		    rc=false;
		}
	    }

	    /* Check Dates. */
	    sql.setLength(0);
	    sql.append("SELECT v.LINE,v.VAL,d.TAGNAME FROM TAGS d,ENTRYVALS v ");
	    sql.append("WHERE d.VALTYPE='DATE' AND v.SEQ IS NOT NULL ");
	    sql.append("AND v.VAL IS NOT NULL AND v.VAL<>'.' AND v.VAL<>'?' ");
	    sql.append("AND v.SEQ=d.SEQ");
            rs=stat.executeQuery(sql.toString());
            while (rs.next()) {
		if (!TypeChecker.isIsoDate(rs.getString(2))) {
		    sql.setLength(0);
		    sql.append(ERRS[3]);
		    sql.append(rs.getString(2));
		    sql.append(" (");
		    sql.append(rs.getString(3));
		    sql.append(')');
		    this.fErrs.add(new Error(true,NUMBER,3,rs.getInt(1),
					     sql.toString()));
		    rc=false;
		}
	    }

	    /* Check string lengths. */
	    sql.setLength(0);
	    // '.' and '?' are not excluded here, so a one-character placeholder fails only when
	    // VALSIZE is below 1.
	    sql.append("SELECT v.LINE,v.VAL,d.VALSIZE,d.TAGNAME ");
	    sql.append("FROM TAGS d,ENTRYVALS v ");
	    sql.append("WHERE v.SEQ IS NOT NULL AND v.VAL IS NOT NULL ");
	    sql.append("AND d.VALTYPE='STRING' AND v.SEQ=d.SEQ");
	    rs=stat.executeQuery(sql.toString());
            while (rs.next()) {
		int len;

		len=rs.getInt(3);
		// A tag with no VALSIZE has no limit and is skipped.
		if (rs.wasNull())
		    continue;

		String val;
		val=rs.getString(2);
		if (!rs.wasNull()) {
		    // Length is counted in chars: with VALSIZE 3, abcd (4) fails and abc passes.
		    if (val.length()>len) {
			sql.setLength(0);
			sql.append(ERRS[4]);
			// Newlines become a literal backslash-n, so the message stays on one line.
			sql.append(rs.getString(2).replaceAll("\n","\\\\n"));
			sql.append(" (");
			sql.append(rs.getString(4));
			sql.append(" maxlength = ");
			sql.append(len);
			sql.append(')');
			this.fErrs.add(new Error(true,NUMBER,4,rs.getInt(1),
						 sql.toString()));
			rc=false;
		    }
		}
	    }

	    stat.close();
	}
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    // A failure in any query stops the queries after it and is reported once with index and
	    // line -1.
	    this.fErrs.add(new Error(true,NUMBER,-1,-1,
				     "DB exception, check error output"));
	    rc=false;
	}

	return rc;
    }

    /**
     * Main for standalone testing.
     * @param args Standard argument list (<tt>[-h] [config file]</tt>)
     */
    public static void main (String[] args) {
	// Standalone runner: -h lists usage and ERRS; otherwise an optional config file is read,
	// timings go to standard error and sorted errors go to standard output.
	long start=System.currentTimeMillis();
	ErrorList errs=new ErrorList();
	Config conf;
	Stardb star;
	CheckDataTypes chk;
	int i;

	if (args.length>0) {
	    if (args[0].equals("-h")) {
		System.err.println("Usage: java EDU.syriria.validator.functions.CheckDataTypes [config file]");
		System.err.println("Error messages:");
		for (i=0;i<ERRS.length;i++)
		    System.err.println(ERRS[i]);
		return;
	    }
	    conf=new Config(args[0]);
	}
	else
	    conf=new Config();

	star=new Star_DB(conf.getProperties());
	chk=new CheckDataTypes(errs,conf);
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
