// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

/**
 * The tag names of one loop level.
 */
public class LoopNameListNode extends ListNode<DataNameNode> {

    public LoopNameListNode() {
    }

    public void addElement(DataNameNode name) {
        add(name);
    }

    public void insertElementAt(DataNameNode name, int index) {
        insert(name, index);
    }

    public DataNameNode elementAt(int index) {
        return children().get(index);
    }

    public int size() {
        return children().size();
    }
}
