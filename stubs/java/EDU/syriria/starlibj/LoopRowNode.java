// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * One row of loop values.
 */
public class LoopRowNode extends ListNode<DataValueNode> {

    public LoopRowNode() {
    }

    public void addElement(DataValueNode value) {
        add(value);
    }

    public DataValueNode elementAt(int index) {
        return children().get(index);
    }
}
