// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * A data block: label "data_NAME", children are saveframes.
 */
public class BlockNode extends ListNode<SaveFrameNode> {

    private final String fLabel;

    public BlockNode(String label) {
        fLabel = label;
    }

    String getLabel() {
        return fLabel;
    }

    @Override
    String searchName() {
        return fLabel;
    }

    public void addElement(SaveFrameNode sf) {
        add(sf);
    }

    public VectorCheckType searchForTypeByName(Class<?> type, String name) {
        return search(type, name);
    }
}
