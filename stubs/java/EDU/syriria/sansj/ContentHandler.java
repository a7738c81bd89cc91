// Stands in for the outside STAR parser library (sansj): only the members the project calls.
package EDU.syriria.sansj;

/** Callbacks of SansParser: return true to stop parsing. */
public interface ContentHandler {
    boolean startData(int line, String id);
    void endData(int line, String id);
    boolean startSaveFrame(int line, String name);
    boolean endSaveFrame(int line, String name);
    boolean startLoop(int line);
    boolean endLoop(int line);
    boolean comment(int line, String text);
    boolean data(DataItemNode item);
}
