package EDU.syriria.sansj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SansParserTest implements ContentHandler, ErrorHandler {
    List<String> ev = new ArrayList<>();
    int stopAt = -1;

    private boolean add(String e) { ev.add(e); return ev.size() == stopAt; }

    private void parse(String star) throws Exception {
        StringReader r = new StringReader(star);
        new SansParser(new STARLexer(r), this, this).parse();
        r.ready();                                          // throws if parse() closed the reader
    }

    public void error(int line, int col, String msg) { add("error " + line); }
    public boolean warning(int line, int col, String msg) { return add("warning " + line); }
    public boolean startData(int line, String id) { return add("startData " + line + " " + id); }
    public void endData(int line, String id) { add("endData " + id); }
    public boolean startSaveFrame(int line, String name) { return add("save " + name); }
    public boolean endSaveFrame(int line, String name) { return add("end " + name); }
    public boolean startLoop(int line) { return add("loop " + line); }
    public boolean endLoop(int line) { return add("stop " + line); }
    public boolean comment(int line, String text) { return add(line + text); }
    public boolean data(DataItemNode i) {
        return add(i.getName() + "=" + i.getValue() + " " + i.getTagLine() + "/" + i.getValueLine() + (i.isInLoop() ? " L" : ""));
    }

    @Test
    void pairsLoopValuesWithTheirTagsRowByRow() throws Exception {
        parse("data_d\nsave_f\n#c\n_F.a $x\nloop_\n_L.x\n_L.y\n1 2\n3 4\nstop_\nsave_\n");
        assertEquals(List.of("startData 1 d", "save f", "3#c", "_F.a=x 4/4", "loop 5", "_L.x=1 6/8 L",
                "_L.y=2 7/8 L", "_L.x=3 6/9 L", "_L.y=4 7/9 L", "stop 10", "end f", "endData d"), ev);
    }

    @Test
    void trueFromHandlerOrWarningStops() throws Exception {
        stopAt = 2;
        parse("data_d\n_A.a 1\n_A.b 2\n");
        assertEquals(List.of("startData 1 d", "_A.a=1 2/2"), ev);
        ev.clear();
        stopAt = 5;
        parse("data_d\nloop_\n_L.x\n1 2\n");
        assertEquals(List.of("startData 1 d", "loop 2", "_L.x=1 3/4 L", "_L.x=2 3/4 L", "warning 4"), ev);
    }
}
