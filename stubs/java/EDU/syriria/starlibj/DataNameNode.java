// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * A loop tag name.
 */
public class DataNameNode extends StarNode {

    private final String fName;

    public DataNameNode(String name) {
        fName = name;
    }

    public String getLabel() {
        return fName;
    }

    @Override
    String searchName() {
        return fName;
    }
}
