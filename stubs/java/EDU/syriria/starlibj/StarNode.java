// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

import java.util.Collections;
import java.util.List;

/**
 * Base of every node of the in-memory STAR tree: a parent link and a depth-first search by name.
 */
public abstract class StarNode {

    private StarNode fParent = null;

    public StarNode getParent() {
        return fParent;
    }

    void setParent(StarNode parent) {
        fParent = parent;
    }

    /** The name a search matches: label or tag name, null for nodes that have none. */
    String searchName() {
        return null;
    }

    /** Child nodes in document order. */
    List<? extends StarNode> children() {
        return Collections.emptyList();
    }

    /** Adds every descendant of the given type (null: any) whose name equals name, depth first. */
    void collect(Class<?> type, String name, VectorCheckType out) {
        for (StarNode kid : children()) {
            if ((type == null || type.isInstance(kid)) && name.equals(kid.searchName())) {
                out.add(kid);
            }
            kid.collect(type, name, out);
        }
    }

    VectorCheckType search(Class<?> type, String name) {
        VectorCheckType hits = new VectorCheckType();
        collect(type, name, hits);
        return hits;
    }
}
