// Stands in for the outside STAR parser library (sansj): only the members the project calls.
package EDU.syriria.sansj;

import EDU.syriria.sansj.starlib.DataNameNode;
import EDU.syriria.sansj.starlib.DataValueNode;
import EDU.syriria.sansj.starlib.StarNode;

/** Callbacks of SimpleStarParser: return true to stop parsing. */
public interface StarContentHandler {
    boolean startData(StarNode node);
    void endData(StarNode node);
    boolean startSaveFrame(StarNode node);
    boolean endSaveFrame(StarNode node);
    boolean startLoop(StarNode node);
    boolean endLoop(StarNode node);
    boolean tag(DataNameNode node);
    boolean data(DataValueNode node);
}
