package EDU.syriria.validator;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Define an error object and facilities for error-related info.
 * Each error is identified by the testing function number as the
 * major tag, and a sequential error number (per function) as the minor
 * tag.  The line number may or may not be given.  A short description
 * is optional.
 *
 */

public class Error implements Comparable<Error> {
/*
 * PRIVATE DATA
 */
    /** Debugging.
     */
    private static final boolean DEBUG = false;
    /** Serverity of error.
     */
    private Severity fSvr = null;
    /** Line number in input.
     */
    private int fLine = -1;
    /** Function (major error number).
     */
    private int fFun = -1;
    /** Minor error number (within function).
     */
    private int fNum = -1;
    /** Optional error message for user.
     */
    private String fMsg = null;
/*
 * PUBLIC CONSTANTS
 */
    public static final String ERR = "ERR";
    public static final String WARN = "WARN";
    /** True if the error was created as a real error rather than a warning.
     */
    private boolean fErr = true;
    private StringBuffer fBuf = null;

/*
 * PUBLIC METHODS
 */
    /** Constructor with the required error identification components.
     * @param s Error severity
     * @param func Function number
     * @param no Minor error number
     */
    public Error(Severity s, int func, int no) {
	fSvr = s;
	fFun = func; fNum = no;
    }

    /** Constructor with the required error identification components.
     * @param s Error severity
     * @param func Function number
     * @param no Minor error number
     * @param line Line number
     * @param msg Error message text
     */
    public Error(Severity s, int func, int no, int line, String msg) {
	fSvr = s;
	fFun = func; fNum = no; fLine = line; fMsg = msg;
    }

    /** Constructor with the required error identification components and a
     * printf-style format and argument list
     * @param s Error severity
     * @param func Function number
     * @param no Minor error number
     * @param line Line number
     * @param format printf-style format
     * @param args Extra arguments for formatting
     */
    public Error(Severity s, int func, int no, int line, String format,
		 Object... args) {
	fSvr = s;
	fFun = func; fNum = no; fLine = line;
	// The message is formatted once here, so later changes to the argument objects do not alter
	// it.
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	pw.printf(format, args);
	fMsg = sw.toString();
    }

    /** Constructor must be called empty or fully loaded.
     */
    public Error() {
    }

    /** Main constructor.
     * @param err True if the error is "real" severity, false if just a warning
     * @param func Function number
     * @param no Minor error number
     * @param line Line number
     * @param msg Error message text
     */
    public Error(boolean err, int func, int no, int line, String msg) {
	// This constructor sets both fErr and fSvr. The others and setSeverity set only fSvr, which is
	// what isError and sorting read.
	fErr = err; fSvr = (fErr ? Severity.ERR : Severity.WARN);
	fFun = func; fNum = no; fLine = line; fMsg = msg;
    }

    /** Whether this error is a real error
     * (implies that data as submitted, or processed by other functions
     * before this that modify data, are incomplete or erroneous in some
     * way) or a warning that may call attention to something but may
     * or may not require action.
     * @return boolean True for a real error, false for a warning
     */
    public boolean isError() {
	// CRIT counts as an error as well as ERR; every other severity is not an error.
	return((fSvr == Severity.ERR) || 
	       (fSvr == Severity.CRIT));
    }

    /** Accessor to error severity.
     * @return Severity consant representation of error severity
     */
    public Severity getSeverity() {
	return(fSvr);
    }

    /** Set whether this error is an error or a warning.
     * @param err True if this is an actual error, false for a warning.
     */
    public void setSeverity(boolean err) {
	fSvr = (err ? Severity.ERR : Severity.WARN);
    }

    /** Set whether this error is an error or a warning.
     * @param err error severity
     */
    public void setSeverity(Severity err) {
	fSvr = err;
    }

    /** Return the function that generated this error.
     * @return int Function (major error category) number
     */
    public int getFuncNum() {
	return(fFun);
    }

    /** Set the function that generated this error
     * @param fno Function (major error category) number
     */
    public void setFuncNum(int fno) {
	fFun = fno;
    }

    /** Return the error number within the function.
     * @return int error number within function
     */
    public int getErrNum() {
	return(fNum);
    }

    /** Set the error number within the function
     * @param eno error number
     */
    public void setErrNum(int eno) {
	fNum = eno;
    }

    /** Return the line number in the input.
     * @return int Line number in input
     */
    public int getLineNum() {
	return(fLine);
    }

    /** Set the line number in the input
     * @param ln Line number
     */
    public void setLineNum(int ln) {
	fLine = ln;
    }

    /** Return the error message.
     * @return Error message
     */
    public String getMessage() {
	return(fMsg);
    }

    /** Set the error message.
     * @param msg Error message
     */
    public void setMessage(String msg) {
	fMsg = msg;
    }

    /** Set the error message.
     * @param format printf-style format string for explanatory message
     * @param args Arguments for format
     */
    public void setMessage(String format, Object ... args) {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	pw.printf(format, args);
	fMsg = sw.toString();
    }

    /** Return an integer ID for the error, built from the function and
     * error numbers.
     * @return int Integer ID
     */
    public int getId() {
	// Function and error numbers are joined as decimal text. For example, function 12 and error 3
	// give 123.
	StringBuilder sb = new StringBuilder();
	sb.append(fFun);
	sb.append(fNum);
	return(Integer.parseInt(sb.toString()));
    }

    /** String representation.
     * @return Name and value info in string form
     */
    public String toString() {
	// Layout is severity:line:function-number message. For example, ERR:12:3-1 Missing tag.
	StringBuilder sb = new StringBuilder();
	sb.append(fSvr); sb.append(':');
	sb.append(fLine); sb.append(':');
	sb.append(fFun); sb.append('-');
	sb.append(fNum); sb.append(' ');
	sb.append(fMsg);
	return(sb.toString());
    }

/*
 * Comparable implementation.
 */
    /** equals implementation.
     */
    public boolean equals(Error e) {
	// Equality follows compareTo: severity, function, error number, line, then message.
	return(this.compareTo(e) == 0);
    }

    /** Comparison implementation.
     * @param e Error to compare with.
     * @return The ordering result
     */
    public int compareTo(Error e) {
	return(compareFuncFirst(e));
    }

    /** Line-first comparison.
     * @param e Value to compare to.
     * @return The ordering result
     */
    protected int compareLineFirst(Error e) {
	if (e == null) return(1);
	if (e == this) return(0);
	int rc = -1;
	/* Sort by line number. */
	if ((rc = fLine - e.getLineNum()) != 0) {
	    return(rc);
	}
	/* Then sort by function number. */
	if ((rc = fFun - e.getFuncNum()) != 0) {
	    return(rc);
	}
	/* Compare error numbers. */
	if ((rc = fNum - e.getErrNum()) != 0) {
	    return(rc);
	}
	/* At this point, if message exists, check it. */
	if (fMsg != null) {
	    return((e.getMessage() == null) ? 1 : fMsg.compareTo(e.getMessage()));
	}
	return((e.getMessage() == null) ? 0 : -1);
    }

    /** Function-first comparison, tests for severity first.
     * @param e Value to compare to.
     * @return The ordering result
     */
    protected int compareFuncFirst(Error e) {
	if (e == null) return(1);
	if (e == this) return(0);
	/* Sort by severity first. */
	if (!e.fSvr.equals(fSvr)) {
	    return(fSvr.compareTo(e.fSvr));
	}
	/* Then sort by function number. */
	if (e.fFun != fFun) {
	    return(fFun - e.fFun);
	}
	/* Compare error numbers. */
	if (e.fNum != fNum) {
	    return(fNum - e.fNum);
	}
	/* Sort by line number. */
	if (e.fLine != fLine) {
	    return(fLine - e.fLine);
	}
	/* At this point, if message exists, check it. */
	if (fMsg != null) {
	    return((e.getMessage() == null) ? 1 : fMsg.compareTo(e.getMessage()));
	}
	return((e.getMessage() == null) ? 0 : -1);
    }
}
