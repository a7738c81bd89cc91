// Stands in for the outside STAR parser library (sansj.starlib): only the members the project calls.
package EDU.syriria.sansj.starlib;

/** A value without its delimiters; getDelimType() gives the STARLexer token code (9 to 13). */
public class DataValueNode extends StarNode {
    private final int fDelim;

    public DataValueNode(String value, int delimType, int line, int col, String preComment) {
        super(value, line, col, preComment);
        fDelim = delimType;
    }

    public int getDelimType() { return fDelim; }
}
