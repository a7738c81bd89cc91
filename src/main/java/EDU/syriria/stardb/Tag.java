package EDU.syriria.stardb;

/**
 * A tag of an entry: its ENTRYTAGS ID, its dictionary sequence number and its full name.
 * An ID below 0 means the tag is not yet in ENTRYTAGS.
 */
public class Tag {
    private int fId;
    private int fSeq;
    private String fName;

    public Tag() {
        this(-1, -1, null);
    }

    public Tag(int id, int seq, String name) {
        fId = id;
        fSeq = seq;
        fName = name;
    }

    public int getId() {
        return fId;
    }

    public void setId(int id) {
        fId = id;
    }

    public int getSeq() {
        return fSeq;
    }

    public void setSeq(int seq) {
        fSeq = seq;
    }

    public String getName() {
        return fName;
    }

    public void setName(String name) {
        fName = name;
    }

    public String toString() {
        return "Tag[id=" + fId + ",seq=" + fSeq + ",name=" + fName + "]";
    }
}
