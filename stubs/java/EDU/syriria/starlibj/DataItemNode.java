// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * A free tag and its value. The delimiter code is 13 (bare, quoted as needed) unless set.
 */
public class DataItemNode extends StarNode {

    private final String fName;
    private String fValue;
    private int fDelim = 13;
    private int fLine = -1;

    public DataItemNode(String name, String value) {
        fName = name;
        fValue = value;
    }

    public String getLabel() {
        return fName;
    }

    @Override
    String searchName() {
        return fName;
    }

    public void setValue(String value) {
        setValue(value, 13);
    }

    public void setValue(String value, int delim) {
        fValue = value;
        fDelim = delim;
    }

    String getValue() {
        return fValue;
    }

    int getDelim() {
        return fDelim;
    }

    public int getLineNum() {
        return fLine;
    }

    public void setLineNum(int line) {
        fLine = line;
    }
}
