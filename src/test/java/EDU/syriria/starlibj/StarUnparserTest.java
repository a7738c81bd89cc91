package EDU.syriria.starlibj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SimpleStarParser;
import EDU.syriria.sansj.StarContentHandler;

import org.junit.jupiter.api.Test;

/** The writer's layout and quoting. */
class StarUnparserTest {

    static BlockNode sample() {
        BlockNode b = new BlockNode("data_demo");
        SaveFrameNode sf = new SaveFrameNode("save_entry_1");
        b.addElement(sf);
        DataItemNode id = new DataItemNode("_Entry.ID", ".");
        id.setValue("15000");
        DataItemNode title = new DataItemNode("_Entry.Title", ".");
        title.setValue("two words\nnext line");
        DataItemNode fc = new DataItemNode("_Entry.Sf_framecode", ".");
        fc.setValue("entry 1", 12);
        sf.insertElementAt(id, 0);
        sf.insertElementAt(title, 1);
        sf.insertElementAt(fc, 2);
        LoopNameListNode names = new LoopNameListNode();
        names.addElement(new DataNameNode("_Author.Ordinal"));
        names.addElement(new DataNameNode("_Author.Name"));
        DataLoopNameListNode dl = new DataLoopNameListNode();
        dl.addElement(names);
        LoopTableNode rows = new LoopTableNode(true);
        LoopRowNode r = new LoopRowNode();
        r.addElement(new DataValueNode("1"));
        r.addElement(new DataValueNode("O'Neil, J.", 9));
        rows.addElement(r);
        r = new LoopRowNode();
        r.addElement(new DataValueNode("2"));
        r.addElement(new DataValueNode("ab", 11));
        rows.addElement(r);
        sf.insertElementAt(new DataLoopNode(dl, rows), 3);
        return b;
    }

    @Test
    void writesLayoutOfUnparseAndLoopTableAndLeavesStreamOpen() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes);
        new StarUnparser(out).writeOut(sample(), 0);
        out.print("after");
        assertFalse(out.checkError());
        assertEquals("data_demo\n\nsave_entry_1\n"
                + "    _Entry.ID              15000\n"
                + "    _Entry.Title           \n;\ntwo words\nnext line\n;\n"
                + "    _Entry.Sf_framecode    $entry_1\n"
                + "\n    loop_\n        _Author.Ordinal\n        _Author.Name\n\n"
                + "        1    \"O'Neil, J.\"    \n"
                + "        2    \n;\nab\n;\n    \n"
                + "    stop_\n\nsave_\n\nafter", bytes.toString("ISO-8859-15"));
    }

    @Test
    void quotesEachStyle() {
        assertEquals(".", StarUnparser.format(null, 13));
        assertEquals(".", StarUnparser.format("", 9));
        assertEquals("?", StarUnparser.format("?", 12));
        assertEquals("1.5", StarUnparser.format("1.5", 10));        // recorded quotes are recomputed
        assertEquals("O'Neil", StarUnparser.format("O'Neil", 13));
        assertEquals("\"a b\"", StarUnparser.format("a b", 13));
        assertEquals("'say \"hi\"'", StarUnparser.format("say \"hi\"", 13));
        assertEquals("\"it 'is'\"", StarUnparser.format("it 'is'", 13));
        assertEquals("'a\" b'", StarUnparser.format("a\" b", 13));     // " then blank would end "..."
        assertEquals("\n;\na\" 'b' c\n;", StarUnparser.format("a\" 'b' c", 13));
        assertEquals("\"_Tag.name\"", StarUnparser.format("_Tag.name", 13));
        assertEquals("\"data_x\"", StarUnparser.format("data_x", 13));
        assertEquals("\"STOP_\"", StarUnparser.format("STOP_", 13));
        assertEquals("\"$x\"", StarUnparser.format("$x", 13));
        assertEquals("\"#1\"", StarUnparser.format("#1", 13));
        assertEquals("$my_frame", StarUnparser.format("my  frame", 12));
        assertEquals("\n;\nx\n;", StarUnparser.format("x", 11));
        assertEquals("\n;\nx\ny\n;", StarUnparser.format("x\ny", 13));
    }

    @Test
    void writtenTreeParsesBackToSameValues() throws Exception {
        String[] vals = {"plain", "a b", "say \"hi\"", "it 'is'", "a\" b", "x' y", "a\" 'b' c", "_Tag.x", "data_x",
            "$x", "#1", ";x", "x\ny", "O'Neil", "."};
        BlockNode b = new BlockNode("data_rt");
        SaveFrameNode sf = new SaveFrameNode("save_frame");
        b.addElement(sf);
        LoopNameListNode names = new LoopNameListNode();
        names.addElement(new DataNameNode("_L.v"));
        DataLoopNameListNode dl = new DataLoopNameListNode();
        dl.addElement(names);
        LoopTableNode rows = new LoopTableNode(true);
        StringBuilder expect = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            DataItemNode item = new DataItemNode("_T.v" + i, ".");
            item.setValue(vals[i], i % 5 + 9 == 12 ? 13 : i % 5 + 9);    // recorded quotes do not matter
            sf.insertElementAt(item, i);
            LoopRowNode row = new LoopRowNode();
            row.addElement(new DataValueNode(vals[i]));
            rows.addElement(row);
            expect.append(vals[i]).append('|');
        }
        sf.insertElementAt(new DataLoopNode(dl, rows), vals.length);
        DataItemNode fc = new DataItemNode("_T.fc", ".");
        fc.setValue("frame 1", 12);
        sf.insertElementAt(fc, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new StarUnparser(bytes).writeOut(b, 0);

        StringBuilder got = new StringBuilder();
        class Handler implements ErrorHandler, StarContentHandler {
            public void error(int l, int c, String m) { got.append("ERROR ").append(m); }
            public boolean warning(int l, int c, String m) { got.append("WARNING ").append(m); return true; }
            public boolean startData(EDU.syriria.sansj.starlib.StarNode n) { return false; }
            public void endData(EDU.syriria.sansj.starlib.StarNode n) { }
            public boolean startSaveFrame(EDU.syriria.sansj.starlib.StarNode n) { return false; }
            public boolean endSaveFrame(EDU.syriria.sansj.starlib.StarNode n) { return false; }
            public boolean startLoop(EDU.syriria.sansj.starlib.StarNode n) { return false; }
            public boolean endLoop(EDU.syriria.sansj.starlib.StarNode n) { return false; }
            public boolean tag(EDU.syriria.sansj.starlib.DataNameNode n) { return false; }
            public boolean data(EDU.syriria.sansj.starlib.DataValueNode n) {
                got.append(n.getDelimType() == 12 ? "$" : "").append(n.getValue()).append('|');
                return false;
            }
        }
        Handler h = new Handler();
        new SimpleStarParser(new STARLexer(new StringReader(bytes.toString("ISO-8859-15"))), h, h).parse();
        assertEquals("$frame_1|" + expect + expect, got.toString());
    }
}
