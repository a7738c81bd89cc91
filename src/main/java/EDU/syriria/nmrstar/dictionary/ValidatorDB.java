/*
 * Builds a validation dictionary database from the main NMR-STAR dictionary database. main reads
 * two property files and opens both connections, creates the target schema, then runs a fixed
 * sequence of load methods. Each load reads source tables through fDictConn and writes rows
 * through fValConn. The validation mode in fMode picks one character out of each per-mode flag
 * string, so the same source gives a different MANDATORY column for each mode. Several loads echo
 * their SQL to an optional PrintWriter and skip the writes when fValConn is null. Each load
 * catches its own exceptions, reports them on standard error and returns false, and main ignores
 * those results.
 */
package EDU.syriria.nmrstar.dictionary;

import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.lib.DBMgr;
import EDU.syriria.lib.Properties;
import EDU.syriria.nmrstar.utils.QuoteString;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

/**
 * Holds the two property sets and the two connections. Only main sets the connection fields, after
 * schema creation, so the load methods work only once both have been assigned.
 */
public class ValidatorDB {
    /**
     * Read from the configuration directory; its properties feed the DBMgr that connects to the
     * source dictionary database.
     */
    public static final String  FULL_PROPFILE = "loader.properties";
    /**
     * Read from the same directory; its properties feed the DBMgr for the target database and also
     * hold the schema script entry.
     */
    public static final String  VAL_PROPFILE = "validator.properties";
    /**
     * A property key rather than a file name: main looks it up in the validator properties to find
     * the script it passes to CreateSchema.
     */
    public static final String  SCHEMA_SCRIPT = "Schema.pretables";
    
    public static String        PROPKEY_VERSION = "Dictionary.version";
    /**
     * loadSFLinks replaces this suffix with IDTAG_SUFFIX but skips over it with a fixed length of
     * 6, so the text and that number must change together.
     */
    public static String        LABELTAG_SUFFIX = "_label";
    public static String        IDTAG_SUFFIX = "_ID";

    private Properties          fDictProps = null;
    private Properties          fValProps = null;
  
    /**
     * Both stay null until main assigns them. A null fValConn makes the loads that check it print
     * their SQL without running it.
     */
    private Connection          fDictConn = null;
    private Connection          fValConn = null;

    /**
     * Zero-based index into the per-mode flag strings, so mode 2 reads the third character of each
     * VALIDATEFLGS value. main accepts only 0 to 5. Each such string must be at least fMode+1
     * characters long, or charAt throws and the load returns false.
     */
    private int                 fMode = 0;

    /**
     * Resolves the configuration directory and reads both property files. An IOException from
     * either file propagates, and main then exits with status 1.
     */
    public ValidatorDB(String propdir, int mode) throws IOException {
        String path = null;
        // A separator is added only when it is missing, so "conf" and "conf/" both give
        // "conf/loader.properties". A null or empty directory falls back to the user's home
        // directory.
        if ((propdir != null) && (propdir.length()>0)) {
            if (propdir.charAt(propdir.length()-1) != File.separatorChar) {
                path = propdir + File.separatorChar;
            } else {
                path = propdir;
            }
        } else {
            path = System.getProperty("user.home") + File.separatorChar;
        }
        fDictProps = new Properties(path + FULL_PROPFILE);
        fValProps = new Properties(path + VAL_PROPFILE);
        fMode = mode;
    }

    /**
     * Leaves the target DICT table with one bookkeeping row holding the current mode, the
     * dictionary version and the flag 'Y'.
     */
    public boolean loadModeTables(PrintWriter out) {
        try {
            Statement stat = null;
            // Without a target connection stat stays null, and the DELETE and INSERT below are
            // only echoed.
            if (fValConn != null) {
                stat = fValConn.createStatement();
            }
        
            // Every earlier row is removed first, so a rerun for another mode replaces the row
            // instead of adding a second one.
            StringBuffer sql = new StringBuffer("DELETE FROM DICT");
            if (out != null) {
                out.println(sql);
            }
            if (stat != null) {
                stat.executeUpdate(sql.toString());
            }

            String version = null;
            // The version is the default value stored for the _Entry.NMR_STAR_version tag. It
            // stays null when there is no source connection, no matching row or a NULL value.
            if (fDictConn != null) {
                Statement query = fDictConn.createStatement();
                ResultSet rs = query.executeQuery("SELECT DEFAULTVALUE FROM DICT WHERE ORIGINALTAG='_Entry.NMR_STAR_version'");
                if (rs.next()) {
                    version = rs.getString(1);
                    // wasNull reports on the getString just made, so a NULL column is turned into
                    // a Java null explicitly.
                    if (rs.wasNull()) {
                        version = null;
                    }
                }
                rs.close();
                query.close();
            }
        
            sql.setLength(0);
            // A null version is appended by StringBuffer as the word null inside the quotes, so
            // the VERSION column gets that text rather than SQL NULL.
            sql.append("INSERT INTO DICT (DMODE,VERSION,DICTFLAG) VALUES (");
            sql.append(fMode);
            sql.append(",'");
            sql.append(version);
            sql.append("','Y')");
            if (out != null) {
                out.println(sql);
            }
            if (stat != null) {
                stat.executeUpdate(sql.toString());
                // When the connection is not in auto-commit mode, this commit covers both the
                // DELETE and the INSERT.
                stat.getConnection().commit();
            }

            if (stat != null) {
                stat.close();
            }
            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Copies each row of ADITCATGRP into SFCATS as ID, category name, uniqueness flag and the
     * mandatory code for the current mode.
     */
    public boolean loadSFCategories(PrintWriter out) {
        Statement srcstat = null;
        Statement dststat = null;
        StringBuffer sql = new StringBuffer();
        try {
            if (fValConn != null) {
                dststat = fValConn.createStatement();
            }
            // fDictConn is used without a null check, so a missing source connection ends in the
            // catch block with false.
            srcstat = fDictConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                ResultSet.CONCUR_READ_ONLY);

            ResultSet rs = srcstat.executeQuery("SELECT GROUPID,SFCATEGORY,VALIDATEFLGS,ADITREPLICABLE FROM ADITCATGRP");
        
            sql.setLength(0);
            String str;
            while (rs.next()) {
                
                // The mode's character of the upper-cased VALIDATEFLGS becomes MANDATORY. With
                // flags "ymo" and mode 1 it is 'M'.
                str = rs.getString(3).toUpperCase();
                char flag = str.charAt(fMode);

                sql.append("INSERT INTO SFCATS (ID, SFCAT, UNIQ, MANDATORY) VALUES (");
                sql.append(rs.getString(1));
                sql.append(", '");
                sql.append(rs.getString(2));
                sql.append("', '");
                // UNIQ is the inverse of ADITREPLICABLE. A first letter of y or Y gives 'N', any
                // other first letter gives 'Y', and a NULL also gives 'N'. An empty string throws
                // at charAt.
                str = rs.getString(4);
                if (rs.wasNull()) {
                    sql.append("N");
                } else {
                    if (str.toUpperCase().charAt(0) == 'Y') {
                        sql.append("N");
                    } else {
                        sql.append("Y");
                    }
                }
                sql.append("', '");
                sql.append(flag);
                sql.append("')");

                // Only the echoed copy gets a trailing semicolon so the dump can run as a script;
                // the executed text has none.
                if (out != null) {
                    out.println(sql + ";");
                }
                if (dststat != null) {
                    dststat.executeUpdate(sql.toString());
                }
                sql.setLength(0);
            }
            srcstat.close();
            // commit is called only outside auto-commit mode, because JDBC rejects commit while
            // auto-commit is on.
            if ((fValConn != null) && (! fValConn.getAutoCommit())) {
                fValConn.commit();
            }
            if (dststat != null) {
                dststat.close();
            }
            if (out != null) {
                out.flush();
            }

            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds one TAGS row per DICT row through a 21-parameter prepared insert. Each flag is
     * normalised to 'Y' or 'N', and the auto-insert flags come from ADITAUTOINSERT. main uses this
     * method; loadTags writes the same columns through literal SQL.
     */
    public boolean loadTags_ps(PrintWriter out) {
        try {
            // This load cannot run as a pure dump, because the prepared insert needs the target
            // connection.
            if (fValConn == null) {
                System.err.println("No target database");
                return false;
            }
            PreparedStatement pstat = fValConn.prepareStatement("INSERT INTO TAGS (" +
                    "SEQ,SFCAT,TAGNAME,VALTYPE,VALSIZE,MANDATORY,ENUMCLOSEDFLAG," +
                    "ROWIDXFLAG,SFIDFLAG,SFLABELFLAG,SFCATFLAG," +
                    "LOOPFLAG,LOOPMANDATORY,ADITDEFAULT,ADITAUTO,DATUMCOUNT," +
                    "LOCALIDFLAG,SFLINKFLAG,ENTRYIDFLAG,METADATA,DELETEFLAG" +
                    ") VALUES (" +
                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            
            Statement query = fDictConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                        ResultSet.CONCUR_READ_ONLY);
            // Columns are read by position below. Column 1 is the sequence, 2 the category, 3 the
            // tag, 4 the DB type, 5 the framecode flag and 6 the per-mode flags; columns 7 to 20
            // follow in the order listed.
            ResultSet rs = query.executeQuery("SELECT DICTIONARYSEQ," +
                                              "ORIGINALCATEGORY," +
                                              "ORIGINALTAG," +
                                              "DBTYPE," +
                                              "FRAMECODEVALUEFLG," +
                                              "VALIDATEFLGS," +
                                              "ITEMENUMCLOSEDFLG," +
                                              "ROWINDEXFLG," +
                                              "SFIDFLG," +
                                              "SFLABELFLG," +
                                              "SFCATEGORYFLG," +
                                              "LOOPFLAG," +
                                              "DBNULLABLE," +
                                              "DEFAULTVALUE," +
                                              "ADITAUTOINSERT," +
                                              "DATUMCOUNTFLGS," +
                                              "LCLIDFLG," +
                                              "ADITEXISTS," +
                                              "METADATAFLGS," +
                                              "TAGDELETEFLGS " +
                                              "FROM DICT");
            
            String str=null;
            String size = null;
            String type = null;
            int pos;
        
            while (rs.next()) {
                str=null;
                type = null;
                size = null;
                boolean framecode = false;
                pstat.setInt(1,rs.getInt(1));
                pstat.setString(2,rs.getString(2));
                pstat.setString(3,rs.getString(3));
                // The DB type is matched by substring in a fixed order, and CHAR is tested first
                // so that VARCHAR matches it. VARCHAR(80) gives STRING with size 80, TEXT gives
                // STRING without a size, and INTEGER, FLOAT and DATE map to themselves.
                str = rs.getString(4).toUpperCase();// data type
                if (str.indexOf("CHAR") >= 0) {
                    type = "STRING";
                    pos = str.indexOf('(');
                    if (pos>-1) {
                        size = str.substring(pos+1,str.indexOf(')'));
                    }
                } else 
                if (str.indexOf("TEXT") >= 0) {
                    type = "STRING";
                } else 
                if (str.indexOf("INTEGER") >= 0) {
                    type = "INTEGER";
                } else 
                if (str.indexOf("FLOAT") >= 0) {
                    type = "FLOAT";
                } else 
                if (str.indexOf("DATE") >= 0) {
                    type = "DATE";
                }
                // A framecode flag of 'Y' replaces the mapped type but keeps the size, so a
                // CHAR(15) framecode tag becomes FRAMECODE with size 15.
                if (rs.getString(5).toUpperCase().equals("Y")) {
                    type = "FRAMECODE";
                    framecode = true;
                }
                if (type != null) {
                    pstat.setString(4,type);
                }
                // The size is the text between the parentheses. A non-numeric size throws
                // NumberFormatException, which the outer catch turns into false for the whole
                // load.
                if (size != null) {
                    pstat.setInt(5,Integer.parseInt(size));
                } else {
                    pstat.setNull(5,Types.INTEGER);
                }

                boolean optionaltag = false;
                str = rs.getString(6);
                // A missing or blank VALIDATEFLGS stops the load at that row with false, before
                // the explicit commit below is reached.
                if ((str==null) || (str.trim().length()<1)) {
                    System.err.println("No validation flag for tag # "
                                    + rs.getInt(1));
                    return false;
                }            
                // MANDATORY is the mode's character of VALIDATEFLGS. An 'O' there also marks the
                // tag as optional for the LOOPMANDATORY rule below.
                pstat.setString(6,str.toUpperCase().substring(fMode,fMode+1));
                if (str.toUpperCase().charAt(fMode) == 'O') {
                    optionaltag = true;
                }

                // Flags 7 to 12 become 'Y' only when the column is non-NULL and starts with y or
                // Y; any other text, including 'N', gives 'N'. The booleans kept for row index,
                // ID, label and category are checked against ADITAUTOINSERT further down.
                str=rs.getString(7);
                if ((rs.wasNull()) || (str.toUpperCase().charAt(0) != 'Y')) {
                    pstat.setString(7,"N");
                } else {
                    pstat.setString(7,"Y");
                }

                boolean rowindex = false;
                str=rs.getString(8);
                if ((rs.wasNull()) || (str.toUpperCase().charAt(0) != 'Y')) {
                    pstat.setString(8,"N");
                } else {
                    pstat.setString(8,"Y");
                    rowindex = true;
                }
            
                boolean sfid = false;
                str=rs.getString(9);
                if ((! rs.wasNull()) && (str.toUpperCase().charAt(0) == 'Y')) {
                    pstat.setString(9,"Y");
                    sfid = true;
                } else {
                    pstat.setString(9,"N");
                }
            
                boolean sflabel = false;
                str=rs.getString(10);
                if ((! rs.wasNull()) && (str.toUpperCase().charAt(0) == 'Y')) {
                    pstat.setString(10,"Y");
                    sflabel = true;
                } else {
                    pstat.setString(10,"N");
                }
            
                boolean sfcat = false;
                str=rs.getString(11);
                if ((! rs.wasNull()) && (str.toUpperCase().charAt(0) == 'Y')) {
                    pstat.setString(11,"Y");
                    sfcat = true;
                } else {
                    pstat.setString(11,"N");
                }
        
                boolean looptag = false;
                str=rs.getString(12);
            
                if ((! rs.wasNull()) && (str.toUpperCase().charAt(0) == 'Y')) {
                    pstat.setString(12,"Y");
                    looptag = true;
                } else {
                    pstat.setString(12,"N");
                }

                // LOOPMANDATORY is 'Y' only for a loop tag that is optional in this mode and
                // declared NOT NULL, compared after upper-casing. A loop tag with mode flag 'O'
                // and "not null" gives 'Y'; the same tag with mode flag 'M' gives 'N'.
                str=rs.getString(13);
                if (rs.wasNull()) {
                    pstat.setString(13,"N");
                } else 
                if (((str.toUpperCase().equals("NOT NULL")) && (looptag)) && (optionaltag)) {
                    pstat.setString(13,"Y");
                } else {
                    pstat.setString(13,"N");
                }
            
                str=rs.getString(14);
                if (rs.wasNull()) str = null;
            
                // entry ID tags get a placeholder default for the accession number
                if (rs.getString(3).indexOf(".Entry_ID") >= 0) {
                    pstat.setString(14,"NEED_ACC_NUM");
                } else {
                    // For other tags, a NULL or a lone "?" default is stored as SQL NULL, so "?"
                    // never becomes a default value.
                    if ((str == null) || (str.equals("?"))) {
                        pstat.setNull(14,Types.VARCHAR);
                    } else {
                        pstat.setString(14,str);
                    }
                }

                // ADITAUTOINSERT is a numeric code. NULL or unparsable text counts as 0, and only
                // a positive code sets ADITAUTO to 'Y'.
                int autoinsert;
                str = rs.getString(15);
                if (rs.wasNull()) {
                    autoinsert = 0;
                } else {
                    try {
                        autoinsert = Integer.parseInt(rs.getString(15).trim());
                    } catch (NumberFormatException e) {
                        System.err.println("For tag # " + rs.getString(1));
                        System.err.println(e);
                        e.printStackTrace();
                        autoinsert = 0;
                    }
                }
                if (autoinsert > 0) {
                    pstat.setString(15,"Y");
                } else {
                    pstat.setString(15,"N");
                }

                // Prepared parameters keep their values between executions, so these three flags
                // are reset to 'N' on every row before the switch decides which one, if any,
                // becomes 'Y'.
                pstat.setString(17,"N");
                pstat.setString(18,"N");
                pstat.setString(19,"N");

                // Codes 1 to 7 each force one flag to 'Y': 1 SFCATFLAG, 2 SFLABELFLAG, 3
                // ENTRYIDFLAG, 4 SFIDFLAG, 5 LOCALIDFLAG, 6 ROWIDXFLAG and 7 SFLINKFLAG; other
                // codes force nothing. For codes 1, 2, 4 and 6, a dictionary flag of 'N' is
                // overridden and reported as a comma-separated line on standard error.
                switch (autoinsert) {
                    case 0: break;
                    case 1: pstat.setString(11,"Y");
                            if (! sfcat) {
                                System.err.println(rs.getString(1)
                                                    + "," + rs.getString(2)
                                                    + "," + rs.getString(3)
                                                    + ",sfCategoryFlg,N,aditAutoInsert,1,(sfCategoryFlg should be Y or autoinsert should not be 1)");
                            }
                            break; // sfcat
                    case 2: pstat.setString(10,"Y");
                            if (! sflabel) {
                                System.err.println(rs.getString(1)
                                                    + "," + rs.getString(2)
                                                    + "," + rs.getString(3)
                                                    + ",sfLabelFlg,N,aditAutoInsert,2,(sfLabelFlg should be Y or autoinsert should not be 2)");
                            }
                            break; // sflabel
                    case 3: pstat.setString(19,"Y"); break; // entry id
                    case 4: pstat.setString(9,"Y");
                            if (! sfid) {
                                System.err.println(rs.getString(1)
                                                    + "," + rs.getString(2)
                                                    + "," + rs.getString(3)
                                                    + ",sfIdFlg,N,aditAutoInsert,4,(sfIdFlg should be Y or autoinsert should not be 4)");
                            }
                            break; // sfid
                    case 5: pstat.setString(17,"Y"); break; // local id
                    case 6: pstat.setString(8,"Y");
                            if (! rowindex) {
                                System.err.println(rs.getString(1)
                                                    + "," + rs.getString(2)
                                                    + "," + rs.getString(3)
                                                    + ",rowIndexFlg,N,aditAutoInsert,6,(rowIndexFlg should be Y or autoinsert should not be 6)");
                            }
                            break; // rowindex
                    case 7: pstat.setString(18,"Y"); break; // sf link
                }

                // DATUMCOUNT follows the same rule as the other flags: non-NULL and starting with
                // y or Y gives 'Y'.
                str=rs.getString(16);
                if ((! rs.wasNull()) && (str.toUpperCase().charAt(0) == 'Y')) {
                    pstat.setString(16,"Y");
                } else {
                    pstat.setString(16,"N");
                }
            

            // metadata flag
                str=rs.getString(19);
                if ((! rs.wasNull()) && (str.toUpperCase().charAt(0) == 'Y')) {
                    pstat.setString(20,"Y");
                } else {
                    pstat.setString(20,"N");
                }

            // delete flag
                str=rs.getString(20);
                if ((! rs.wasNull()) && (str.toUpperCase().charAt(0) == 'Y')) {
                    pstat.setString(21,"Y");
                } else {
                    pstat.setString(21,"N");
                }
            
                if (out != null) {
                    // What gets printed is the driver's toString of the prepared statement, which
                    // need not be runnable SQL.
                    out.println(pstat);
                }
                // After the insert, the reverse check reports each dictionary flag that is 'Y'
                // while ADITAUTOINSERT holds a different code, for example SFIDFLG 'Y' with code
                // 0. These lines use the same comma-separated layout as the warnings in the
                // switch, so both kinds can be gathered into one list.
                pstat.executeUpdate();

        /* DEBUG */        
                if (sfcat && (autoinsert != 1)) {
                    System.err.println(rs.getString(1)
                                  + "," + rs.getString(2)
                                  + "," + rs.getString(3)
                                  + ",sfCategoryFlg,Y,aditAutoInsert,"
                                  + autoinsert
                                  + ",(sfCategoryFlg should not be Y or autoinsert should be 1)");
                }
                if (sflabel && (autoinsert != 2)) {
                    System.err.println(rs.getString(1)
                                  + "," + rs.getString(2)
                                  + "," + rs.getString(3)
                                  + ",sfLabelFlg,Y,aditAutoInsert,"
                                  + autoinsert
                                  + ",(sfLabelFlg should not be Y or autoinsert should be 2)");
                }
                if (sfid && (autoinsert != 4)) {
                    System.err.println(rs.getString(1)
                                  + "," + rs.getString(2)
                                  + "," + rs.getString(3)
                                  + ",sfIdFlg,Y,aditAutoInsert,"
                                  + autoinsert
                                  + ",(sfIdFlg should not be Y or autoinsert should be 4)");
                }
                if (rowindex && (autoinsert != 6)) {
                    System.err.println(rs.getString(1)
                                  + "," + rs.getString(2)
                                  + "," + rs.getString(3)
                                  + ",rowIndexFlg,Y,aditAutoInsert,"
                                  + autoinsert
                                  + ",(rowIndexFlg should not be Y or autoinsert should be 6)");
                }
        /* /DEBUG */
    
            }

            // deal with uncommitted changes
            if (! fValConn.getAutoCommit()) {
                // pstat's connection is fValConn, so this commits the inserted rows before the
                // follow-up UPDATE.
                pstat.getConnection().commit();
            }

            pstat.close();
            rs.close();
            query.close();

            // Any tag with a stored default becomes auto-insertable. This includes each .Entry_ID
            // tag, whose default was set to NEED_ACC_NUM above.
            Statement stat = fValConn.createStatement();
            if (out != null) {
                out.println("UPDATE TAGS SET ADITAUTO='Y' WHERE ADITDEFAULT IS NOT NULL");
            }
            stat.executeUpdate("UPDATE TAGS SET ADITAUTO='Y' WHERE ADITDEFAULT IS NOT NULL");

            // deal with uncommitted changes
            if (! fValConn.getAutoCommit()) {
                fValConn.commit();
            }
        
            stat.close();

            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Literal-SQL form of loadTags_ps that main does not call. With fValConn null it only echoes
     * the statements. Its flag columns and its ADITAUTO rule differ from loadTags_ps, as noted
     * below.
     */
    public boolean loadTags(PrintWriter out) {
        Statement srcstat = null;
        Statement dststat = null;
        StringBuffer sql = new StringBuffer();
        int pos = -1;
        try {
            if (fValConn != null) {
                dststat = fValConn.createStatement();
            }
            srcstat = fDictConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                ResultSet.CONCUR_READ_ONLY);
        
            sql.append("SELECT DICTIONARYSEQ,ORIGINALCATEGORY,ORIGINALTAG,DBTYPE,");
            sql.append("FRAMECODEVALUEFLG,VALIDATEFLGS,ITEMENUMCLOSEDFLG,ROWINDEXFLG,");
            sql.append("SFIDFLG,SFLABELFLG,SFCATEGORYFLG,LOOPFLAG,DBNULLABLE,");
            sql.append("DEFAULTVALUE,ADITAUTOINSERT,DATUMCOUNTFLGS,LCLIDFLG,");
            sql.append("ADITEXISTS,METADATAFLGS,TAGDELETEFLGS FROM DICT");
            ResultSet rs = srcstat.executeQuery(sql.toString());
        
            sql.setLength(0);
            String str;
            String size;
            String type;
            while (rs.next()) {
                str=null;
                type = null;
                size = null;
                sql.setLength(0);
                sql.append("INSERT INTO TAGS (SEQ,SFCAT,TAGNAME,VALTYPE,VALSIZE,MANDATORY,ENUMCLOSEDFLAG,");
                sql.append("ROWIDXFLAG,SFIDFLAG,SFLABELFLAG,SFCATFLAG,LOOPFLAG,LOOPMANDATORY,ADITDEFAULT,");
                sql.append("ADITAUTO,DATUMCOUNT,LOCALIDFLAG,SFLINKFLAG,ENTRYIDFLAG,METADATA,DELETEFLAG) VALUES (");
                sql.append(rs.getInt(1));
                sql.append(",'");
                sql.append(rs.getString(2));
                sql.append("','");
                sql.append(rs.getString(3));
                sql.append("','");
                // The type mapping and the framecode override are the same as in loadTags_ps:
                // VARCHAR(80) gives STRING with size 80.
                str = rs.getString(4).toUpperCase();
                if (str.indexOf("CHAR")>=0) {
                    type = "STRING";
                    pos = str.indexOf('(');
                    if (pos>-1) {
                        size = str.substring(pos+1,str.indexOf(')'));
                    }
                } else 
                if (str.indexOf("TEXT")>=0) {
                    type = "STRING";
                    size = null;
                } else 
                if (str.indexOf("INTEGER")>=0) {
                    type = "INTEGER";
                } else 
                if (str.indexOf("FLOAT")>=0) {
                    type = "FLOAT";
                } else 
                if (str.indexOf("DATE")>=0) {
                    type = "DATE";
                }
                if (rs.getString(5).toUpperCase().equals("Y")) {
                    type = "FRAMECODE";
                }
                sql.append(type);
                sql.append("', ");
                if (size == null) {
                    sql.append("NULL");
                } else {
                    sql.append(size);
                }
                sql.append(", '");
                str=rs.getString(6);
                char flag;

                // Only a NULL or the literal text "null" aborts here. An empty string reaches
                // charAt and throws, and the catch block then returns false.
                if ((str==null) || (str.equals("null"))) {
                    System.err.println("No validation flag for tag # "
                                    + rs.getInt(1));
                    return false;
                }
                flag=str.toUpperCase().charAt(fMode);
                sql.append(flag);

                sql.append("', '");
                // These flags copy the upper-cased first character instead of normalising it, so
                // "yes" gives 'Y' but "x" gives 'X'. Only a NULL gives 'N'.
                str=rs.getString(7);
                if (rs.wasNull()) {
                    sql.append("N");
                } else {
                    sql.append(str.toUpperCase().charAt(0));
                }

                sql.append("', '");
                str=rs.getString(8);
                if (rs.wasNull()) {
                    sql.append("N");
                } else {
                    sql.append(str.toUpperCase().charAt(0));
                }

                sql.append("', '");
                str=rs.getString(9);
                if (rs.wasNull()) {
                    sql.append("N");
                } else {
                    sql.append(str.toUpperCase().charAt(0));
                }
        

                sql.append("', '");
                str=rs.getString(10);
                if (rs.wasNull()) {
                    sql.append("N");
                } else {
                    sql.append(str.toUpperCase().charAt(0));
                }
            

                sql.append("', '");
                str=rs.getString(11);
                if (rs.wasNull()) {
                    sql.append('N');
                } else {
                    sql.append(str.toUpperCase().charAt(0));
                }

                sql.append("', '");
                str=rs.getString(12);
                char loopflag;
                if (rs.wasNull()) {
                    loopflag = 'N';
                } else {
                    loopflag = str.toUpperCase().charAt(0);
                }
                sql.append(loopflag);

                sql.append("', '");
                // LOOPMANDATORY uses the same rule as in loadTags_ps: NOT NULL, loop flag 'Y' and
                // mode flag 'O' together give 'Y'.
                str=rs.getString(13);
                if (rs.wasNull()) {
                    sql.append('N');
                } else if ((str.toUpperCase().equals("NOT NULL")) && (loopflag == 'Y') && (flag == 'O')) {
                    sql.append('Y');
                } else {
                    sql.append('N');
                }

                sql.append("',");
                str=rs.getString(14);
                // str keeps the raw default after this point, and the ADITAUTO rule below reads it
                // again.
                if (rs.wasNull()) str = null;
            
                // entry ID tags get a placeholder default for the accession number
                if (rs.getString(3).indexOf(".Entry_ID")>=0) {
                    sql.append("'NEED_ACC_NUM'");
                } else {
                    if ((str == null) || (str.equals("?"))) {
                        sql.append("NULL");
                    } else {
                        // The default gets no quotes of its own here; its quoting is left to
                        // QuoteString.quoteForDB.
                        sql.append(QuoteString.quoteForDB(str));
                    }
                }
            // can aditauto insert 
                sql.append(",'");
                // The code stays a trimmed string, so the checks below compare text: "5" sets
                // LOCALIDFLAG but "05" does not.
                String autoinsert;
                // getString is called first because wasNull reports on the last column read.
                rs.getString(15);
                if (rs.wasNull()) {
                    autoinsert = "0";
                } else {
                    autoinsert = rs.getString(15).trim();
                }
    
                // Column 17 (LCLIDFLG) is used only by the ADITAUTO rule, and a NULL counts as
                // 'N'.
                rs.getString(17);
                if (rs.wasNull()) {
                    flag='N';
                } else {
                    flag = rs.getString(17).trim().toUpperCase().charAt(0);
                }

                // ADITAUTO is 'Y' when the code is not "0", when a real default exists, or when
                // LCLIDFLG is 'N'. Code "0" with no default and LCLIDFLG 'Y' gives 'N'.
                if (! autoinsert.equals("0")) {
                    sql.append("Y'");
                } else if ((str != null) && (! str.equals("?"))) {
                    sql.append("Y'"); 
                } else if (flag == 'N') {
                    sql.append("Y'");
                } else {
                    sql.append("N'");
                }

            

            // datum count
                sql.append(",'");
                str=rs.getString(16);
                if (rs.wasNull()) {
                    flag = 'N';
                } else {
                    flag = rs.getString(16).toUpperCase().charAt(0);
                }
                if (flag == 'Y') {
                    sql.append("Y'");
                } else {
                    sql.append("N'");
                }

            // local id flag
                sql.append(",'");
                // Only codes 5, 7 and 3 are mapped to flags here. Codes 1, 2, 4 and 6 do not force
                // the category, label, ID or row-index flags as loadTags_ps does.
                if (autoinsert.equals("5")) {
                    sql.append("Y'");
                } else {
                    sql.append("N'");
                }
    
            // sf link flag
                sql.append(",'");
                if (autoinsert.equals("7")) {
                    sql.append("Y'");
                } else {
                    sql.append("N'");
                }

            // entry id flag
                sql.append(",'");
                if (autoinsert.equals("3")) {
                    sql.append("Y'");
                } else {
                    sql.append("N'");
                }

            // metadata
                sql.append(",'");
                str=rs.getString(19);
                if (rs.wasNull()) {
                    sql.append("N'");
                } else if (rs.getString(19).toUpperCase().charAt(0) == 'Y') {
                    sql.append("Y'");
                }  else {
                    sql.append("N'");
                }
    
            // delete flag
                sql.append(",'");
                str=rs.getString(20);
                if (rs.wasNull()) {
                    sql.append("N'");
                } else if (rs.getString(20).toUpperCase().charAt(0) == 'Y') {
                    sql.append("Y'");
                }  else {
                    sql.append("N'");
                }
        
                sql.append(')');
                if (out != null) {
                    out.println(sql);
                }
                if (dststat != null) {
                    dststat.executeUpdate(sql.toString());
                }
            }

            if (out != null) {
                out.flush();
            }

            srcstat.close();
        
        // deal with uncommitted changes
            if ((fValConn != null) && (! fValConn.getAutoCommit())) {
                fValConn.commit();
            }

            sql.setLength(0);
            // The same follow-up as in loadTags_ps: any tag with a stored default, including the
            // NEED_ACC_NUM placeholder, becomes auto-insertable.
            sql.append("UPDATE TAGS SET ADITAUTO='Y' WHERE ADITDEFAULT IS NOT NULL");
            if (out != null) {
                out.println(sql);
            }
            if (dststat != null) {
                dststat.executeUpdate(sql.toString());
                dststat.getConnection().commit();
            }

            if (dststat != null) {
                dststat.close();
            }

            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills VALENUMS with each enumeration value, keyed by the DICT sequence of the tag named in
     * its header.
     */
    public boolean loadValueEnums(PrintWriter out) {
        Statement srcstat = null;
        Statement dststat = null;
        PreparedStatement ins = null;
        String str = null;

        StringBuffer sql = new StringBuffer();

        try {
            if (fValConn != null) {
                dststat = fValConn.createStatement();
                ins = fValConn.prepareStatement("INSERT INTO VALENUMS (SEQ, VAL) VALUES (?, ?)");
            }
            srcstat = fDictConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                ResultSet.CONCUR_READ_ONLY);
            // The join links a header to its detail values by ENUMID and to its DICT row by
            // category and tag, so a header naming a tag absent from DICT yields no rows.
            sql.append("SELECT t.DICTIONARYSEQ, d.VALUE, h.SFCATEGORY, h.ORIGINALTAG ");
            sql.append("FROM ADITENUMHDR h, ADITENUMDTL d, DICT t ");
            sql.append("WHERE h.ENUMID=d.ENUMID AND h.SFCATEGORY=t.ORIGINALCATEGORY ");
            sql.append("AND h.ORIGINALTAG=t.ORIGINALTAG");
            ResultSet rs = srcstat.executeQuery(sql.toString());
            sql.setLength(0);
            while (rs.next()) {
                str=rs.getString(1);
                // A NULL sequence or a NULL value stops the whole load with false at that row.
                if (rs.wasNull()) {
                    System.err.println("Invalid tag "
                                 + rs.getString(3) + ", " + rs.getString(4)
                                 + " in ADITENUMHDR table");
                    return false;
                }

                str=rs.getString(2);
                if (rs.wasNull()) {
                    System.err.println("Null enumeraton value for tag "
                                 + rs.getString(3) + ", " + rs.getString(4));
                    return false;
                }
                // skip tags that are not in the validation dictionary
                ResultSet chk = dststat.executeQuery("SELECT SEQ FROM TAGS WHERE SEQ="
                                    + rs.getInt(1));
                if (! chk.next()) {
                    continue;
                }
                sql.append("INSERT INTO VALENUMS (SEQ, VAL) VALUES (");
                sql.append(rs.getString(1));
                sql.append(", '");
                sql.append(str);
                sql.append("')");
                if (out != null) {
                    out.println(sql + ";");
                }
                // The value is bound, so one with an apostrophe is stored as it is.
                if (ins != null) {
                    ins.setInt(1, rs.getInt(1));
                    ins.setString(2, str);
                    ins.executeUpdate();
                }
                sql.setLength(0);
            }
            srcstat.close();
        
        // deal with uncommitted changes
            if ((fValConn != null) && (! fValConn.getAutoCommit())) {
                fValConn.commit();
            }

            // ins is created together with dststat, so this one check covers both.
            if (dststat != null) {
                dststat.close();
                ins.close();
            }
            if (out != null) {
                out.flush();
            }

            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    public boolean loadSfDeps(PrintWriter out) {
        Statement query = null;
        ResultSet rs = null;
        StringBuffer sql = new StringBuffer();
        try {
            sql.append("SELECT SFCATEGORY,NEWVIEWMANDATORYCODE,CONDITIONALCATID,");
            sql.append("CONDITIONALITEMNAME,CONDITIONALITEMVALUE FROM ADITMANOVERRIDE ");
            sql.append("WHERE CATEGORYID='*' AND ITEMNAME='*' AND NEWVIEWMANDATORYCODE <> 'H'");
            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns each VALIDATIONLINKS row into a TAGDEPS row that links a controlling tag and value to
     * a dependent tag. Each dependent tag is also marked with TAGDEPFLAG 'Y'.
     */
    public boolean loadValidationLinks(PrintWriter out) {
        Statement srcstat = null;
        Statement dststat = null;
        PreparedStatement ins = null;
        String str = null;

        StringBuffer sql = new StringBuffer();


        try {
            if (fValConn != null) {
                dststat = fValConn.createStatement();
                ins = fValConn.prepareStatement("INSERT INTO TAGDEPS (CTLSEQ, CTLVALUE, SEQ, MANDATORY) VALUES (?, ?, ?, ?)");
            }

            srcstat = fDictConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                ResultSet.CONCUR_READ_ONLY);
            // DICT is joined twice: t1 turns the controlling category and tag into a sequence
            // number, and t2 does the same for the dependent ones. A link naming a tag absent from
            // DICT drops out of the join.
            sql.append("SELECT t1.DICTIONARYSEQ, v.CTLVALUE, t2.DICTIONARYSEQ, v.VALIDATEFLAGS, ");
            sql.append("t2.VALIDATEFLGS, v.CTLSFCATEGORY, v.CTLTAG, v.DEPSFCATEGORY, v.DEPTAG ");
            sql.append("FROM DICT t1, DICT t2, VALIDATIONLINKS v ");
            sql.append("WHERE v.CTLSFCATEGORY=t1.ORIGINALCATEGORY AND v.CTLTAG=t1.ORIGINALTAG ");
            sql.append(" AND v.DEPSFCATEGORY=t2.ORIGINALCATEGORY AND v.DEPTAG=t2.ORIGINALTAG");
            ResultSet rs = srcstat.executeQuery(sql.toString());
            sql.setLength(0);
            char flag;
            while (rs.next()) {
                str=rs.getString(2);
                // A control value of "*" writes no dependency; NULL is written as NULL below.
                if ("*".equals(str)) continue;
                sql.setLength(0);
                sql.append("INSERT INTO TAGDEPS (CTLSEQ, CTLVALUE, SEQ, MANDATORY) VALUES (");
                sql.append(rs.getInt(1));
                sql.append(", ");
                str=rs.getString(2);
                if (rs.wasNull()) {
                    sql.append("NULL, ");
                } else {
                    sql.append("'");
                    sql.append(str);
                    sql.append("', ");
                }
                sql.append(rs.getInt(3));
                sql.append(", '");
                // MANDATORY comes from the link's own VALIDATEFLAGS (column 4) at the mode index.
                // With link flags "nmy" and mode 1 it is 'M'.
                str = rs.getString(4);
                flag = str.toUpperCase().charAt(fMode);
                sql.append(flag);
                sql.append("')");
                if (out != null) {
                    out.println(sql);
                }
                // The control value is bound, so one with an apostrophe is stored as it is.
                if (ins != null) {
                    ins.setInt(1, rs.getInt(1));
                    ins.setString(2, rs.getString(2));
                    ins.setInt(3, rs.getInt(3));
                    ins.setString(4, String.valueOf(flag));
                    ins.executeUpdate();
                }
                sql.setLength(0);
                // A dependent tag with several links is updated once per link, and each update
                // writes the same 'Y'.
                sql.append("UPDATE TAGS SET TAGDEPFLAG='Y' WHERE SEQ=");
                sql.append(rs.getInt(3));
                if (out != null) {
                    out.println(sql);
                }
                if (dststat != null) {
                    dststat.executeUpdate(sql.toString());
                } 
            }
            srcstat.close();
            if (out != null) {
                // The dump gets an explicit COMMIT line here, ahead of the database-only fill that
                // follows.
                out.println("COMMIT");
                out.flush();
            }
            if (dststat != null) {
                // Sets every TAGDEPFLAG the loop left NULL, so each tag ends with 'Y' or 'N'. This
                // statement runs only against the database and is not echoed.
                dststat.executeUpdate("UPDATE TAGS SET TAGDEPFLAG='N' WHERE TAGDEPFLAG IS NULL");
            }
        // deal with uncommitted changes
            if ((fValConn != null) && (! fValConn.getAutoCommit())) {
                fValConn.commit();
            }

            if (dststat != null) {
                dststat.close();
                ins.close();
            }

            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records parent/child pairs between tags in TAGRELS, and loadSFLinks later reads them.
     */
    public boolean loadTagRelations(PrintWriter out) {
        Statement srcstat = null;
        Statement dststat = null;

        String str = null;
        StringBuffer sql = new StringBuffer();

        try {
            if (fValConn != null) {
                dststat = fValConn.createStatement();
            }
            srcstat = fDictConn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                                ResultSet.CONCUR_READ_ONLY);
            // A child is a tag whose FOREIGNTABLE and FOREIGNCOLUMN are both set. Its parent is
            // the tag whose TAGCATEGORY and TAGFIELD equal those two values.
            sql.append("SELECT c.DICTIONARYSEQ,p.DICTIONARYSEQ ");
            sql.append("FROM DICT c, DICT p WHERE c.FOREIGNTABLE IS NOT NULL ");
            sql.append("AND c.FOREIGNCOLUMN IS NOT NULL ");
            sql.append("AND p.TAGCATEGORY=c.FOREIGNTABLE ");
            sql.append("AND p.TAGFIELD=c.FOREIGNCOLUMN");
            if (out != null) {
                out.println(sql);
            }
            ResultSet rs = srcstat.executeQuery(sql.toString());
            while (rs.next()) {
                sql.setLength(0);
                // Column 1 is the child and column 2 the parent, so the insert lists them swapped:
                // child 120 pointing at parent 45 gives PRNTSEQ 45 and CHLDSEQ 120.
                sql.append("INSERT INTO TAGRELS (PRNTSEQ,CHLDSEQ) VALUES (");
                sql.append(rs.getString(2));
                sql.append(',');
                sql.append(rs.getString(1));
                sql.append(')');
                if (out != null) {
                    out.println(sql);
                }
                // This insert and the commit below always go through dststat, so this load needs
                // the target connection and otherwise returns false.
                dststat.executeUpdate(sql.toString());
            }
            rs.close();
            srcstat.close();
            dststat.getConnection().commit();
            if (dststat != null) {
                dststat.close();
            }

            if (out != null) {
                out.flush();
            }

            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works only inside the target database. For each FRAMECODE tag whose name contains the label
     * suffix, it finds the matching ID tag and sets that tag's SFLINKFLAG to 'Y' if the ID tag is
     * a child in TAGRELS. TAGS and TAGRELS must therefore be loaded first.
     */
    public boolean loadSFLinks(PrintWriter out) {
        if (fValConn == null) return false;
        try {
            Statement stat = fValConn.createStatement();
            // Separate statements keep labrs open while the ID lookups and updates run, because a
            // new query on the same Statement would close labrs.
            Statement labquery = fValConn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                                          ResultSet.CONCUR_READ_ONLY);
            Statement idquery = fValConn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                                         ResultSet.CONCUR_READ_ONLY);
    
            ResultSet idrs = null;
            int pos = -1;
            String tag = null;
        
            StringBuffer sql = new StringBuffer("SELECT SEQ,TAGNAME FROM TAGS ");
            sql.append("WHERE VALTYPE='FRAMECODE'");
            if (out != null) {
                out.println(sql);
            }
            ResultSet labrs = labquery.executeQuery(sql.toString());
            while (labrs.next()) {
                // indexOf finds the first occurrence of the suffix, and names without the suffix
                // are skipped.
                pos = labrs.getString(2).indexOf(LABELTAG_SUFFIX);
                if (pos < 0) continue;
                tag = labrs.getString(2).substring(0,pos+1);
                sql.setLength(0);
                sql.append("SELECT SEQ FROM TAGS t,TAGRELS r WHERE t.TAGNAME='");
                // The ID name replaces the first "_label" with "_ID" and skips a fixed 6
                // characters, the length of "_label". So "_X.Sample_label_2" gives
                // "_X.Sample_ID_2".
                sql.append(labrs.getString(2).substring(0,pos));
                sql.append(IDTAG_SUFFIX);
                sql.append(labrs.getString(2).substring(pos+6));
                // The join on CHLDSEQ keeps only ID tags that refer to a parent. Only the first
                // SEQ returned is updated.
                sql.append("' AND t.SEQ=r.CHLDSEQ");
                if (out != null) {
                    out.println(sql);
                }
                idrs = idquery.executeQuery(sql.toString());
                if (! idrs.next()) {
                    continue;
                }
                sql.setLength(0);
                sql.append("UPDATE TAGS SET SFLINKFLAG='Y' WHERE SEQ=");
                sql.append(idrs.getInt(1));
                if (out != null) {
                    out.println(sql);
                }
                stat.executeUpdate(sql.toString());
            }
            stat.getConnection().commit();
            stat.close();
            if (idrs != null) {
                idrs.close();
            }
            idquery.close();
            if (labrs != null) {
                labrs.close();
            }
            labquery.close();

            if (out != null) {
                out.flush();
            }
            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies each DICT tag's database table, column, type, nullability, primary key and
     * foreign-key details into DBNAMES, in sequence order. main runs it only with -d. If either
     * connection is missing it returns false at once.
     */
    public boolean loadDBNames(PrintWriter out) {
        if (fValConn == null) {
            return false;
        }
        if (fDictConn == null) {
            return false;
        }
        
        boolean notnull = false;
        try {
            PreparedStatement stat = fValConn.prepareStatement("INSERT INTO DBNAMES " +
                    "(SEQ,DBTABLE,DBCOLUMN,DBTYPE,NOT_NULL,DBPK,DBFKTABLE,DBFKCOLUMN,DBFKGROUP) " +
                    "VALUES (?,?,?,?,?,?,?,?,?)");
            Statement query = fDictConn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                                        ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = query.executeQuery("SELECT DICTIONARYSEQ,DBTABLEMANUAL," +
                                              "DBCOLUMNMANUAL,DBTYPE,DBNULLABLE,PRIMARYKEY,FOREIGNTABLE," + 
                                              "FOREIGNCOLUMN,FOREIGNKEYGROUP " +
                                              "FROM DICT ORDER BY DICTIONARYSEQ");
            
            while (rs.next()) {
                notnull = false;
                stat.setInt(1,rs.getInt(1)); // seq
                stat.setString(2,rs.getString(2)); // dbtable
                stat.setString(3,rs.getString(3)); // dbcolumn
                stat.setString(4,rs.getString(4)); // dbtype
                // getString is called first because wasNull reports on the last column read.
                rs.getString(5);
                // NOT_NULL is 'Y' only for the exact trimmed text NOT NULL. Unlike the TAGS loads
                // there is no upper-casing, so "not null" gives 'N'.
                if ((! rs.wasNull()) && 
                    (rs.getString(5).trim().equals("NOT NULL"))) {
                    notnull = true;
                }
                if (notnull) {
                    stat.setString(5,"Y"); // not_null
                } else {
                    stat.setString(5,"N");
                }

                // notnull is reused for the primary-key flag, which is 'Y' only when the trimmed
                // PRIMARYKEY starts with an upper-case Y. An empty value throws at charAt.
                notnull = false;
                rs.getString(6);
                if ((! rs.wasNull()) &&
                    (rs.getString(6).trim().charAt(0) == 'Y')) {
                    notnull = true;
                }
                if (notnull) {
                    stat.setString(6,"Y"); // dbpk
                } else {
                    stat.setString(6,"N");
                }

                // The foreign-key table, column and group are copied as they are, and NULL stays
                // SQL NULL.
                rs.getString(7);
                if (rs.wasNull()) {
                    stat.setNull(7,Types.VARCHAR); // dbfktab
                } else {
                    stat.setString(7,rs.getString(7)); // dbfktab
                }
                
                rs.getString(8);
                if (rs.wasNull()) {
                    stat.setNull(8,Types.VARCHAR); // dbfkcol
                } else {
                    stat.setString(8,rs.getString(8)); // dbfkcol
                }

                rs.getString(9);
                if (rs.wasNull()) {
                    stat.setNull(9,Types.VARCHAR); // dbfkgrp
                } else {
                    stat.setString(9,rs.getString(9)); // dbfkgrp
                }

                stat.executeUpdate();
            }

            stat.getConnection().commit();

            stat.close();
            rs.close();
            query.close();

            return true;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    public static void usage() {
        System.err.println("Usage: EDU.syriria.nmrstar.dictionary.ValidatorDB -m MODE [-c DIR] [-e FILE] [-o SQLFILE] [-d]");
        System.err.println(" create validation dictionary from main NMR-STAR dictionary");
        System.err.println("      -m: validation MODE, int 0..5 (default: 0)");
        System.err.println("      -c: use configuraton files in DIR (default: ~)");
        System.err.println("      -e: load extra enumerations from FILE");
        System.err.println("      -d: extract db table and column names");
        System.err.println("      -o: dump SQL statemets to SQLFILE (use dash to dump to stdout)");
    }

    public static void main(String[] args) {
        // The option string makes -c, -m, -e and -o take arguments. -h is accepted by the parser
        // but falls to the default case, which prints usage.
        Getopt g = new Getopt("EDU.syriria.nmrstar.dictionary.ValidatorDB",args,"dhc:m:e:o:");
        int c;
        // mode starts at -1, so a run without -m fails the range check below and prints usage.
        int mode = -1;
        boolean db_names = false;
        String confdir = null;
        String sqlfile = null;
        String enumfile = null;
        while ((c=g.getopt())!=-1) {
            switch (c) {
                case 'e': enumfile = g.getOptarg(); break;
                case 'd': db_names = true; break;
                case 'm': try {
                            mode = Integer.parseInt(g.getOptarg());
                        } catch (Exception e) {
                            ValidatorDB.usage();
                            return;
                        }
                        break;
                case 'c': confdir = g.getOptarg(); break;
                case 'o': sqlfile = g.getOptarg(); break;
                default: ValidatorDB.usage(); return;
            }
        }
        // Only modes 0 to 5 pass, since the mode is an index into the per-mode flag strings.
        if ((mode < 0) || (mode > 5)) {
            ValidatorDB.usage();
            return;
        }
        PrintWriter out  = null;
        if (sqlfile != null) {
            // A dash sends the SQL to standard output. If the file cannot be opened, out stays
            // null and the run continues without a dump.
            if (sqlfile.equals("-")) { out = new PrintWriter(System.out); }
            else {
                try {
                    out = new PrintWriter(new FileOutputStream(sqlfile));
                } catch (Exception e) {
                    System.err.println(e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
        ValidatorDB val;
        try {
            if (confdir != null) {
                val = new ValidatorDB(confdir,mode);
            } else {
                val = new ValidatorDB(null,mode);
            }
        } catch (IOException e) {
            System.err.println("Cannot read config files");
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
            return;
        }
        DBMgr dictdb = new DBMgr(val.fDictProps.getProperties());
        try {
            dictdb.connect(false);
        } catch (Exception e) {
            System.err.println("Cannot connect to NMR-STAR dictionary database");
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
            return;
        }
            
        DBMgr valdb = new DBMgr(val.fValProps.getProperties());
        try {
            valdb.connect(false);
        } catch (Exception e) {
            System.err.println("Cannot connect to validation dictionary database");
            System.err.println(e.getMessage());
            e.printStackTrace();
            // When a dump was requested, a failed target connection does not end the run.
            if (out == null) { System.exit(1); return; }
        }
            
        try {
            // The script path is the validator property named by SCHEMA_SCRIPT. A false result is
            // turned into an exception, so both failure paths close the two connections and exit
            // with status 1.
            if (!CreateSchema.createSchema(valdb.getConnection(),
                                     val.fValProps.getProperty(SCHEMA_SCRIPT),
                                     out, null)) throw new Exception("schema script failed");
        } catch (Exception e) {
            System.err.println("Cannot create database tables");
            System.err.println(e);
            e.printStackTrace();
            valdb.close();
            dictdb.close();
            System.exit(1);
            return;
        }
        // The fields are assigned here, after schema creation, because the constructor leaves both
        // connections null.
        val.fDictConn = dictdb.getConnection();
        val.fValConn = valdb.getConnection();
        // The loads run in dependency order and their results are ignored. TAGS is filled before
        // enumerations and links are checked against it, and TAGRELS is filled before loadSFLinks
        // reads it.
        val.loadModeTables(out);
        val.loadSFCategories(out);
        val.loadTags_ps(out);
        val.loadValueEnums(out);
        val.loadValidationLinks(out);
        val.loadTagRelations(out);
        if (db_names) val.loadDBNames(out);
        
        // The source connection can close here because loadSFLinks works only in the target
        // database, and AddEnumerations is given only valdb.
        dictdb.close();
        
        val.loadSFLinks(out);
        if ((enumfile != null) && (enumfile.length()>0)) {
            AddEnumerations add = new AddEnumerations(valdb);
            add.addEnumerations(enumfile);
        }
        try {
            Statement stat = valdb.getConnection().createStatement();
            // Prints the target DICT rows as a final check of mode, version and flag.
            ResultSet rs = stat.executeQuery("SELECT DMODE,VERSION,DICTFLAG FROM DICT");
            while (rs.next()) {
                System.err.println("*** " + rs.getString(1)
                                        + "," + rs.getString(2)
                                        + "," + rs.getString(3));
            }
            rs.close();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }

        valdb.close();
        if (out != null) {
            out.close();
        }
    }    
}
