// Stands in for the outside STAR parser library (sansj.starlib): only the members the project calls.
package EDU.syriria.sansj.starlib;

/** A parsed item: its text, position and the comment lines before it (null if none). */
public class StarNode {
    private final String fValue, fPreComment;
    private final int fLine, fCol;

    public StarNode(String value, int line, int col, String preComment) {
        fValue = value; fLine = line; fCol = col; fPreComment = preComment;
    }

    public String getValue() { return fValue; }
    public int getLineNum() { return fLine; }
    public int getColNum() { return fCol; }
    public String getPreComment() { return fPreComment; }
}
