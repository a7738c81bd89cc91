// Stands in for the outside STAR parser library (sansj): only the members the project calls.
package EDU.syriria.sansj;

/** A tag with its value, as SansParser delivers it. */
public final class DataItemNode {
    private final String fTag, fValue;
    private final int fTagLine, fValueLine;
    private final boolean fInLoop;

    DataItemNode(String tag, int tagLine, String value, int valueLine, boolean inLoop) {
        fTag = tag;
        fTagLine = tagLine;
        fValue = value;
        fValueLine = valueLine;
        fInLoop = inLoop;
    }

    public String getName() {
        return fTag;
    }

    public String getTag() {
        return fTag;
    }

    public String getValue() {
        return fValue;
    }

    public int getTagLine() {
        return fTagLine;
    }

    public int getValueLine() {
        return fValueLine;
    }

    public boolean isInLoop() {
        return fInLoop;
    }
}
