// Stands in for the outside STAR parser library (sansj): a SAX-like STAR parser with only the
// members the project calls, running SimpleStarParser's state machine.
package EDU.syriria.sansj;

import EDU.syriria.sansj.starlib.DataNameNode;
import EDU.syriria.sansj.starlib.DataValueNode;
import EDU.syriria.sansj.starlib.StarNode;

import java.util.ArrayList;

/**
 * Parses STAR and reports each value paired with its tag as one DataItemNode; loop values come
 * row by row with their column's tag. Comments go to comment(). A callback or warning() returning
 * true stops the parse; error() is fatal. The reader is never closed.
 */
public class SansParser {
    private final SimpleStarParser fParser;

    public SansParser(STARLexer lex, ErrorHandler err, ContentHandler ch) {
        fParser = new SimpleStarParser(lex, err, new Pairing(ch)) {
            @Override boolean comment(int line, String text) { return ch.comment(line, text); }
        };
    }

    public void parse() { fParser.parse(); }

    /** Turns the node callbacks into ContentHandler calls, pairing values with tags. */
    private static final class Pairing implements StarContentHandler {
        private final ContentHandler fCh;
        private final ArrayList<DataNameNode> fTags = new ArrayList<>();
        private boolean fInLoop = false;
        private int fCol = 0;
        private DataNameNode fFree = null;

        Pairing(ContentHandler ch) { fCh = ch; }

        public boolean startData(StarNode n) { return fCh.startData(n.getLineNum(), n.getValue()); }
        public void endData(StarNode n) { fCh.endData(n.getLineNum(), n.getValue()); }
        public boolean startSaveFrame(StarNode n) { return fCh.startSaveFrame(n.getLineNum(), n.getValue()); }
        public boolean endSaveFrame(StarNode n) { return fCh.endSaveFrame(n.getLineNum(), n.getValue()); }

        public boolean startLoop(StarNode n) {
            fTags.clear();
            fInLoop = true;
            fCol = 0;
            return fCh.startLoop(n.getLineNum());
        }

        public boolean endLoop(StarNode n) {
            fInLoop = false;
            return fCh.endLoop(n.getLineNum());
        }

        public boolean tag(DataNameNode n) {
            if (fInLoop) fTags.add(n);
            else fFree = n;
            return false;
        }

        public boolean data(DataValueNode v) {
            DataNameNode t = fInLoop ? fTags.get(fCol++ % fTags.size()) : fFree;
            return fCh.data(new DataItemNode(t.getValue(), t.getLineNum(), v.getValue(), v.getLineNum(), fInLoop));
        }
    }
}
