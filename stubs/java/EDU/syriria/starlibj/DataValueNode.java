// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * A loop value with its delimiter code (13, bare, unless given).
 */
public class DataValueNode extends StarNode {

    private final String fValue;
    private final int fDelim;

    public DataValueNode(String value) {
        this(value, 13);
    }

    public DataValueNode(String value, int delim) {
        fValue = value;
        fDelim = delim;
    }

    String getValue() {
        return fValue;
    }

    int getDelim() {
        return fDelim;
    }
}
