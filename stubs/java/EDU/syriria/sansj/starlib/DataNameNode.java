// Stands in for the outside STAR parser library (sansj.starlib): only the members the project calls.
package EDU.syriria.sansj.starlib;

/** A tag name, e.g. _Entry.ID. */
public class DataNameNode extends StarNode {
    public DataNameNode(String value, int line, int col, String preComment) {
        super(value, line, col, preComment);
    }
}
