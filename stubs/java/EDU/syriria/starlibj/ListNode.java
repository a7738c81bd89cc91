// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

import java.util.List;
import java.util.Vector;

/**
 * A node holding an ordered list of children. Adding a node makes this node its parent; a list
 * the node was in before is left unchanged.
 */
abstract class ListNode<T extends StarNode> extends StarNode {

    private final Vector<T> fKids = new Vector<T>();

    @Override
    List<T> children() {
        return fKids;
    }

    void add(T kid) {
        kid.setParent(this);
        fKids.addElement(kid);
    }

    void insert(T kid, int index) {
        kid.setParent(this);
        fKids.insertElementAt(kid, index);
    }
}
