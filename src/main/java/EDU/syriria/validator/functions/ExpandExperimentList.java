/*
 * Builds one NMR_spectrometer_expt saveframe for each experiment name listed in the
 * NMR_spectrometer_expt_list saveframe, working directly on the entry tables through SQL. edit
 * first checks that the source list exists and that no target saveframe exists yet, then finds a
 * free line number and the target category id. It hands each distinct experiment name to
 * addSaveframe, which creates the saveframe and its tags through a shared CreateTemplate and links
 * it to the entry's sample, sample condition, spectrometer, probe, software and method saveframes.
 * main runs the same edit from the command line against a configured database.
 */
package EDU.syriria.validator.functions;

import EDU.syriria.stardb.CreateTemplate;
import EDU.syriria.stardb.Entry;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

/**
 * Create the NMR_spectrometer_expt saveframes from the
 * NMR_spectrometer_expt_list saveframe
 */
public class ExpandExperimentList extends EditingFunction {
    
    private static final boolean DEBUG = false;
    
    /**
     * Function number passed to init and attached to every error this class records.
     */
    public static final int NUMBER          = 93;
    /**
     * Both category names are pasted into quoted SQL literals, and TGTSFCAT is also the category
     * of every new saveframe.
     */
    public static final String SRCSFCAT = "NMR_spectrometer_expt_list";
    public static final String TGTSFCAT = "NMR_spectrometer_expt";
    
    /**
     * Created on the first addSaveframe call and reused for every later saveframe in the run; its
     * start line is reset on each call.
     */
    private CreateTemplate fCt        = null;
    /**
     * Prepared once, rebound to one category after another inside addSaveframe, and closed only
     * after a successful run of edit.
     */
    private PreparedStatement fPQuery = null;
    /**
     * SFCATS id of the target category, passed to addSaveFrame; -1 when the category has no row or
     * its id is NULL.
     */
    private int fSfSeq                = -1;
    
    //
    // Constructor(s)
    //
    
    public ExpandExperimentList(ErrorList errs,Config config,Stardb db) {
        super(errs,config,db);
        fNum  = new Integer(NUMBER);
        fName = className(this.getClass().getName());
        init(NUMBER);
    }
    
    //
    // Public methods
    //
    
    
    @Override
    public boolean edit(boolean interactive) {
        // Any exception, SQL or otherwise, is printed to stderr and turned into a false result.
        try {
            Statement stat = fStar.getQueryStatement();
            ResultSet rs;
            
            rs = stat.executeQuery("SELECT ID FROM ENTRYSFS " +
                    "WHERE CATEGORY='" + SRCSFCAT + "'");
            // Without a source list there is nothing to expand, so the run fails with an error on
            // line -1.
            if (!rs.next()) {
                rs.close();
                stat.close();
                fErrs.add(true,NUMBER,0,-1,"No NMR expt. list saveframes");
                return(false);
            }
            
            // Make sure no target saveframes exist yet
            rs = stat.executeQuery("SELECT ID,LINE FROM ENTRYSFS " +
                    "WHERE CATEGORY='" + TGTSFCAT + "'");
            // Refusing to run when a target saveframe exists keeps a second run from adding
            // duplicates; the error carries that saveframe's line.
            if (rs.next()) {
                fErrs.add(true,NUMBER,0,rs.getInt(2),"NMR expt. saveframe(s) already exists");
                rs.close();
                stat.close();
                return(false);
            }
            
            // Get the next available line
            int line = 9999;
            // New saveframes are placed after the last line in use, so their lines cannot clash
            // with existing values. MAX over an empty table gives SQL NULL, which getInt reads as
            // 0, so line becomes 1.
            rs = stat.executeQuery("SELECT MAX(LINE) FROM ENTRYVALS");
            if (rs.next()) {
                line = rs.getInt(1) + 1;
            }
            
            // Get the SFCAT id
            rs = stat.executeQuery("SELECT ID FROM SFCATS " +
                    "WHERE SFCAT='" + TGTSFCAT + "'");
            if (rs.next()) {
                // Stays -1 when the target category is not registered in SFCATS.
                fSfSeq = rs.getInt(1);
                if (rs.wasNull()) {
                    fSfSeq = -1;
                }
            }
            
            int count         = 0;
            String item       = null;
            String exptName   = null;
            // DISTINCT is applied to the value and row pair, and ordering by LOOPROW creates the
            // saveframes in the order the list gives them.
            rs = stat.executeQuery("SELECT DISTINCT v.VAL,v.LOOPROW " +
                    "FROM ENTRYVALS v,ENTRYTAGS t " +
                    "WHERE t.NAME='_NMR_spec_expt_list_item.Name' " +
                    "AND v.TAGID=t.ID " +
                    "ORDER BY v.LOOPROW");
            while (rs.next()) {
                count++;
                item = rs.getString(1);
                // Rows with a NULL name produce no saveframe and do not move line forward.
                if (rs.wasNull()) {
                    continue;
                }
                // Saveframe names cannot contain whitespace, so each whitespace character becomes
                // an underscore: "2D 1H-15N HSQC" gives "2D_1H-15N_HSQC".
                exptName = item.replaceAll("\\s","_");
                // A failure stops the whole run; saveframes already added in earlier iterations
                // are left in place.
                if (!addSaveframe(exptName,line)) {
                    rs.close();
                    stat.close();
                    return(false);
                }
                // Each saveframe gets a 50-line block: with a highest used line of 120, the
                // saveframes start at 121, 171, 221 and so on.
                line += 50;
            }
            rs.close();
            stat.close();
            
            // Cleanup preparedstatements
            if (fPQuery != null) {
                fPQuery.close();
                fPQuery = null;
            }
            
            return(true);
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            return(false);
        }
    }
    
    /**
     * Creates one target saveframe called sfName starting at line, fills its name tag and links it
     * to the other saveframes of the entry. Returns false after recording an error if the
     * saveframe or its tags cannot be created; later SQL failures are thrown to edit.
     */
    private boolean addSaveframe(String sfName,int line) throws Exception {
        if (fCt == null) {
            fCt = new CreateTemplate(fStar);
        }
        // Unlike the template's creation, this runs on every call, so each saveframe starts at the
        // line chosen by edit.
        fCt.setStartLine(line);
        
        // A negative id means the template could not create the saveframe.
        int id = fCt.addSaveFrame(sfName,TGTSFCAT,fSfSeq);
        if (id < 0) {
            if (fErrs != null) {
                fErrs.add(new EDU.syriria.validator.Error(true,NUMBER,-1,-1,"Cannot add saveframe"));
            }
            return(false);
        }
        if (!fCt.addTags(sfName,TGTSFCAT,id)) {
            if (fErrs != null) {
                fErrs.add(new EDU.syriria.validator.Error(true,NUMBER,-1,-1,"Cannot add tags in new saveframe"));
            }
            return(false);
        }
        
        // The name tag gets the readable name back by turning underscores into spaces. Underscores
        // already in the name change too: "a_b c" is stored as "a_b_c" and written as "a b c".
        int tagID = Entry.getTagID(fStar,id,"_NMR_spec_expt.Name");
        String val = sfName.replaceAll("_"," ");
        // The value is written only when the template created the name tag.
        if (tagID >= 0) {
            Entry.insertFreeValue(fStar,tagID,val);
        }
        
        // One parameterised query lists the saveframe names of a given category and serves all six
        // link blocks below.
        if (fPQuery == null) {
            fPQuery = fStar.getPreparedQuery("SELECT NAME FROM ENTRYSFS " +
                    "WHERE CATEGORY=?");
        }
        
        // Fill in sample
        fPQuery.setString(1,"sample");
        ResultSet rs = fPQuery.executeQuery();
        if (rs.next()) {
            if (Entry.getTagID(fStar,id,"_NMR_spec_expt.Sample_ID") < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Sample_ID",
                        "?");
            }
            tagID = Entry.getTagID(fStar,id,"_NMR_spec_expt.Sample_label");
            if (tagID < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Sample_label",
                        "?");
                // Looked up again so the label just inserted can be filled below.
                tagID = Entry.getTagID(fStar,id,"_NMR_spec_expt.Sample_label");
            }
            val = rs.getString(1);
            // The second next() tests for a second saveframe; with exactly one named "sample_1",
            // the label gets "sample_1".
            if (!rs.next() && tagID >= 0) {
                Entry.insertFreeValue(fStar,tagID,val,Types.VARCHAR);
            }
        }
        
        // Fill in sample conditions
        fPQuery.setString(1,"sample_conditions");
        // Re-executing the prepared statement closes the previous result set, as JDBC requires of
        // statement execution.
        rs = fPQuery.executeQuery();
        if (rs.next()) {
            if (Entry.getTagID(fStar,id,"_NMR_spec_expt.Sample_condition_list_ID") < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Sample_condition_list_ID",
                        "?");
            }
            tagID = Entry.getTagID(fStar,
                    id,
                    "_NMR_spec_expt.Sample_condition_list_label");
            if (tagID < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Sample_condition_list_label",
                        "?");
                tagID = Entry.getTagID(fStar,
                        id,
                        "_NMR_spec_expt.Sample_condition_list_label");
            }
            val = rs.getString(1);
            if (!rs.next() && tagID >= 0) {
                Entry.insertFreeValue(fStar,
                        tagID,
                        val,
                        Types.VARCHAR);
            }
        }
        
        // Fill in spectrometers
        fPQuery.setString(1,"NMR_spectrometer");
        // Same pattern for spectrometer saveframes.
        rs = fPQuery.executeQuery();
        if (rs.next()) {
            if (Entry.getTagID(fStar,id,"_NMR_spec_expt.NMR_spectrometer_ID") < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.NMR_spectrometer_ID",
                        "?");
            }
            tagID = Entry.getTagID(fStar,
                    id,
                    "_NMR_spec_expt.NMR_spectrometer_label");
            if (tagID < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.NMR_spectrometer_label",
                        "?");
                tagID = Entry.getTagID(fStar,
                        id,
                        "_NMR_spec_expt.NMR_spectrometer_label");
            }
            val = rs.getString(1);
            if (!rs.next() && tagID >= 0) {
                Entry.insertFreeValue(fStar,
                        tagID,
                        val,
                        Types.VARCHAR);
            }
        }
        
        // Fill in probes
        fPQuery.setString(1,"NMR_spectrometer_probe");
        // Same pattern for probe saveframes.
        rs = fPQuery.executeQuery();
        if (rs.next()) {
            if (Entry.getTagID(fStar,id,"_NMR_spec_expt.NMR_spectrometer_probe_ID") < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.NMR_spectrometer_probe_ID",
                        "?");
            }
            tagID = Entry.getTagID(fStar,
                    id,
                    "_NMR_spec_expt.NMR_spectrometer_probe_label");
            if (tagID < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.NMR_spectrometer_probe_label",
                        "?");
                tagID = Entry.getTagID(fStar,
                        id,
                        "_NMR_spec_expt.NMR_spectrometer_probe_label");
            }
            val = rs.getString(1);
            if (!rs.next() && tagID >= 0) {
                Entry.insertFreeValue(fStar,
                        tagID,
                        val,
                        Types.VARCHAR);
            }
        }
        
        // Fill in software
        fPQuery.setString(1,"software");
        // Same pattern for software saveframes.
        rs = fPQuery.executeQuery();
        if (rs.next()) {
            if (Entry.getTagID(fStar,id,"_NMR_spec_expt.Software_ID") < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Software_ID",
                        "?");
            }
            tagID = Entry.getTagID(fStar,id,"_NMR_spec_expt.Software_label");
            if (tagID < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Software_label",
                        "?");
                tagID = Entry.getTagID(fStar,
                        id,
                        "_NMR_spec_expt.Software_label");
            }
            val = rs.getString(1);
            if (!rs.next() && tagID >= 0) {
                Entry.insertFreeValue(fStar,
                        tagID,
                        val,
                        Types.VARCHAR);
            }
        }
        
        // Fill in methods
        fPQuery.setString(1,"method");
        // Same pattern for method saveframes.
        rs = fPQuery.executeQuery();
        if (rs.next()) {
            if (Entry.getTagID(fStar,id,"_NMR_spec_expt.Method_ID") < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Method_ID",
                        "?");
            }
            tagID = Entry.getTagID(fStar,id,"_NMR_spec_expt.Method_label");
            if (tagID < 0) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spec_expt.Method_label",
                        "?");
                tagID = Entry.getTagID(fStar,
                        id,
                        "_NMR_spec_expt.Method_label");
            }
            val = rs.getString(1);
            if (!rs.next() && tagID >= 0) {
                Entry.insertFreeValue(fStar,
                        tagID,
                        val,
                        Types.VARCHAR);
            }
        }
        // Only the last result set needs an explicit close, since each earlier one was closed when
        // the statement ran again.
        rs.close();
        
        return(true);
    }
    
    //
    // Static methods
    //
    
    public static void main(String[] args) {
        // Times are printed to stderr relative to this start: after connecting, after editing and
        // at the end.
        long startTime = System.currentTimeMillis();
        Config config = null;
        ErrorList errs = new ErrorList();
        
        if (args.length > 0) {
            // Asking for help leaves config null, so the usage text is printed and main returns
            // without touching the database.
            if (args[0].equals("-h")) {
                System.err.println("Usage: java EDU.syriria.validator.functions." +
                        "ExpandExperimentList [config file]");
                
            } else {
                config = new Config(args[0]);
            }
        } else {
            // With no argument the default configuration is used.
            config = new Config();
        }
        if (config == null) {
            return;
        }
        
        Stardb db = new Star_DB(config.getProperties());
        ExpandExperimentList exptList = new ExpandExperimentList(errs,
                config,
                db);
        
        db.connect(true);
        System.err.println("DB open: " +
                (System.currentTimeMillis() - startTime));
        boolean edited = exptList.edit(false);
        System.err.println("Edited: " +
                (System.currentTimeMillis() - startTime));
        db.disconnect();
        
        // Print any errors
        if (errs.size() > 0) {
            // Errors are sorted before printing to stdout.
            errs.sort();
            errs.printErrors(System.out);
        }
        System.err.println("Elapsed: " +
                (System.currentTimeMillis() - startTime));
        // A failed edit gives exit status 1; success ends normally with status 0.
        if (!edited) {
            System.exit(1);
        }
    }
    
}
