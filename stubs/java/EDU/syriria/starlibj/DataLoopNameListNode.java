// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * The name lists of a loop, one per nesting level (the project uses one level).
 */
public class DataLoopNameListNode extends ListNode<LoopNameListNode> {

    public DataLoopNameListNode() {
    }

    public void addElement(LoopNameListNode names) {
        add(names);
    }
}
