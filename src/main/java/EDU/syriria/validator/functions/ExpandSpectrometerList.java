/*
 * Builds one NMR_spectrometer saveframe for each row of the _NMR_spectrometer_view loop in the
 * NMR_spectrometer_list saveframe, working directly on the entry tables through SQL. edit checks
 * that the source list exists and no target saveframe exists yet, finds a free line number and the
 * category id, then passes each loop row to addSaveframe. addSaveframe creates the saveframe
 * through a CreateTemplate started once per run and copies that row's manufacturer, model, field
 * strength, details, serial number and citation label into it, using prepared statements that edit
 * closes afterwards. main runs the edit from the command line.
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

/**
 * Create the NMR_spectrometer saveframes from the
 * NMR_spectrometer_list saveframe
 */
public class ExpandSpectrometerList extends EditingFunction {
    
    private static final boolean DEBUG = false;
    
    /**
     * Function number passed to init and attached to every error this class records.
     */
    public static final int NUMBER          = 91;
    public static final String SRCSFCAT = "NMR_spectrometer_list";
    public static final String TGTSFCAT = "NMR_spectrometer";
    
    /**
     * Reset in edit and created by the first addSaveframe call, which also fixes the start line
     * for the whole run.
     */
    private CreateTemplate fCt          = null;
    /**
     * Each statement selects one _NMR_spectrometer_view column at a given loop row; all are
     * prepared on first use and closed at the end of a successful edit.
     */
    private PreparedStatement fDtlStat  = null;
    private PreparedStatement fCitStat  = null;
    private PreparedStatement fMfrStat  = null;
    private PreparedStatement fMdlStat  = null;
    private PreparedStatement fFldStat  = null;
    private PreparedStatement fSrlStat  = null;
    /**
     * SFCATS id of the target category, -1 when unregistered or NULL.
     */
    private int fSfSeq                  = -1;
    
    //
    // Constructor(s)
    //
    
    public ExpandSpectrometerList(ErrorList errs,Config config,Stardb db) {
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
                fErrs.add(true,NUMBER,0,-1,"No NMR spectrometer list saveframes");
                return(false);
            }
            
            // Make sure no target saveframes exist yet
            rs = stat.executeQuery("SELECT ID,LINE FROM ENTRYSFS " +
                    "WHERE CATEGORY='" + TGTSFCAT + "'");
            // Refuses to run when a target saveframe exists, keeping reruns from adding
            // duplicates; the error carries that saveframe's line.
            if (rs.next()) {
                fErrs.add(true,NUMBER,0,rs.getInt(2),"NMR spectrometer saveframe(s) already exists");
                rs.close();
                stat.close();
                return(false);
            }
            
            // Get the next available line
            int line = 9999;
            // MAX over an empty table gives SQL NULL, which getInt reads as 0, so line becomes 1.
            rs = stat.executeQuery("SELECT MAX(LINE) FROM ENTRYVALS");
            if (rs.next()) {
                line = rs.getInt(1) + 1;
            }
            // Clearing the template here lets each run of edit start its saveframes at the newly
            // computed line.
            fCt = null; // a new template, started at line by the first addSaveframe
            
            // Get the SFCAT id
            rs = stat.executeQuery("SELECT ID FROM SFCATS " +
                    "WHERE SFCAT='" + TGTSFCAT + "'");
            if (rs.next()) {
                fSfSeq = rs.getInt(1);
                if (rs.wasNull()) {
                    fSfSeq = -1;
                }
            }
            
            String item       = null;
            String sfName     = null;
            int row           = -1;
            // Each distinct row and ID pair yields a saveframe, in loop row order.
            rs = stat.executeQuery("SELECT DISTINCT v.LOOPROW,v.VAL " +
                    "FROM ENTRYVALS v,ENTRYTAGS t " +
                    "WHERE t.NAME='_NMR_spectrometer_view.ID' " +
                    "AND v.TAGID=t.ID " +
                    "ORDER BY v.LOOPROW");
            while (rs.next()) {
                row = rs.getInt(1);
                item = rs.getString(2);
                // Fall back to the loop row when the ID value is missing
                if (rs.wasNull()) {
                    // Example: ID "1" on row 2 gives "spectrometer_1"; a NULL ID on row 3 gives
                    // "spectrometer_3".
                    sfName = "spectrometer_" + row;
                } else {
                    sfName = "spectrometer_" + item;
                }
                // A failure stops the run, leaving earlier saveframes in place.
                if (!addSaveframe(sfName,row,line)) {
                    rs.close();
                    stat.close();
                    return(false);
                }
            }
            rs.close();
            stat.close();
            
            // Cleanup preparedstatements
            if (fMfrStat != null) {
                fMfrStat.close();
                fMfrStat = null;
            }
            if (fMdlStat != null) {
                fMdlStat.close();
                fMdlStat = null;
            }
            if (fFldStat != null) {
                fFldStat.close();
                fFldStat = null;
            }
            if (fDtlStat != null) {
                fDtlStat.close();
                fDtlStat = null;
            }
            if (fCitStat != null) {
                fCitStat.close();
                fCitStat = null;
            }
            if (fSrlStat != null) {
                fSrlStat.close();
                fSrlStat = null;
            }
            
            return(true);
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            return(false);
        }
    }
    
    /**
     * Creates the saveframe sfName and fills it from loop row row of the spectrometer view; line
     * matters only on the first call. Returns false after recording an error when the saveframe or
     * its tags cannot be made; SQL errors are thrown to edit.
     */
    private boolean addSaveframe(String sfName,int row,int line) throws Exception {
        // The template counts lines on from the first saveframe, so each one starts after the
        // one before.
        if (fCt == null) {
            fCt = new CreateTemplate(fStar);
            fCt.setStartLine(line);
        }
        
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
        
        
        int tagID = -1;
        String val = null;
        
        if (fMfrStat == null) {
            fMfrStat = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t " + 
                    "WHERE t.NAME='_NMR_spectrometer_view.Manufacturer' " +
                    "AND v.TAGID=t.ID AND v.LOOPROW=?");
        }
        fMfrStat.setInt(1,row);
        ResultSet rs = fMfrStat.executeQuery();
        // Only the first matching value is used; a NULL value leaves the tag as the template made
        // it.
        if (rs.next()) {
            val = rs.getString(1);
            if (!rs.wasNull()) {
                tagID = Entry.getTagID(fStar,id,"_NMR_spectrometer.Manufacturer");
                // Manufacturer, model and field strength are written only into tags the template
                // already created.
                if (tagID >= 0) {
                    Entry.insertFreeValue(fStar,tagID,val);
                }
            }
        }
        
        if (fMdlStat == null) {
            fMdlStat = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t " + 
                    "WHERE t.NAME='_NMR_spectrometer_view.Model' " +
                    "AND v.TAGID=t.ID AND v.LOOPROW=?");
        }
        fMdlStat.setInt(1,row);
        rs = fMdlStat.executeQuery();
        if (rs.next()) {
            val = rs.getString(1);
            if (!rs.wasNull()) {
                tagID = Entry.getTagID(fStar,id,"_NMR_spectrometer.Model");
                if (tagID >= 0) {
                    Entry.insertFreeValue(fStar,tagID,val);
                }
            }
        }
            
        if (fFldStat == null) {
            fFldStat = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t " + 
                    "WHERE t.NAME='_NMR_spectrometer_view.Field_strength' " +
                    "AND v.TAGID=t.ID AND v.LOOPROW=?");
        }
        fFldStat.setInt(1,row);
        rs = fFldStat.executeQuery();
        if (rs.next()) {
            val = rs.getString(1);
            if (!rs.wasNull()) {
                tagID = Entry.getTagID(fStar,id,"_NMR_spectrometer.Field_strength");
                if (tagID >= 0) {
                    Entry.insertFreeValue(fStar,tagID,val);
                }
            }
        }
            
        if (fDtlStat == null) {
            fDtlStat = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t " + 
                    "WHERE t.NAME='_NMR_spectrometer_view.Details' " +
                    "AND v.LOOPROW=? AND v.TAGID=t.ID");
        }
        fDtlStat.setInt(1,row);
        rs = fDtlStat.executeQuery();
        if (rs.next()) {
            val = rs.getString(1);
            // Details, serial number and citation skip the STAR placeholders "." and "?", and add
            // their tag with the value rather than requiring the template to have made it.
            if (!rs.wasNull() && !val.equals(".") && !val.equals("?")) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spectrometer.Details",
                        val);
            }
        }
        
        if (fSrlStat == null) {
            fSrlStat = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t " + 
                    "WHERE t.NAME='_NMR_spectrometer_view.Serial_number' " +
                    "AND v.LOOPROW=? " +
                    "AND v.TAGID=t.ID");
        }
        fSrlStat.setInt(1,row);
        rs = fSrlStat.executeQuery();
        if (rs.next()) {
            val = rs.getString(1);
            if (!rs.wasNull() && !val.equals(".") && !val.equals("?")) {
                Entry.insertFreeTagValue(fStar,
                        id,
                        "_NMR_spectrometer.Serial_number",
                        val);
            }
        }
        
        if (fCitStat == null) {
            fCitStat = fStar.getPreparedQuery("SELECT v.VAL FROM ENTRYVALS v,ENTRYTAGS t " + 
                    "WHERE t.NAME='_NMR_spectrometer_view.Citation_label' " +
                    "AND v.LOOPROW=? AND v.TAGID=t.ID");
        }
        fCitStat.setInt(1,row);
        rs = fCitStat.executeQuery();
        if (rs.next()) {
            val = rs.getString(1);
            if (!rs.wasNull() && !val.equals(".") && !val.equals("?")) {
                
                // The citation goes into a new loop in the saveframe, with the value placed in
                // loop row 0.
                int loopID = Entry.insertLoop(fStar,id,"_NMR_spectrometer_citation.Citation_label");
                if (loopID >= 0) {
                    tagID = Entry.getTagID(fStar,
                            id,
                            "_NMR_spectrometer_citation.Citation_label");
                    if (tagID >= 0) {
                        Entry.insertLoopValue(fStar,
                                loopID,
                                tagID,
                                0,
                                val);
                    }
                }
            }
        }
        
        // Reaching here means the saveframe exists, even if some values were absent from the view.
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
            // Asking for help leaves config null, so the usage is printed and main returns without
            // opening the database.
            if (args[0].equals("-h")) {
                System.err.println("Usage: java EDU.syriria.validator.functions." +
                        "ExpandSpectrometerList [config file]");
                
            } else {
                config = new Config(args[0]);
            }
        } else {
            config = new Config();
        }
        if (config == null) {
            return;
        }
        
        Stardb db = new Star_DB(config.getProperties());
        ExpandSpectrometerList sl = new ExpandSpectrometerList(errs,
                config,
                db);
        
        db.connect(true);
        System.err.println("DB open: " +
                (System.currentTimeMillis() - startTime));
        boolean edited = sl.edit(false);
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
        // A failed edit gives exit status 1.
        if (!edited) {
            System.exit(1);
        }
    }
    
}
