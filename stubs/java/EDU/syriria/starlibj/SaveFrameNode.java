// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * A saveframe: label "save_NAME", children are free tags (DataItemNode) and loops (DataLoopNode).
 */
public class SaveFrameNode extends ListNode<StarNode> {

    private final String fLabel;

    public SaveFrameNode(String label) {
        fLabel = label;
    }

    public String getLabel() {
        return fLabel;
    }

    @Override
    String searchName() {
        return fLabel;
    }

    public VectorCheckType searchForTypeByName(Class<?> type, String name) {
        return search(type, name);
    }

    public VectorCheckType searchByName(String name) {
        return search(null, name);
    }

    /** 0-based position among the direct children, compared by identity; -1 if absent. */
    public int indexOf(StarNode child) {
        for (int i = 0; i < children().size(); i++) {
            if (children().get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    public void insertElementAt(StarNode child, int index) {
        insert(child, index);
    }
}
