// Stands in for the outside STAR tree library (EDU.syriria.starlibj): a small replacement written
// from the project's callers (AddDataTags, UnparseToStarlib, StarUnparser).
package EDU.syriria.starlibj;

import java.util.Arrays;
import java.util.List;

/**
 * A loop: its name lists and its rows.
 */
public class DataLoopNode extends StarNode {

    private final DataLoopNameListNode fNames;
    private final LoopTableNode fRows;

    public DataLoopNode(DataLoopNameListNode names, LoopTableNode rows) {
        fNames = names;
        fRows = rows;
        names.setParent(this);
        rows.setParent(this);
    }

    @Override
    List<StarNode> children() {
        return Arrays.asList(fNames, fRows);
    }

    DataLoopNameListNode getNames() {
        return fNames;
    }

    LoopTableNode getRows() {
        return fRows;
    }
}
