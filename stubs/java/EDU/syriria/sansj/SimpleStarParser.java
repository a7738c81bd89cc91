// Stands in for the outside STAR parser library (sansj): a small STAR parser with only the members
// the project calls. SansParser runs on the same state machine.
package EDU.syriria.sansj;

import EDU.syriria.sansj.starlib.DataNameNode;
import EDU.syriria.sansj.starlib.DataValueNode;
import EDU.syriria.sansj.starlib.StarNode;

import java.io.IOException;

/**
 * Parses STAR from a STARLexer and reports it as nodes: startData, tag/data pairs, save frames and
 * loops (all loop tags, then the values row by row), endData at the end of each block. Comments
 * become the precomment of the next node. A callback or warning() returning true stops the parse;
 * error() is fatal. The reader is never closed.
 */
public class SimpleStarParser {
    private final STARLexer fLex;
    private final ErrorHandler fErr;
    private final StarContentHandler fCh;
    private StringBuilder fPreComment = null;
    private String fBlock = null, fFrame = null;
    private int fLoop = 0;              // 0 no loop, 1 loop header, 2 loop values
    private int fLoopTags = 0, fLoopVals = 0;
    private DataNameNode fFreeTag = null;
    private boolean fStop = false;

    public SimpleStarParser(STARLexer lex, ErrorHandler err, StarContentHandler ch) {
        fLex = lex;
        fErr = err;
        fCh = ch;
    }

    /** Keeps a comment for the next node; SansParser reports it instead. */
    boolean comment(int line, String text) {
        if (fPreComment == null) fPreComment = new StringBuilder(text);
        else fPreComment.append('\n').append(text);
        return false;
    }

    private String takeComment() {
        String s = fPreComment == null ? null : fPreComment.toString();
        fPreComment = null;
        return s;
    }

    private boolean fail(int line, int col, String msg) {
        fErr.error(line, col, msg);
        return true;
    }

    /** Closes an open loop (warning unless by stop_), then the frame down to level 1, the block at 0. */
    private boolean close(int level, int l, int c, boolean byStop) {
        if (fLoop != 0) {
            if (fLoopTags > 0 && fLoopVals % fLoopTags != 0
                && fErr.warning(l, c, "loop values are not a multiple of its " + fLoopTags + " tags")) return true;
            if (!byStop && fErr.warning(l, c, "loop not ended by stop_")) return true;
            fLoop = 0;
            if (fCh.endLoop(new StarNode("stop_", l, c, null))) return true;
        }
        if (level < 2 && fFrame != null) {
            if (fErr.warning(l, c, "save frame save_" + fFrame + " not ended by save_")) return true;
            String f = fFrame;
            fFrame = null;
            if (fCh.endSaveFrame(new StarNode(f, l, c, null))) return true;
        }
        if (level < 1 && fBlock != null) fCh.endData(new StarNode(fBlock, l, c, null));
        return false;
    }

    public void parse() {
        try {
            while (!fStop) fStop = step();
        } catch (IOException e) {
            fErr.error(fLex.getLine(), fLex.getColumn(), e.toString());
        }
    }

    private boolean step() throws IOException {
        int t = fLex.yylex(), l = fLex.getLine(), c = fLex.getColumn();
        String text = fLex.getText();
        if (t == 0) return fail(l, c, text + ": " + fLex.yytext());
        if (t == 2) return comment(l, fLex.yytext());
        if (fFreeTag != null && (t < 9 || t > 13)) return fail(l, c, "tag " + fFreeTag.getValue() + " has no value");
        if (t == 3 || t == -1) {
            if (close(0, l, c, false)) return true;
            if (t == -1) return fBlock == null ? fail(l, c, "no data_ block") : true;
            fBlock = text;
            return fCh.startData(new StarNode(text, l, c, takeComment()));
        }
        if (fBlock == null) return fail(l, c, "content before data_: " + fLex.yytext());
        switch (t) {
        case 4:
            if (close(2, l, c, false)) return true;
            if (fFrame == null) return fail(l, c, "save_ with no open save frame");
            String f = fFrame;
            fFrame = null;
            return fCh.endSaveFrame(new StarNode(f, l, c, null));
        case 5:
            if (close(2, l, c, false)) return true;
            if (fFrame != null) return fail(l, c, "save frame " + fLex.yytext() + " inside save_" + fFrame);
            fFrame = text;
            return fCh.startSaveFrame(new StarNode(text, l, c, takeComment()));
        case 6:
            if (fLoop == 1) return fail(l, c, "nested loop_");
            if (close(2, l, c, false)) return true;
            fLoop = 1;
            fLoopTags = 0;
            fLoopVals = 0;
            return fCh.startLoop(new StarNode("loop_", l, c, takeComment()));
        case 7:
            if (fLoop == 0) return fail(l, c, "stop_ with no loop_");
            if (fLoopTags == 0) return fail(l, c, "loop_ with no tags");
            return close(2, l, c, true);
        case 8:
            if (fLoop == 2 && close(2, l, c, false)) return true;
            DataNameNode tag = new DataNameNode(text, l, c, takeComment());
            if (fLoop == 1) fLoopTags++;
            else fFreeTag = tag;
            return fCh.tag(tag);
        default:                                // a value, 9 to 13
            if (t == 11 && text.startsWith("\n")) text = text.substring(1);
            if (fFreeTag == null) {
                if (fLoop == 0) return fail(l, c, "value with no tag: " + fLex.yytext());
                if (fLoopTags == 0) return fail(l, c, "loop_ with no tags");
                fLoop = 2;
                fLoopVals++;
            }
            fFreeTag = null;
            return fCh.data(new DataValueNode(text, t, l, c, takeComment()));
        }
    }
}
