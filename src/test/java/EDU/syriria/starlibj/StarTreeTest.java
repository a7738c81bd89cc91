package EDU.syriria.starlibj;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Tree search and insertion as AddDataTags uses them. */
class StarTreeTest {

    static DataLoopNode loop(String... names) {
        LoopNameListNode list = new LoopNameListNode();
        for (String n : names) {
            list.addElement(new DataNameNode(n));
        }
        DataLoopNameListNode dl = new DataLoopNameListNode();
        dl.addElement(list);
        LoopTableNode rows = new LoopTableNode(true);
        LoopRowNode row = new LoopRowNode();
        for (String n : names) {
            row.addElement(new DataValueNode(n));    // a value equal to a tag name is never a hit
        }
        rows.addElement(row);
        return new DataLoopNode(dl, rows);
    }

    @Test
    void searchFindsFramesTagsAndLoopNamesInDocumentOrder() {
        BlockNode b = new BlockNode("data_x");
        SaveFrameNode sf = new SaveFrameNode("save_a");
        b.addElement(sf);
        b.addElement(new SaveFrameNode("save_a"));
        assertEquals(2, b.searchForTypeByName(SaveFrameNode.class, "save_a").size());
        assertEquals(0, b.searchForTypeByName(SaveFrameNode.class, "a").size());

        sf.insertElementAt(new DataItemNode("_E.ID", "1"), 0);
        DataLoopNode lp = loop("_L.ID", "_L.Name");
        sf.insertElementAt(lp, 1);
        assertEquals(1, sf.searchForTypeByName(DataItemNode.class, "_E.ID").size());
        assertEquals(0, sf.searchForTypeByName(DataItemNode.class, "_L.ID").size());
        VectorCheckType hits = sf.searchForTypeByName(DataNameNode.class, "_L.Name");
        assertEquals(1, hits.size());
        assertEquals(1, sf.searchByName("_L.ID").size());
        // AddDataTags.insertPosition: three parents up from a loop tag is the loop in the frame
        StarNode hit = hits.elementAt(0);
        assertSame(lp, hit.getParent().getParent().getParent());
        assertEquals(1, sf.indexOf(lp));
        assertEquals(-1, sf.indexOf(hit));
        assertEquals(1, b.searchForTypeByName(DataNameNode.class, "_L.ID").size());
    }

    @Test
    void insertShiftsLaterChildrenAndMovedNodesLeaveOldListAlone() {
        SaveFrameNode sf = new SaveFrameNode("save_a");
        DataItemNode a = new DataItemNode("_E.A", "1");
        DataItemNode c = new DataItemNode("_E.C", "3");
        sf.insertElementAt(a, 0);
        sf.insertElementAt(c, 1);
        DataItemNode bb = new DataItemNode("_E.B", "2");
        sf.insertElementAt(bb, sf.indexOf(a) + 1);
        assertEquals(0, sf.indexOf(a));
        assertEquals(1, sf.indexOf(bb));
        assertEquals(2, sf.indexOf(c));
        assertSame(sf, bb.getParent());

        LoopNameListNode from = new LoopNameListNode();
        DataNameNode n = new DataNameNode("_L.X");
        from.addElement(n);
        LoopNameListNode to = new LoopNameListNode();
        to.addElement(new DataNameNode("_L.Y"));
        to.insertElementAt(from.elementAt(0), 0);
        assertEquals("_L.X", to.elementAt(0).getLabel());
        assertEquals(2, to.size());
        assertEquals(1, from.size());
        assertSame(to, n.getParent());
    }
}
