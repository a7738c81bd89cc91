// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * The rows of a loop. The writer always prints one row per line, so the flag is not kept.
 */
public class LoopTableNode extends ListNode<LoopRowNode> {

    public LoopTableNode(boolean tabulate) {
    }

    public void addElement(LoopRowNode row) {
        add(row);
    }

    public LoopRowNode elementAt(int index) {
        return children().get(index);
    }

    public int size() {
        return children().size();
    }
}
