// Stands in for the outside library class EDU.syriria.lib.ErrorList: only the member the project calls.
package EDU.syriria.lib;

/** A list that collects errors and warnings. */
public interface ErrorList {
    /** Adds an error (err true) or a warning, with function id, error number, line and message. */
    void add(boolean err, int func, int num, int line, String msg);
}
