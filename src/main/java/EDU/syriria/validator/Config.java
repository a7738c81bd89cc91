package EDU.syriria.validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
* Config class: storage for properties File.
*/
public class Config
{
	/** Default config file name. This config file sits in the user's HOME */
	public static final String DEF_PROPFILE = "validator.properties";
	/**
	 * These are keys read from the properties file.
	 */
	public static final String PROPKEY_DBDRIVER = "DB.Driver";
	public static final String PROPKEY_DBURL = "DB.Url";
	public static final String PROPKEY_DBUSER = "DB.User";
	public static final String PROPKEY_DBPASSWD = "DB.Password";
	public static final String PROPKEY_SCHEMA = "Validator.schema";
	public static final String PROPKEY_SHIFTSTATS = "Validator.shiftstats";
	public static final String PROPKEY_MAXERRORS = "Validator.maxerrors";
	public static final String PROPKEY_SELFUNCS = "Validator.functions";
	public static final String PROPKEY_WORKDIR = "Validator.workdir";
	public static final String PROPKEY_DICTBTNNAME = "Validator.button.dictionary.name";
	public static final String PROPKEY_DICTBTNTIP = "Validator.button.dictionary.tip";
	public static final String PROPKEY_SELBTNNAME = "Validator.button.select.name";
	public static final String PROPKEY_SELBTNTIP = "Validator.button.select.tip";
	public static final String PROPKEY_CLRBTNNAME = "Validator.button.clear.name";
	public static final String PROPKEY_CLRBTNTIP = "Validator.button.clear.tip";
	public static final String PROPKEY_RUNBTNNAME = "Validator.button.run.name";
	public static final String PROPKEY_RUNBTNTIP = "Validator.button.run.tip";
	public static final String PROPKEY_POPUPCATS = "Validator.popup.cats.name";
	public static final String PROPKEY_FUNCCATPREFIX = "Validator.func.category";
	public static final String PROPKEY_FUNCDESCRPREFIX = "Validator.func.description";

	/** Properties */
	private Properties fProps=null;
	private String fFile=null;

	/**
	* Constructor, take default file name as filename
	* in HOME directory ({@value #DEF_PROPFILE}), unless the
	* validator.config system property names another one.
	*/
	public Config() {
		fProps = new Properties();
		String conffile = System.getProperty("validator.config");
		if (conffile == null) {
			conffile = DEF_PROPFILE;
		}
		// The home directory is always prefixed, so validator.config names a file relative to it
		// even when given as an absolute path.
		fFile = System.getProperty("user.home") + File.separatorChar + conffile;
		load();
	}

	/**
	* Constructor from filename.
	* @param name properties filename
	*/
	public Config(String name) {
		fProps = new Properties();
		fFile = name;
		load();
	}

	/**
	* Constructor from Properties object.
	* @param props properties
	*/
	public Config(Properties props) {
		// Shares the given object, so changes made here show in the caller's Properties. fFile
		// stays null, so load() and save() return false until load(String) sets a name.
		fProps = props;
	}

	/**
	* Load config, use specified name.
	* @param file filename
	* @return true if successful, false otherwise
	*/
	public boolean load(String file) {
		fFile = file;
		return load();
	}

	/**
	* Load config, use existing filename.
	* @return true if successful, false otherwise
	*/
	public boolean load() {
		try (FileInputStream input = new FileInputStream(fFile)) {
			// Properties.load adds to the existing entries, so reloading keeps keys the new file
			// does not set. On failure the properties are left as they were.
			fProps.load(input);
			return true;
		} catch (Exception e) {
			System.err.println("Cannot load configuraton file " + fFile);
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}//end load

	/**
	* Save config, use existing filename.
	* @return true if successful, false otherwise
	*/
	public boolean save() {
		try {
			FileOutputStream output = new FileOutputStream(fFile);
			// Overwrites the file with all current entries.
			fProps.store(output, "Validator properties");
			return true;
		} catch (Exception e) {
			System.err.println("Cannot save configuraton file " + fFile);
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}//end save

	/**
	* Get properties.
	* @return properties
	*/
	public Properties getProperties() {
		return fProps;
	}

	/**
	* Get filename.
	* @return filename
	*/
	public String getFilename() {
		return fFile;
	}

	/**
	* Get specified property.
	* @param key
	* @return property or null if does not exist.
	*/
	public String get(String key) {
		return fProps.getProperty(key);
	}

	public void set(String key, String val) {
		fProps.setProperty(key, val);
	}

	/**
	* Print properties.
	*/
	public void print() {
		System.out.println("Properties: ");
		// Keys come out in no defined order.
		Enumeration e = fProps.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			System.out.println(key + ": " + fProps.getProperty(key));
		}
	}//end method print

	/**
	* Get chemical shifts statistics file.
	* @return file name
	*/
	public String getChemShiftsFile() {
		return fProps.getProperty(PROPKEY_SHIFTSTATS);
	}
	/**
	* Get max errors to return.
	* @return configured max error count minus one, -2 if not set or invalid.
	*/
	public int getMaxErrors() {
		// Returns the configured value minus one, so "10" gives 9. A missing or non-numeric value
		// leaves rc at -1 and returns -2. An unset key also prints a stack trace.
		int rc=-1;
		try {
			rc = Integer.parseInt(fProps.getProperty(PROPKEY_MAXERRORS));
		} catch (Exception e) {
			System.err.println("Error in properties file: " + PROPKEY_MAXERRORS);
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
		}
		return rc-1;
	}//end method getMaxErrors


	/**
	* Get selected functions as provided in configuration file.
	* @return selected functions or null.
	*/
	public List<Integer> listSelectedFunctions() {
		String funcs=fProps.getProperty(PROPKEY_SELFUNCS);
		if (funcs == null) {
			return null;
		} else if (funcs.trim().length() < 1) {
			return null;
		}
		ArrayList<Integer> nums = new ArrayList<Integer>();
		String[] vals=null;
		// A leading blank makes split return an empty first token, which fails to parse. " 1 2"
		// therefore gives null, while "1 2 " gives [1, 2].
		vals = funcs.split("\\s+");
		for (int i=0; i < vals.length; i++) {
			try {
				// One bad token discards the whole list.
				nums.add(new Integer(vals[i]));
			} catch (Exception e) {
				System.err.println("Error in properties file: " + PROPKEY_SELFUNCS);
				System.err.println(e);
				e.printStackTrace();
				return null;
			}
		}
		if (nums.size()<1) {
			nums=null;
			return null;
		}
		return nums;
	}//end method listSelectedFunctions


	/**
	* Get selected functions as provided in configuration file.
	* @return selected functions or null.
	*/
	public Integer[] getSelectedFunctions() {
		Integer[] rc=null;
		List<Integer> nums = listSelectedFunctions();
		if (nums == null) {
			return null;
		}
		rc = new Integer[nums.size()];
		rc = nums.toArray(rc);
		nums.clear();
		nums=null;
		return rc;
	}//end method getSelectedFunctions

	/**
	* Get selected functions as provided in configuration file.
	* @return selected functions or null.
	*/
	public int[] getSelectedFuncs() {
		List<Integer> nums = listSelectedFunctions();
		if (nums == null) {
			return null;
		}
		int[] rc = new int[nums.size()];
		int i=0;
		for (int val : nums) {
			rc[i] = val;
			i++;
		}
		return rc;
	}//end method getSelectedFuncs


	public String getSelectButtonName() {
		return fProps.getProperty(PROPKEY_SELBTNNAME);
	}
	public String getSelectButtonTip() {
		return fProps.getProperty(PROPKEY_SELBTNTIP);
	}

	/**
	* Main.
	*/
	public static void main(String[] args) {
		Config config;
		if (args.length > 0) {
			// An optional argument names the file; otherwise the default lookup in the home
			// directory is used.
			config = new Config(args[0]);
		} else {
			config = new Config();
		}
		config.print();
	}

}//end class
