/*
 * Wraps a STAR database connection and a registry of numbered validation and editing functions
 * behind one facade. A caller loads an entry, metadata or a dictionary into the database, selects
 * functions by name, number or category, then calls validate() or edit(). Both walk the functions
 * in ascending number order and report into the ErrorList. The ErrorList, Config and Stardb the
 * Validator holds at construction are the same objects handed to each function built in
 * init_functions(). unparse() writes the database contents back out, and main() runs load, select
 * and validate on a file or standard input.
 */
package EDU.syriria.validator;

import EDU.syriria.nmrstar.utils.StarToDb;
import EDU.syriria.stardb.AddDictionaryInfo;
import EDU.syriria.stardb.CreateSchema;
import EDU.syriria.stardb.LoadEntry;
import EDU.syriria.stardb.LoadMetadata;
import EDU.syriria.stardb.LoopTable;
import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.stardb.Unparse;
import EDU.syriria.validator.functions.AddComments;
import EDU.syriria.validator.functions.AddRowIndexes;
import EDU.syriria.validator.functions.CheckAmbiguityCodes;
import EDU.syriria.validator.functions.CheckCharset;
import EDU.syriria.validator.functions.CheckDataTypes;
import EDU.syriria.validator.functions.CheckDataValues;
import EDU.syriria.validator.functions.CheckEmptyRows;
import EDU.syriria.validator.functions.CheckFrameCodes;
import EDU.syriria.validator.functions.CheckInvalidTags;
import EDU.syriria.validator.functions.CheckLocalIds;
import EDU.syriria.validator.functions.CheckMandatoryTags;
import EDU.syriria.validator.functions.CheckRelatedTags;
import EDU.syriria.validator.functions.CheckResidueSequence;
import EDU.syriria.validator.functions.CheckRowIndexes;
import EDU.syriria.validator.functions.CheckSampleSaveframe;
import EDU.syriria.validator.functions.CheckSaveFrames;
import EDU.syriria.validator.functions.CheckShiftLoop;
import EDU.syriria.validator.functions.CheckShiftStats;
import EDU.syriria.validator.functions.CheckTagOrder;
import EDU.syriria.validator.functions.CheckXlinkBond;
import EDU.syriria.validator.functions.EditResidueLabels;
import EDU.syriria.validator.functions.ExpandExperimentList;
import EDU.syriria.validator.functions.ExpandSpectrometerList;
import EDU.syriria.validator.functions.ExtractResidueSequence;
import EDU.syriria.validator.functions.FixFramecodes;
import EDU.syriria.validator.functions.InsertDataSetCount;
import EDU.syriria.validator.functions.InsertEntryID;
import EDU.syriria.validator.functions.InsertLocalIDs;
import EDU.syriria.validator.functions.InsertMandatoryTags;
import EDU.syriria.validator.functions.InsertResidueLoop;
import EDU.syriria.validator.functions.InsertResidueSequence;
import EDU.syriria.validator.functions.InsertSaveFrame;
import EDU.syriria.validator.functions.InsertShiftReference;
import EDU.syriria.validator.functions.InsertValues;
import EDU.syriria.validator.functions.MarkFramecodeValues;
import EDU.syriria.validator.functions.RemoveComments;
import EDU.syriria.validator.functions.SortTags;
import EDU.syriria.validator.functions.TrimValues;
import EDU.syriria.validator.functions.UpdateRelatedTags;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**

Validator <- public class  <br>
<div>

    <font color=blue>
    Provides the public interface and wrapper functions to the
    Validator and Editor modules. A default configuration is used unless
    *    some other information is set before calling one of the wrapper
    *    methods, such as setting the error list or JDBC connection
    *    information in the Config class.
    </font>
</div>

*/
// **** Validator **************************************************************
public class Validator {

  // ************************************************** INSTANCE VARIABLES ***

  private Stardb            fStar        = null;
  /**
   * Created on the first load(Reader) call and reused by later calls, so one LoadEntry serves
   * every load through this instance.
   */
  private LoadEntry         fLdr         = null;

  private Config            fConf        = null;
  private ErrorList         fErrs        = null;

  /**
   * Keyed by function number; as a TreeMap its values() iterate in ascending number order, which
   * is the run order used by validate() and edit().
   */
  private Map<Integer,Function> fFuncs = null;
  /**
   * Name index to the same Function objects held in fFuncs, used by the name-based get, select and
   * deselect methods.
   */
  private Map<String,Function>  fNames = null;

  /**
   * Reader consumed by the no-argument load(); it is null until setInputStream is called.
   */
  private Reader            fIn          = null;

  /**
   * Passed to every EditingFunction.edit call made by edit(); insertSaveFrame does not read it.
   */
  private boolean             fInteractive = true;
  private boolean             fVerbose     = false;
  // *************************************************************************


  // **************************************************************************

  public Validator() {
    // Builds its own error list, a default Config and a Star_DB from that config's properties;
    // init() must run before init_functions() because add() writes into the maps init() creates.
    fErrs = new ErrorList();
    fConf = new Config();
    fStar = new Star_DB(fConf.getProperties());
    init();
    init_functions();
  }
  // **************************************************************************

  public Validator(ErrorList errs, Stardb star ) {
    // The supplied Stardb is paired with a fresh default Config, so the properties the caller gave
    // the Stardb may differ from those the functions read through fConf.
    fErrs = errs;
    fStar = star;
    fConf = new Config();
    init();
    init_functions();
  }
  // **************************************************************************

  public Validator(ErrorList errs, Config conf, Stardb star) {
    // The same three objects are handed to each function built in init_functions().
    fErrs = errs;
    fConf = conf;
    fStar = star;
    init();
    init_functions();
  }
  // **************************************************************************

  private void init(){
    fFuncs = new TreeMap<> ();
    fNames = new HashMap<> ();

    // Connects only when not already connected, so a Stardb passed in already open is used as it
    // is.
    if (!fStar.isConnected()){
      fStar.connect(false);
    }

  }
  // **************************************************************************

  private void init_functions(){

    // validation functions
    add(new CheckSaveFrames(fErrs, fConf)         );
    // Validation functions receive only the error list and config; when each one runs depends on
    // its getNumber(), not on the order of these add calls.
    add(new CheckInvalidTags(fErrs, fConf)        );
    add(new CheckMandatoryTags(fErrs, fConf)      );
    add(new CheckTagOrder(fErrs, fConf)           );
    add(new CheckFrameCodes(fErrs, fConf)         );
    add(new CheckDataTypes(fErrs, fConf)          );
    add(new CheckDataValues(fErrs, fConf)         );
    add(new CheckRelatedTags(fErrs, fConf)        );
    add(new CheckLocalIds(fErrs, fConf)           );
    add(new CheckEmptyRows(fErrs, fConf)          );
    add(new CheckRowIndexes(fErrs, fConf)         );
    add(new CheckCharset(fErrs, fConf)            );
    add(new CheckShiftStats(fErrs, fConf)         );
    add(new CheckShiftLoop(fErrs, fConf)          );
    add(new CheckAmbiguityCodes(fErrs, fConf)     );
    add(new ExtractResidueSequence(fErrs, fConf)  );
    add(new CheckXlinkBond(fErrs, fConf)          );
    add(new CheckResidueSequence(fErrs, fConf)    );
    add(new CheckSampleSaveframe(fErrs, fConf)    );

    // editing functions
    add(new InsertValues(fErrs, fConf, fStar)           );
    // Unlike the checks above, editing functions are also given the Stardb.
    add(new MarkFramecodeValues(fErrs, fConf, fStar)    );
    add(new TrimValues( fErrs, fConf, fStar)            );
    add(new FixFramecodes( fErrs, fConf, fStar)         );
    add(new SortTags( fErrs, fConf, fStar)              );
    add(new AddRowIndexes( fErrs, fConf, fStar)         );
    add(new InsertShiftReference( fErrs, fConf, fStar)  );
    add(new InsertDataSetCount( fErrs, fConf, fStar)    );
    add(new RemoveComments( fErrs, fConf, fStar)        );
    add(new ExpandSpectrometerList( fErrs, fConf, fStar));
    add(new ExpandExperimentList( fErrs, fConf, fStar)  );
    add(new InsertResidueLoop( fErrs, fConf, fStar)     );
    add(new EditResidueLabels( fErrs, fConf, fStar)     );
    add(new InsertEntryID( fErrs, fConf, fStar)         );
    add(new InsertLocalIDs( fErrs, fConf, fStar)        );
    add(new UpdateRelatedTags( fErrs, fConf, fStar)     );
    add(new InsertMandatoryTags( fErrs, fConf, fStar)   );
    add(new InsertResidueSequence( fErrs, fConf, fStar) );
    add(new AddComments( fErrs, fConf, fStar ));


  }
  // **************************************************************************

  public boolean load(){

    // Delegates with fIn, which is null unless setInputStream was called first.
    return load(fIn);
  }
  // **************************************************************************

  public boolean load(Reader in){

    if (fVerbose) System.out.println("Loading entry into DB");

    if (!fStar.isConnected()){
      fStar.connect(false);
    }

    if (fLdr == null){
      fLdr = new LoadEntry(fStar, fErrs);
    }


    try{
      // A false result from the loader returns at once, and this method then issues no commit.
      if (!fLdr.load(in, true)){
        return false;
      }
      // The entry is committed first, then dictionary information is added and checkVersion
      // reports into fErrs.
      fStar.getConnection().commit();
      AddDictionaryInfo.addDictionaryInfo(fStar);
      // check version
      AddDictionaryInfo.checkVersion(fStar, fErrs);
      return true;

    }catch(Exception e){
      // Any exception from loading, committing or the dictionary steps is printed to stderr and
      // becomes a false return; nothing is added to the error list here.
      System.err.println( e.getMessage() );
      e.printStackTrace();
    }

    return false;
  }
  // **************************************************************************

  public boolean loadMetadata(Reader in){

      if (fVerbose) System.out.println("Loading entry into DB");

      if (!fStar.isConnected()){
        fStar.connect(false);
      }

      // Unlike load(), this builds a new LoadMetadata on every call instead of reusing one; the
      // commit and dictionary steps follow in the same order.
      LoadMetadata ldr = new LoadMetadata(fStar, fErrs);


      try{
        if (!ldr.load(in, true)){
          return false;
        }
        fStar.getConnection().commit();
        AddDictionaryInfo.addDictionaryInfo(fStar);
        // check version
        AddDictionaryInfo.checkVersion(fStar, fErrs);
        return true;

      }catch(Exception e){
        System.err.println( e.getMessage() );
        e.printStackTrace();
      }

      return false;
    }
    // **************************************************************************


  /**
   * Unparses the currently active loop table and loop database.
   * @param out PrintWriter that receives the unparsed entry info
   * @return true if successful, false otherwise
   */
  public boolean unparse(PrintWriter out){

    if (!fStar.isConnected()){
      fStar.connect(false);
    }

    try{
      // The loop table is built from the current database contents and handed to Unparse, which
      // writes the entry to out.
      LoopTable lt = new LoopTable( fStar );
      Unparse unp = new Unparse( lt );
      unp.unparse( out );

    }catch(Exception e){
      // On failure the exception itself is dropped, only an Error entry is recorded, and false is
      // returned without flushing out.
      fErrs.add(new Error(true, -1, -1, 0, "Exception during unparse, check error output"));
      return false;
    }
    out.flush();
    return true;
  }
  // **************************************************************************

  public void loadDictionary(Reader in) throws Exception{

    if (!fStar.isConnected()){
      fStar.connect(false);
    }

    // Dictionary tables are created, filled from the STAR dictionary, then constrained.
    CreateSchema.createSchema(fStar.getConnection(), fStar.getProperty("Dictionary.schema"), null, fErrs);
    // Exceptions from any of these steps propagate to the caller, and the commit runs only once
    // all three have succeeded.
    new StarToDb(fStar.getConnection(), null, fErrs).load(new BufferedReader(in));
    CreateSchema.createSchema(fStar.getConnection(), fStar.getProperty("Dictionary.constraints"), null, fErrs);
    fStar.getConnection().commit();
  }
  // **************************************************************************

  public void add(Function func){
    // The two maps are keyed separately: a second function with an existing number replaces the
    // first in fFuncs, and so in run order, while both stay reachable by name; a repeated name
    // does the reverse.
    fFuncs.put(func.getNumber(), func);
    fNames.put(func.getName(), func);
  }
  // **************************************************************************

  public Function get(String name){
    return fNames.get(name);
  }
  // **************************************************************************

  public Function get(Integer num){
    return fFuncs.get(num);
  }
  // **************************************************************************

  public Function get(int num){
    // Same lookup as get(Integer) after boxing; an unknown number yields null.
    return fFuncs.get( new Integer(num) );
  }
  // **************************************************************************

  public String[] listFunctions(){

    int i=0;
    // Names come out in HashMap key order, which is unrelated to function number; the array has
    // one slot per distinct name.
    String rc[] = new String[fNames.size()];
    Iterator<String> itr = fNames.keySet().iterator();

    while (itr.hasNext()) {
      rc[i] = itr.next();
      i++;
    }

    return rc;
  }
  // **************************************************************************

  public String[] listFunctionsByCategory(String name){

    ArrayList<String> names = new ArrayList<>(fFuncs.size());

    Function   func = null;

    Iterator<Function> itr = fFuncs.values().iterator();
    while (itr.hasNext()){
      func = itr.next();
      // The walk is in number order, so matching names are returned in run order.
      if (func.getCategory().equals(name))
        names.add( func.getName() );
    }
    String rc[] = null;

    // Returns null, not an empty array, when no function has the category, so callers must check
    // for null.
    if (names.size() > 0){
      rc = new String[names.size()];

      for (int i=0; i<names.size(); i++)
        rc[i] = names.get(i);

    }

    names.clear();
    names = null;

    return rc;
  }
  // **************************************************************************

  public String[] listCategories(){

    ArrayList<String> cats = new ArrayList<>(fFuncs.size());

    String cat = null;

    Iterator<Function> itr = fFuncs.values().iterator();
    while (itr.hasNext()){

      cat = itr.next().getCategory();
      // Keeps each category once, in the order its first function appears by number.
      if (!cats.contains(cat))
        cats.add( cat );
    }

    // As in listFunctionsByCategory, an empty registry gives null rather than an empty array.
    String rc[] = null;

    if (cats.size() > 0){
      rc = new String[cats.size()];

      for (int i=0; i<cats.size(); i++)
        rc[i] = cats.get(i);

    }

    cats.clear();
    cats = null;

    return rc;
  }
  // **************************************************************************

  public boolean select(String name){
    Function func = fNames.get(name);
    // The return value tells the caller whether the name was known; selecting only sets a flag,
    // and nothing runs until validate() or edit().
    if (func == null)
      return false;

    func.setSelected(true);
    return true;
  }
  // **************************************************************************

  public boolean select(Integer num){
    Function func = fFuncs.get(num );
    if (func == null) return false;
    func.setSelected(true);
    return true;
  }
  // **************************************************************************

  public boolean select(int num){
    Function func = fFuncs.get( new Integer(num) );
    if (func == null) return false;
    func.setSelected(true);
    return true;
  }
  // **************************************************************************

  public boolean selectCategory(String name){
    Function   func = null;
    boolean rc = false;

    Iterator<Function> i = fFuncs.values().iterator();
    while (i.hasNext()){
      func = i.next();

      // Selects every function in the category and returns true if at least one matched.
      if (func.getCategory().equals(name)){
        rc = true;
        func.setSelected(true);
      }
    }

    return rc;
  }
  // **************************************************************************

  public void selectAll(){
    Iterator<Function> i = fFuncs.values().iterator();
    while (i.hasNext())
      i.next().setSelected(true);
  }
  // **************************************************************************

  public void deselect(String name){
    Function func = fNames.get(name);
    // Unknown names are ignored silently, unlike select(), which reports them through its return
    // value.
    if (func != null) func.setSelected(false);
  }
  // **************************************************************************

  public void deselect(Integer num){
    Function func = fFuncs.get(num );
    if (func != null) func.setSelected(false);
  }
  // **************************************************************************

  public void deselect(int num){
    Function func = fFuncs.get( new Integer(num) );
    if (func != null) func.setSelected(false);
  }
  // **************************************************************************

  public void deselectAll(){
    Iterator<Function> i = fFuncs.values().iterator();
    while (i.hasNext())
      i.next().setSelected(false);
  }
  // **************************************************************************

  /**
 * Equivalent to calling validate().
 * @param reload ignored
 */
public void validate(boolean reload){
    validate();
  }
  // **************************************************************************

  /**
   * Runs the selected validation functions in order of their function
   *    numbers. The selectAll() and select...() methods can be used to
   *    enable functions.
   */
  public void validate(){

    // The list can be replaced through setErrorList, so it is checked here before any function
    // runs.
    if (fErrs == null){
      throw(new NullPointerException("No error list"));
    }

    boolean rc = true;
    Iterator<Function> i = fFuncs.values().iterator();
    Function func = null;

    while (i.hasNext()){
      // Checked before each function: with a limit of 100, functions keep running while the list
      // holds 100 or fewer errors; at 101 the "Too many previous errors" entry is added and the
      // remaining functions are skipped.
      if (fErrs.size() > fConf.getMaxErrors()){
        fErrs.add(new Error(true, -1, -1, 32000,  "Too many previous errors" ));
        break;
      }

      func = i.next();

      // Only ValidationFunction instances run here; editing and data validation functions are
      // skipped even if selected.
      if ((func instanceof ValidationFunction) && func.isSelected() ){

        if (fVerbose){
          System.out.print("Running ");
          System.out.println( func.getName() );
        }

        // Each function works on the shared database connection and reports into the error list it
        // was built with.
        if (!((ValidationFunction)func).validate( fStar.getConnection() )){
          rc = false;
        }
      }

    }


  }
  // **************************************************************************

  public void validateData(int num, Reader in){
    if (fErrs == null){
      throw(new NullPointerException("No error list"));
    }

    // The cast comes before the null check: an unknown number gives null, which casts without
    // error and leads to the "No such function" exception, while a registered function of another
    // kind throws ClassCastException.
    DataValidationFunction func = (DataValidationFunction)get(num);
    if (func == null){
      throw( new NullPointerException("No such function: "+num) );
    }

    if (fVerbose){
      System.out.print("Running ");
      System.out.println( func.getName() );
    }

    // Runs whether or not the function is selected; the Reader is passed straight through.
    func.validate( fStar.getConnection(), in);

  }
  // **************************************************************************

  public void validate(FileInputStream in, long offset) throws IOException{

    if (fErrs == null){
      throw (new NullPointerException("No error list"));
    }

    Iterator<Function> itr = fFuncs.values().iterator();

    while (itr.hasNext()){
      Function func = itr.next();

      // should we continue?
      if (fErrs.size() > fConf.getMaxErrors()){
        fErrs.add(new Error(true, -1, -1, 32000,  "Too many previous errors" ));
        return;
      }

      // This variant runs both selected ValidationFunction and DataValidationFunction instances in
      // number order, and prints their names whatever fVerbose is.
      if (func instanceof ValidationFunction){
        if (func.isSelected()){
          System.out.print("Running ");
          System.out.println( func.getName() );
          ((ValidationFunction)func).validate( fStar.getConnection() );
        }
      } else if (func instanceof DataValidationFunction){
        // Each data function reads through a new ISO-8859-1 reader over the same stream; setting
        // the channel back to offset afterwards resets the FileInputStream position, so the next
        // data function starts at the same byte.
        if (func.isSelected()){
          System.out.print("Running ");
          System.out.println( func.getName() );
          ((DataValidationFunction)func).validate( fStar.getConnection(), new InputStreamReader(in, "ISO-8859-1") );
          // rewind the input for the next data validation function
          in.getChannel().position(offset);
        }
      }
    }

  }
  // **************************************************************************

  /**
   * Equivalent to calling edit().
   * @param reload ignored
   */
  public void edit(boolean reload){
    edit();
  }
  // **************************************************************************

  /**
   * Runs the selected editing functions in order of their function
   *    numbers. The selectAll() and select*() methods can be used to
   *    enable functions.
   */
  public void edit(){
    if (fErrs == null){
      throw (new NullPointerException("No error list"));
    }

    Iterator<Function> i = fFuncs.values().iterator();
    Function func = null;

    // The error limit is part of the loop condition here, so editing stops once the list exceeds
    // getMaxErrors() without the "Too many previous errors" entry that validate() adds.
    while ( i.hasNext() &&  (fErrs.size() <= fConf.getMaxErrors()) ){
      func = i.next();

      // Each selected editing function receives fInteractive, so the same selection can run with
      // or without interaction.
      if ( (func instanceof EditingFunction) && func.isSelected() ){

            ((EditingFunction)func).edit(fInteractive);
      }

    }

  }
  // **************************************************************************
  /**
   * Inserts a new save frame containing the save frame category.
   * @param sfcat Save frame category to add
   * @return true if successful, false otherwise
   */
  public boolean insertSaveFrame(String sfcat){
      // The function is built on each call and never added to the registry, so it cannot be
      // selected or listed.
      InsertSaveFrame fn = new InsertSaveFrame(fErrs, fConf, fStar);
      boolean rc = fn.setSaveframeCategory(sfcat);
      // edit(true) runs only if the category was accepted, and it uses true whatever fInteractive
      // holds.
      if (rc){
          rc = fn.edit(true);
      }
      return rc;
  }
  public Stardb getStar(){
    return fStar;
   }
  // **************************************************************************

  public boolean isInteractive(){
    return fInteractive;
  }
  // **************************************************************************

  public void setInteractive (boolean flag){
    fInteractive = flag;
  }
  // **************************************************************************

  public boolean isVerbose(){
    return fVerbose;
  }
  // **************************************************************************

  public void setVerbose(boolean flag){
    fVerbose = flag;
  }
  // **************************************************************************

  public ErrorList getErrorList(){
    return fErrs;
  }
  // **************************************************************************

  public void setErrorList(ErrorList errs){
    // Only this field changes: functions built in the constructor keep the list they were given,
    // while validate(), edit() and the limit checks read the new one.
    fErrs = errs;
  }
  // **************************************************************************


  public void setInputStream(Reader in){
    // Stored for a later load() with no arguments; nothing else reads it.
    fIn = in;
  }
  // **************************************************************************

  public Config getConfig(){
    return fConf;
  }

  // **************************************************************************

  public static void main(String[] args){

    // Start time for the elapsed-time messages printed to stderr.
    long start = System.currentTimeMillis();

    ErrorList errs = new ErrorList();
    Config conf = new Config();
    Stardb star = new Star_DB(conf.getProperties());

    Validator v = new Validator(errs, conf, star);


    // Connects explicitly after construction; on failure the error is only recorded and the method
    // returns before the try block, outside the finally that prints errors.
    if ( !star.connect(false)){
      errs.add(new Error(true, -1, -1, -1, "Failed to open database" ));
      return;
    }

    Reader in = null;
    try{

      // With no argument the entry is read from standard input, otherwise from the file named by
      // the first argument.
      if ( args.length < 1){
        in = new InputStreamReader(System.in);
      } else {
        in = new FileReader(args[0]);
      }

      // A failed load is recorded, but selection and validation still run afterwards.
      if ( !v.load( in ) ){
        errs.add(new Error(true, -1, -1, -1, "Error parsing input" ));
      }
      in.close();

      System.err.println("DB loaded: "+(System.currentTimeMillis()-start));

      // The loop condition handles a null array, and numbers that are not registered are ignored
      // by select.
      Integer funcs[] = conf.getSelectedFunctions();
      for (int i=0; (funcs != null) && (i<funcs.length); i++){
        v.select(funcs[i]);
      }

	  // Only the functions selected from the config take part; main never calls edit().
	  v.validate();

      System.err.println("Validated: "+(System.currentTimeMillis()-start));

    }catch(Exception e){
      System.err.println( e.getMessage() );
      e.printStackTrace();
      // Any exception, whether from reading the input or from a validation function, is printed
      // and recorded as an input error; the return still passes through finally.
      errs.add(new Error(true, -1, -1, -1, "Error opening input" ));
      return;
    }finally{

      // Runs on success and after an exception, so the database is disconnected and collected
      // errors are sorted and printed to stdout in both cases.
      star.disconnect();

      if (errs.size() > 0){
        errs.sort();
        errs.printErrors(System.out);
      }
    }

    // Reached only when no exception occurred.
    System.err.println("Elapsed total: "+(System.currentTimeMillis()-start));

  }
}
