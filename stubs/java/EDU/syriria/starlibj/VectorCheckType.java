// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

import java.util.Vector;

/**
 * Read-only result list of a tree search, in document order.
 */
public final class VectorCheckType {

    private final Vector<StarNode> fNodes = new Vector<StarNode>();

    VectorCheckType() {
    }

    void add(StarNode node) {
        fNodes.addElement(node);
    }

    public int size() {
        return fNodes.size();
    }

    public StarNode elementAt(int index) {
        return fNodes.elementAt(index);
    }
}
