package EDU.syriria.validator;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** A list of errors.  How much fun is that?
 *
 */

public class ErrorList implements Iterable<Error>, EDU.syriria.lib.ErrorList {
/*
 * PRIVATE DATA
 */
    /** Array list of errors.
     */
    protected ArrayList<Error> fErrs = null;
    /** Verbose printing mode level.
     */
    protected Severity fVerb = Severity.INFO;
    /** Verbose printing mode.
     */
    protected boolean fVerbose = true;
    /** Default output stream.
     */
    protected OutputStream fOut = System.err;
    /** Count of errors.
     */
    protected int fNumErrs = 0;
    /** Count of warnings.
     */
    protected int fNumWarns = 0;
/*
 * PUBLIC METHODS
 */
    /** Main constructor
     */
    public ErrorList() {
	fErrs = new ArrayList<Error>();
    }

    /** Constructor with verbosity.
     * @param verb  True for verbose output mode
     */
    public ErrorList(boolean verb) {
	fErrs = new ArrayList<Error>();
	// Verbose shows everything from INFO up; otherwise the level is ERR.
	fVerb = (verb ? Severity.INFO : Severity.ERR);
    }

    /** Constructor with verbosity and output stream.
     * @param verb  True for verbose output mode
     * @param out Stream to use for message output 
     */
    public ErrorList(boolean verb, OutputStream out) {
	fErrs = new ArrayList<Error>();
	fVerb = (verb ? Severity.INFO : Severity.ERR);
	fOut = out;
    }

/*
 * Iterable implementation.
 */
    /** Iterator.
     * @return A list iterator
     */
    public Iterator<Error> iterator() {
	return(fErrs.iterator());
    }

    /** Number of errors in list.
     * @return Number of errors in list
     */
    public int size() {
	return(fErrs.size());
    }

    /** Delete all the errors in list.
     */
    public void clear() {
	fErrs.clear();
    }

    /** Return the number of errors that are the given severity in this univ.
     * @param svr Severity to count
     * @return Number of errors of given severity
     */
    public int numErrors(Severity svr) {
	int rc = 0;
	for (Error e : fErrs) {
	    // Counts exact matches only, so numErrors() with no argument excludes CRIT.
	    if (e.getSeverity().equals(svr))
		rc++;
	}
	return(rc);
    }

    /** Set the verbosity level.
     * @param s  Verbosity level
     */
    public void setVerbose(Severity s) {
	fVerb = s;
    }

    /** Get the verbosity level.
     * @return Verbosity level
     */
    public Severity getVerbose() {
	return(fVerb);
    }

    /** Add an error to the internal list.  Error is added in sort order,
     * by severity first, then in order by function,
     * then by error #, then by line, then by message if other elements
     * are equal (no harm to permit duplicate identifiers in case the other
     * components are different).
     * @param err  Error object to add to list
     * @return True if add was successful, false if already present
     */
    public boolean add(Error err) {
	// Null is rejected. An error comparing equal to one already listed is not added again, and the
	// list must stay in compareTo order for the binary search to work.
	if (err == null) return(false);
	/* Add first element. */
	if (fErrs.size() < 1) {
	    if (fErrs.add(err))
		return(true);
	    else
		return(false);
	}
	/* Now find correct position for Error. */
	int pos; if ((pos = Collections.binarySearch(fErrs, err)) >= 0)
	    return(false); /* Previous element found with same sort val. */
	else {
	    // binarySearch returns -(insertion point) - 1 when the error is absent. For example, -3
	    // means insert at index 2, which keeps the list sorted.
	    fErrs.add(Math.abs(pos) - 1, err);
	    return(true);
	}
    }

    /** Print errors to stream.
     * @param out Stream for listing ouput
     */
    public void print(PrintWriter out) {
	if (out == null)
	    throw new NullPointerException("Outpuut stream is null");
	int fnum = -1; int errnum = -1;
	Severity svr = null;
	for (Error e : fErrs) {
	    if (fnum < 0) {
		fnum = e.getFuncNum();
	    }
	    if (errnum < 0) {
		errnum = e.getErrNum();
	    }
	    if (svr == null) {
		svr = e.getSeverity();
	    }
	    // A blank line separates groups; only one is printed per error even when several keys
	    // change at once.
	    if (!e.getSeverity().equals(svr)) {
		svr = e.getSeverity();
		out.println();
	    } else if (e.getFuncNum() != fnum) {
		fnum = e.getFuncNum();
		out.println();
	    } else if (e.getErrNum() != errnum) {
		errnum = e.getErrNum();
		out.println();
	    }
	    out.printf("%s:%d:%d-%d %s\n", e.getSeverity().name(),
		    e.getLineNum(), e.getFuncNum(), e.getErrNum(),
		    e.getMessage());
	}
	out.flush();
    }

    /** Print errors and finish with summary to stream.
     * @param out Stream for listing ouput
     * @param summary If true add final error summary to list
     */
    public void print(PrintWriter out, boolean summary) {
	print(out);
	if (summary) {
	    out.println();
	    out.println("Summary:");
	    for (Severity s : Severity.values()) {
		int num = numErrors(s);
		// Zero counts print nothing; severities appear in their enum declaration order.
		if (num > 0)
		    out.print(num);
		switch (s) {
		    case CRIT:
			if (num > 1) out.println(" critical errors");
			else if (num > 0) out.println(" critical error");
			break;
		    case ERR:
			if (num > 1) out.println(" errors");
			else if (num > 0) out.println(" error");
			break;
		    case WARN:
			if (num > 1) out.println(" warnings");
			else if (num > 0) out.println(" warning");
			break;
		    case INFO:
			if (num > 1) out.println(" notices");
			else if (num > 0) out.println(" notice");
			break;
		    default:
			break;
		}
	    }
	}
	out.flush();
    }

    /** Return the number of actual errors in this set.
     * @return Number of errors in this universe
     */
    public int numErrors() {
	return(numErrors(Severity.ERR));
    }

    /** Return the number of warnings in this set.
     * @return Number of warnings in this universe
     */
    public int numWarnings() {
	return(numErrors(Severity.WARN));
    }

    /** Set the verbosity level.
     * @param v  True for verbose output mode
     */
    public void setVerbose(boolean v) {
	fVerb = (v ? Severity.INFO : Severity.ERR);
    }

    /** Get the verbosity level.
     * @return True for verbose output mode
     */
    public boolean isVerbose() {
	// Only INFO counts as verbose; any other level set through setVerbose(Severity) reads as not
	// verbose.
	return(fVerb.equals(Severity.INFO));
    }

    /** Set the output stream.
     * @param out Output stream to use for this list
     * @return Previous stream
     */
    public OutputStream setOutputStream(OutputStream out) {
	OutputStream rc = fOut;
	fOut = out;
	return(rc);
    }

    /** Add an error to the internal list from error component parts.
     * @param err  True if the error should be a fatal one, else false
     * @param func  Function number that detected the error
     * @param num  Error number within function
     * @param line  Line number
     * @param msg  Message text for this error
     */
    public void add(boolean err, int func, int num, int line, String msg) {
	add(new Error(err, func, num, line, msg));
    }

    /** Sort the error list.  Nothing to do, the list is kept sorted
     * on insertion.
     */
    public void sort() {
    }

    /** Print errors and finish with summary to a writer.
     * @param out Output stream for listing ouput
     * @param summary If true add final error summary to the list
     */
    public void printErrors(Writer out, boolean summary) {
	print(out);
	fNumErrs = numErrors(Severity.CRIT) + numErrors();
	fNumWarns = numWarnings();
	try {
	    if (summary) {
		out.write("\nSummary: "); out.write(Integer.toString(fNumErrs));
		out.write(" errors, "); out.write(Integer.toString(fNumWarns));
		out.write(" warnings\n");
	    }
	    // This variant closes the writer after printing; the OutputStream variant only flushes it.
	    out.close();
	} catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }

    /** Helper for writers.  Relies on pre-sorted list.  Errors are
     * listed first.  If a new function has a higher order, or there is 
     * a new error in the same function (multiple errors in the same function 
     * is common) a blank line is inserted.
     */
    private void print(Writer out) {
	if (out == null) {
	    return;
	}
	try {
	    int fno = -1; int eno = -1;
	    int oldfno = -1; int oldeno = -1;
	    boolean iserr = true;
	    out.write("\n");
	    for (int i = 0; i < fErrs.size(); i++) {
		Error err = fErrs.get(i);
		fno = err.getFuncNum();
		if (oldfno == -1) oldfno = fno;
		eno = err.getErrNum();
		if (oldeno == -1) oldeno = eno;
		// A blank line marks a higher function number, or else a higher error number than the last
		// one that caused a break.
		if (fno > oldfno) {
		    out.write("\n");
		    oldfno = fno;
		} else if (eno > oldeno) {
		    out.write("\n");
		    oldeno = eno;
		}
		// The list is expected to hold errors first, so a single extra blank line is written
		// before the first non-error entry.
		if (iserr && !err.isError()) {
		    out.write("\n");
		    iserr = false;
		}
		out.write(err.toString());
		out.write("\n");
	    }
	} catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }

    /** Print errors and finish with summary to a writer.
     * @param out Output stream for listing ouput
     */
    public void printErrors(Writer out) {
	printErrors(out, true);
    }

    /** Print errors and finish with summary to the given stream.
     * @param out Output stream of listing ouput
     */
    public void printErrors(OutputStream out) {
	printErrors(out, true);
    }

    /** Print errors and finish with summary to a stream.
     * @param out Output stream of listing ouput
     * @param summary If true add final error summary to the list
     */
    public void printErrors(OutputStream out, boolean summary) {
	print(out);
	fNumErrs = numErrors(Severity.CRIT) + numErrors();
	fNumWarns = numWarnings();
	String nl = "\n";
	try {
	    if (summary) {
		out.write(nl.getBytes());
		out.write(("Summary: ").getBytes()); 
		out.write(Integer.toString(fNumErrs).getBytes());
		out.write((" errors, ").getBytes());
		out.write(Integer.toString(fNumWarns).getBytes());
		out.write((" warnings\n").getBytes());
	    }
	    // The stream is flushed, not closed, so the caller keeps ownership of it.
	    out.flush();
	} catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }

    /** Helper for streams.  Relies on pre-sorted list.  Errors are
     * listed first.  If a new function has a higher order, or there is 
     * a new error in the same function (multiple errors in the same function 
     * is common) a blank line is inserted.
     */
    private void print(OutputStream out) {
	if (out == null) {
	    return;
	}
	String nl = "\n";
	int fno = -1; int eno = -1;
	int oldfno = -1; int oldeno = -1;
	boolean iserr = true;
	try {
	    out.write(nl.getBytes());
	    for (int i = 0; i < fErrs.size(); i++) {
		Error err = fErrs.get(i);
		fno = err.getFuncNum();
		if (oldfno == -1) oldfno = fno;
		eno = err.getErrNum();
		if (oldeno == -1) oldeno = eno;
		if (fno > oldfno) {
		    out.write(nl.getBytes());
		    oldfno = fno;
		} else if (eno > oldeno) {
		    out.write(nl.getBytes());
		    oldeno = eno;
		}
		if (iserr && !err.isError()) {
		    out.write(nl.getBytes());
		    iserr = false;
		}
		out.write((err.toString()).getBytes());
		out.write(nl.getBytes());
	    }
	} catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }

    /** Print errors and finish with summary to the stream given in the
     * constructor, or stderr as the default.
     */
    public void printErrors() {
	// Falls back to stderr when the stream was set to null.
	if (fOut == null) {
	    printErrors(System.err);
	} else {
	    printErrors(fOut);
	}
    }

    /** String representation.
     * @return String representation
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < fErrs.size(); i++) {
	    sb.append(fErrs.get(i).toString());
	    sb.append("\n");
	}
	return(sb.toString());
    }

    /** Test driver for class.
     */
    public static void main(String[] args) {
	ErrorList errs = new ErrorList();
	// Added out of order; the sorted insert lists them as 0-0, 0-1, 0-2.
	errs.add(new Error(true, 0, 0, 0, "0, added first"));
	errs.add(new Error(true, 0, 2, 0, "2, added second"));
	errs.add(new Error(true, 0, 1, 1, "1, added third"));
	errs.printErrors();
    }
}
