// Stands in for the outside STAR parser library (sansj): only the members the project calls.
package EDU.syriria.sansj;

/** Receives parse errors and warnings. */
public interface ErrorHandler {
    /** A fatal error: the parser stops after it. */
    void error(int line, int col, String msg);
    /** A soft problem: return true to stop parsing. */
    boolean warning(int line, int col, String msg);
}
