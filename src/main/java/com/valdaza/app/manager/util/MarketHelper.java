package com.valdaza.app.manager.util;

import android.util.Log;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MarketHelper {
	
    private static final String TAG = "MarketHelper";
	
    public static final String VENDING_DB ="/data/data/com.android.vending/databases/localappstate.db";
    
    public static final CMDProcessor.SH su = new CMDProcessor().su;
    public static final CMDProcessor.SH sh = new CMDProcessor().sh;

    /**
     * Backup all Market variables for a package
     * 
     * @param vendingDB
     * Market sqlite database
     * @param tables
     * All Market database tables
     * @param packname
     * Package to save all the rows of in the Market database
     * @return
     * True if successful, False otherwise
     */
    public static boolean backupMarketLink (String vendingDB, String[] tables, String packname) {
    	
    	String info = "";
    	
		if (tables != null) {
			
			for (String table : tables) {
				
				if (table.equalsIgnoreCase("android_metadata"))
    				continue;
				
				List<String> columns = getDBColumns(vendingDB, table);
		
				String packageColumn = getPackageColumnName(columns);
    			
    			List<String> values = getDBRowValues(vendingDB, table, packageColumn, packname);
    			int numOfColumns = columns.size();
    			int numOfValues = values.size();
    			
    			// A table contributes only when the split row has exactly one field per column. A
    			// missing row or a row that splits differently is skipped.
    			if (numOfColumns != numOfValues)
    				continue;
    			
    			for (int i = 0; i < numOfColumns; i++) {

    				// Lines from all tables go into one file. If two tables share a column name,
    				// the later line wins when getSavedVendingDBValues reads it back into a
    				// HashMap.
    				info += columns.get(i) + "=" + values.get(i) + "\n";
    			}
    		}
			// Nothing is written when no table matched, and the result is false.
			if (info.length() > 0) {

				String file = AppManager.sBackupLocation + "/backup_info/" + packname + ".txt";

				return CMDHelper.writeNewFile(file, info);
			}
		}
    	
    	else return false;
    	
    	return false;	
    }
    
    /**
     * Restore all Market variables for a package to the Market database
     * 
     * @param vendingDB
     * Market sqlite database
     * @param tables
     * All Market database tables
     * @param defaultAcc
     * Default Market account to add package to
     * @param pack
     * Package to restore in the Market database
     * @return
     * True if successful, False otherwise
     */
    public static boolean restoreMarketLink (String vendingDB, String[] tables, String defaultAcc, App pack) {
    	
		boolean[] successes;
		
    	// Without a table list or database path, nothing is touched and false is returned.
    	if (tables != null && vendingDB != null) {
    		
    		HashMap<String, String> values = getSavedVendingDBValues(pack.getPackageName());
    		int numOfTables = tables.length;
    		successes = new boolean[tables.length];
	        boolean newDB = isUpdatedVendingDB(vendingDB);
    		
			for (int i = 0; i < numOfTables; i++) {
				
				String table = tables[i];
				
				// android_metadata holds no package rows, so it is skipped and counted as success.
				if (table.equals("android_metadata")) {
					
					successes[i] = true;
    				continue;
    			}
				
				List<String> columns = getDBColumns(vendingDB, table);
				String packageColumn = getPackageColumnName(columns);
				List<String> appInfo = getDBRowValues(vendingDB, table, packageColumn, pack.getPackageName());
				
				// A row is inserted only when the package has none in this table. An existing row
				// is left untouched and counts as success.
				if (appInfo.isEmpty()) {
					
					int numOfColumns = columns.size();
					String[] valuesToPutIn = new String[numOfColumns];
			        
			        for (int j = 0; j < numOfColumns; j++) {
			        	String columnName = columns.get(j);
			        	String columnValue = values != null ? values.get(columnName) : null;
			        	
			        	if (columnValue == null) {

			        		// Example: package com.example.app with version code 42 gives
			        		// "v2:com.example.app:1:42".
			        		if ("ID".equalsIgnoreCase(columnName))
			    				columnValue = "v2:"  + pack.getPackageName() + ":1:" + pack.getVersionCode();
				    		
				    		else if ("URI".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("STATE".equalsIgnoreCase(columnName))
				    			columnValue = "INSTALLED";
				    		
				    		else if ("DOWNLOAD_PENDING_TIME".equalsIgnoreCase(columnName))
				    			columnValue = "0";
				    		
				    		else if ("DOWNLOAD_TIME".equalsIgnoreCase(columnName))
				    			columnValue = "0";
				    		
				    		else if ("INSTALL_TIME".equalsIgnoreCase(columnName))
				    			columnValue = "0";
				    		
				    		else if ("UNINSTALL_TIME".equalsIgnoreCase(columnName))
				    			columnValue = "0";
				    		
				    		else if ("SIZE".equalsIgnoreCase(columnName))
				    			columnValue = "0";
				    		
				    		else if ("PACKAGE".equalsIgnoreCase(columnName) || "PACKAGE_NAME".equalsIgnoreCase(columnName))
				    			columnValue = pack.getPackageName();
				    		
				    		else if ("FORWARD_LOCKED".equalsIgnoreCase(columnName))
				    			columnValue = "false";
				    		
				    		else if ("SIGNATURE".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("REFUND_PERIOD_END_TIME".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("VERSION_CODE".equalsIgnoreCase(columnName))
				    			columnValue = Integer.toString(pack.getVersionCode());
				    		
				    		else if ("REFERRER".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("SOURCE".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("OBB_VERSION_CODE".equalsIgnoreCase(columnName))
				    			columnValue = "-1";
				    		
				    		else if ("OBB_URI".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("OBB_URL".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("OBB_SIZE".equalsIgnoreCase(columnName))
				    			columnValue = "-1";
				    		
				    		else if ("OBB_STATE".equalsIgnoreCase(columnName))
				    			columnValue = "4";
				    		
				    		else if ("OBB_PATCH_VERSION_CODE".equalsIgnoreCase(columnName))
				    			columnValue = "-1";
				    		
				    		else if ("OBB_PATCH_URI".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("OBB_PATCH_URL".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("OBB_PATCH_SIZE".equalsIgnoreCase(columnName))
				    			columnValue = "-1";
				    		
				    		else if ("OBB_PATCH_STATE".equalsIgnoreCase(columnName))
				    			columnValue = "4";
				    		
				    		else if ("AUTO_UPDATE".equalsIgnoreCase(columnName))
				    			columnValue = newDB ? "2" : "DEFAULT";
				    		
				    		else if ("ACCOUNT".equalsIgnoreCase(columnName))
				    			columnValue = defaultAcc;
				    		
				    		else if ("DESIRED_VERSION".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("DOWNLOAD_URI".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("DELIVERY_DATE".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("INSTALLER_STATE".equalsIgnoreCase(columnName))
				    			columnValue = "0";
				    		
				    		else if ("FIRST_DOWNLOAD_MS".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else if ("TITLE".equalsIgnoreCase(columnName))
				    			columnValue = pack.getAppName();
				    		
				    		else if ("FLAGS".equalsIgnoreCase(columnName))
				    			columnValue = "";
				    		
				    		else columnValue = "";
			        	}
			        	
			        	valuesToPutIn[j] = columnValue;
			        }
			        
			        successes[i] = insertOrReplaceIntoDB(vendingDB, table, valuesToPutIn);
				}
				else {
					
					Log.i(TAG, pack.getPackageName() + " is already in " + vendingDB + " table " + table);
					successes[i] = true;
				}
	        }
		}
		else {
			
			Log.i(TAG, "Error getting values. vendingDB: " + vendingDB + " tables: " + tables);
			return false;
		}
		
		// The result is true only if every table, android_metadata included, succeeded.
		for (boolean success : successes) {
			if (!success)
				return false;
		}
		
		return true;
    }
    
    /**
     * Remove all Market variables for an app
     * 
     * @param vendingDB
     * Market sqlite database
     * @param tables
     * All Market database tables
     * @param pack
     * Package to remove from the Market database
     * @return
     * True if the package is no longer found in the Market database after deleting it,
     * False otherwise
     */
    public static boolean removeMarketLink(String vendingDB, String[] tables, App pack) {
    	
    	if (tables != null && vendingDB != null) {
        	
    		for (String table : tables) {
    			String packageColumn = getPackageColumnName(vendingDB, table);
    			// The result of each delete is ignored. The return value comes from re-querying
    			// every table afterwards, so true means the package is gone.
    			deleteRowFromTable(vendingDB, table, packageColumn, pack.getPackageName());
    		}
    	}
    	
    	else return false;
    	
    	return !isAppInVendingDB(vendingDB, tables, pack.getPackageName());
    }
    
    /**
     * Determine whether a package is in the Market database
     * 
     * @param vendingDB
     * Market Database
     * @param tables
     * Market database tables
     * @param packagename
     * Package name to search for the in the Market database
     * @return
     * True if the package is found, False otherwise
     */
    public static boolean isAppInVendingDB(String vendingDB, String[] tables, String packagename) {
    	
    	if (tables != null && vendingDB != null) {
    		int numOfTables = tables.length;
			for (int i = 0; i < numOfTables; i++) {
				String table = tables[i];
				if (table.equals("android_metadata"))
    				continue;
				
				String packageColumn = getPackageColumnName(vendingDB, table);
				List<String> values = getDBRowValues(vendingDB, table, packageColumn, packagename);
				if (!values.isEmpty())
					return true;
    		}
		}
		
		else {
			Log.i(TAG, "Error getting values. vendingDB: " + vendingDB + " tables: " + tables);
		}
    	
    	return false;
    }
    
    /**
     * Get the column name typically used for the package name from a Market database table
     * 
     * @param vendingDB
     * Market Database
     * @param table
     * Market table to search for the identifier column
     * @return
     * The column name that usually has the package name in each database column, "package_name" if not found
     */
    public static String getPackageColumnName(String vendingDB, String table) {
    	
    	String packageColumn = "package_name";
    	
    	if (vendingDB != null && table != null) {
    		
    		if (table.equals("android_metadata"))
    			return packageColumn;
    		
    		List<String> columns = getDBColumns(vendingDB, table);
    		// The first column named exactly "package_name" or "package" wins, and the match is
    		// case-sensitive. The default is returned even if the table has neither.
    		for (String column : columns) {
    			if (column.equals("package_name")) {
    				packageColumn = column;
    				break;
    			}
    			else if (column.equals("package")){
    				packageColumn = column;
    				break;
    			}
    		}
    	}
    	
    	return packageColumn;
    }
    
    /**
     * Get the column name typically used for the package name from a Market database table
     * 
     * @param columns
     * Column names of a Market database table
     * @return
     * The column name that usually has the package name in each database column, "package_name" if not found
     */
    public static String getPackageColumnName(List<String> columns) {
    	
    	String packageColumn = "package_name";
    	
    	if (columns != null) {
    		
    		for (String column : columns) {
    			if (column.equals("package_name")) {
    				packageColumn = column;
    				break;
    			}
    			else if (column.equals("package")){
    				packageColumn = column;
    				break;
    			}
    		}
    	}
    	
    	return packageColumn;
    }
    
    /**
     * Get all packages in a Vending Database
     * 
     * @param vending_db
     * The Vending Database to list all the packages from
     * @param tables
     * Database tables to look through
     * @return
     * All packages found in the Vending Database
     */
    public static List<String> getPackagesInVendingDB(String vending_db, String[] tables) {
    	
    	List<String> packs = new ArrayList<String>();
    	
    	if (tables != null && vending_db != null) {
    		
			for (String table : tables) {
				if (table.equals("android_metadata"))
    				continue;
				
				List<String> columns = getDBColumns(vending_db, table);
				boolean isRightTable = false;
				
				String packageColumn = getPackageColumnName(columns);
				
				// getPackageColumnName falls back to "package_name" even when that column is
				// absent, so the column is confirmed here before the table is read.
				for (String col : columns) {
					if (col.equals(packageColumn)) {
						isRightTable = true;
						break;
					}
				}
				
				if (isRightTable) {
					// Packages come only from the first table that has a package column. Later
					// tables are not read.
					return getDBColumnValues(vending_db, packageColumn, table);
				}
			}
		}
    	
    	return packs;
    }
    
    /**
     * Get Market database variables for a package saved in the backup_info folder of the backup location
     * 
     * @param packagename
     * The package to obtain the Market variables from
     * @return
     * Map of all Market database variables for packagename, null if not found or if empty
     */
    public static HashMap<String, String> getSavedVendingDBValues(String packagename) {
		
    	HashMap<String, String> values = new HashMap<String, String>();
		String infoFile = AppManager.sBackupLocation + "/backup_info/" + packagename + ".txt";
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(infoFile), 256);
			String line;
			
			while ((line = br.readLine()) != null) {
				if (line.contains("=")) {
					// Only lines that split into exactly two parts are kept. "size=" splits to
					// ["size"] because trailing empty strings are dropped, and "a=b=c" gives three
					// parts, so both are skipped. restoreMarketLink then falls back to its
					// defaults for those columns.
					String[] keyValue = line.split("=");
					if (keyValue.length == 2) values.put(keyValue[0], keyValue[1]);
				}
			}
			
			br.close();
			// An empty map is reported as null, so callers treat "no usable values" the same as
			// "no file".
			return values.isEmpty() ? null : values;
		} catch (FileNotFoundException e) {
			Log.d(TAG, infoFile + " does not exist");
		} catch (IOException e) {
			Log.d(TAG, "Error reading " + infoFile);
		}
		
		return null;
	}
    
    public static boolean isUpdatedVendingDB(String vendingDB) {
    	// Only this exact localappstate path counts as the updated format. Any other path, such as
    	// one found by the assets search, is treated as the older format.
    	return vendingDB.equals("/data/data/com.android.vending/databases/localappstate.db");
    }
    
    /**
     * Gets the Market database location
     * @return
     * Full path of the Market database
     */
    public static String getVendingDB() {
    	
    	String vendingDB = "";
		File file = new File("/data/data/com.android.vending/databases/localappstate.db");
		
		if (file.exists()) {
			vendingDB = "/data/data/com.android.vending/databases/localappstate.db";
		}
		else {
	    	// Fallback for when localappstate.db is absent: every file matching *assets*db is
	    	// searched for, and the first match is used. With none, the path stays empty.
	    	CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox find /data/data/com.android.vending/databases -type f -iname \"*assets*db\"");
    		if (result.stdout != null) vendingDB = result.stdout.split("\n")[0];
		}
		return vendingDB;
    }
    
    /**
     * Obtain every SQL table name in a sqlite database
     * @param db
     * Database to obtain table names from
     * @return
     * Each database table name in an array, null if unable to run command or database is invalid
     */
    public static String[] getDBTables(String db) {
    	
    	CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " .tables");
    	String stdout = result.stdout;
    	// .tables prints names in columns separated by whitespace, so splitting on any whitespace
    	// run gives one name per element.
    	return stdout != null ? stdout.split("\\s+") : null;
    }

    /**
     * Get a list of all columns in a database table
     * @param db
     * Database to search through
     * @param table
     * Table to search the columns for
     * @return
     * A List of columns contained in a specific table from a database
     */
    public static List<String> getDBColumns(String db, String table) {
    	
    	List<String> columns = new ArrayList<String>();
    	CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " \"PRAGMA table_info( " + table + " ) \"");
    	String stdout = result.stdout;
    	
    	if (stdout != null) {
	    	String[] values = stdout.split("\n");
	    	for (String value : values) {
	    		String columnName = value.split("\\|")[1];
	    		columns.add(columnName);
	    	}
    	}
    	
    	return columns;
    }
    
    /**
     * Obtain all database values in a sqlite table
     * @param db
     * Database to search through
     * @param table
     * Database table to return database rows from
     * @param limit
     * Maximum number of rows to return
     * @return
     * All database rows of a specific table, empty if unable to run sql command or insufficient sqlite binary
     */
    public static List<String[]> getDBRows(String db, String table, int limit) {
    	
    	List<String[]> rows = new ArrayList<String[]>();
    	String nullvalue = "@@NULL@@";
    	
    	// The marker lets NULL be told apart from an empty string in the output. It is turned back
    	// into "" below, so callers see both as empty.
    	CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 -nullvalue '" + nullvalue + "' " + db + " \"SELECT * FROM " + table + " LIMIT " + limit + "\"");
    	String stdout = result.stdout;
    	
    	if (result.success() && stdout != null) {

    		// Rows are split on newlines, and fields on '|'.
    		String[] lines = stdout.split("\n");

    		if (lines != null) {
    			
    			for (String line : lines) {

    				String[] fields = line.split("\\|");

    				for (int i = 0; i < fields.length; i++) {

    					if (fields[i].equals(nullvalue))
    						fields[i] = "";
    				}
    				rows.add(fields);
    			}

    			return rows;
    		}
    	}
    	
    	return rows;
    }
    
    /**
     * Get all values in a database row using the sqlite3 binary
     * @param db
     * Database intended to search for rows
     * @param databasecolumn
     * Table column name to search for the packagename in
     * @param databasetable
     * Table to search for the packagename, hopefully in databasecolumn
     * @param packagename
     * Package to search the database databasetable, hopefully in databasecolumn
     * @return
     * All database values of a specific table row, empty if unable to run sql command or insufficient sqlite binary
     */
    public static List<String> getDBRowValues(String db, String databasetable, String databasecolumn, String packagename) {
    	
    	List<String> data = new ArrayList<String>();
    	CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " \"SELECT * FROM " + databasetable + " WHERE " + databasecolumn + "=" + quoteSqlValue(packagename) + "\"");
    	String stdout = result.stdout;
    	
    	if (stdout != null) {
	    	// Output is split only on '|', so the whole result is treated as a single row. Empty
	    	// trailing values are kept, so there is one value per column.
	    	String[] values = stdout.split("\\|", -1);
	    	for (String value : values) {
	    		data.add(value);
	    	}
    	}
    	
    	return data;
    }
    
    /**
     * Get the value of a database column item in a sqlite database
     * @param db
     * Database to search through
     * @param columnName
     * Column name to search through for values
     * @param tableName
     * Database table to search for columnName
     * @return
     * Values of columnName in tableName, empty if unable to run sql command
     */
    public static List<String> getDBColumnValues(String db, String columnName, String tableName) {
    	
    	List<String> list = new ArrayList<String>();
    	CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " \"SELECT " + columnName + " FROM " + tableName + "\"");
    	String stdout = result.stdout;
    	
    	if (stdout != null) {
	    	// One value per line. Blank lines and CR/LF pairs collapse, so no empty entries are
	    	// added.
	    	String[] values = stdout.split("[\r\n]+");
	    	for (String value : values) {
	    		list.add(value);
	    	}
    	}
    	
    	return list;
    }
    
    /**
     * Delete a database row in a sqlite database
     * @param db
     * Database to search through
     * @param table
     * Database table to search through
     * @param column
     * Database column to compare packagename to
     * @param packagename
     * Package name to compare with the database value of column
     * @return
     * True if successful, False otherwise
     */
    public static boolean deleteRowFromTable(String db, String table, String column, String packagename) {
    	
    	CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " \"DELETE FROM " + table + " WHERE " + column + "=" + quoteSqlValue(packagename) + "\"");
    	return result.success();
    }
    
    /**
     * Quotes a value as an SQL string literal, escaping what the SQL parser or the
     * surrounding double-quoted shell argument would otherwise interpret
     */
    private static String quoteSqlValue(String value) {
    	// A null value becomes the text literal 'null', not SQL NULL.
    	if (value == null)
    		return "'null'";
    	// Backslashes are doubled first so that the backslashes added by the later replacements
    	// are not doubled again. Single quotes are doubled for the SQL literal. Double quotes, '$'
    	// and '`' are escaped because the statement sits inside a double-quoted shell argument.
    	// Example: O'Bri"en becomes 'O''Bri\"en'.
    	String escaped = value.replace("\\", "\\\\").replace("'", "''").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    	return "'" + escaped + "'";
    }
    
    /**
     * Insert or replace values into a database
     * @param db
     * Database intended to insert or replace values into
     * @param table
     * Database table intended to insert or replace values into
     * @param values
     * Values that are inserted or replaced into a database
     * @return
     * True if successful, False otherwise
     */
    public static boolean insertOrReplaceIntoDB(String db, String table, String[] values) {
    	
    	StringBuilder command = new StringBuilder();
	    command.append("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " \"INSERT OR REPLACE INTO " + table + " VALUES(");
	    int numOfValues = values.length;
	    for (int i = 0; i < numOfValues; i++) {
	    	command.append(quoteSqlValue(values[i]));
	    	if (i != numOfValues-1) command.append(",");
	    }
	    command.append(")\"");
	    
	    if (StaticVariables.DEBUG_MODE) {
	    	Log.d(TAG, "cmd: " + command.toString());
	    }
	    
	    CMDProcessor.CommandResult result = new CMDProcessor().su.runWaitFor(command.toString());
	    return result.success();
    }
    
    /**
     * Get all Market accounts on an Android device
     * @return
     * All accounts in the Market database
     */
    public static List<String> getMarketAccounts() {
    	
    	List<String> accounts = new ArrayList<String>();
    	String db = getVendingDB();
    	String[] tables = getDBTables(db);
    	
    	if (tables != null) {
    		for (String table : tables) {
    			boolean containsAcc = false;
    			List<String> columns = getDBColumns(db, table);
    			for (String col : columns) {
    				// The column is detected case-insensitively, but the SELECT below names it in
    				// lower case.
    				if (col.equalsIgnoreCase("account")) {
    					containsAcc = true;
    					break;
    				}
    			}
    			if (containsAcc) {
    				CMDProcessor.CommandResult result = su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " \"SELECT account FROM " + table + "\"");
    				String stdout = result.stdout;
    				if (result.success() && stdout != null) {
	    		    	// Accounts are split on spaces and newlines. Duplicates are dropped with a
	    		    	// linear scan, and first-seen order is kept.
	    		    	String[] foundAccounts = stdout.split("[ \n]+");
	    		    	for (String account : foundAccounts) {
	    		    		boolean containsAlready = false;
	    		    		for (String existingAcc : accounts) {
	    		    			if (account.equals(existingAcc))
	    		    				containsAlready = true;
	    		    		}
	    		    		if (!containsAlready)
	    		    			accounts.add(account);
	    		    	}
    				}
    			}
    		}
    	}
	    	
    	return accounts;
    }
    
    /**
     * Get all packages auto updated from the Market, and if it is auto updated
     * 
     * @return
     * ArrayList<HashMap<String, Object>> object
     *  HashMap<String, Object>
     *   "packageName", packageName (String) -- the package name of the application
     *   "autoUpdateEnabled", state (boolean) -- if the app is set to Auto update from Market
     *   "newDB", newDB (boolean) -- if the Vending Database is localappstate or assets
     *   "identifier", identifier (String) -- the column name that identifies packageName
     *   "table", table (String) -- the table in the Vending Database that packageName is in
     * For each app in the Market database
     */
    public static List<HashMap<String, Object>> getVendingAutoUpdates() {
    	
    	List<HashMap<String, Object>> apps = new ArrayList<HashMap<String, Object>>();
    	String db = getVendingDB();
    	String[] tables = getDBTables(db);
    	
    	// identifier is declared outside the table loop. A table without a package column reuses
    	// the previous table's value, or "package_name" if none was seen.
    	String identifier = "package_name";
    	
    	if (tables != null) {
    		for (String table : tables) {
    			if (table.equals("android_metadata"))
    				continue;
    			
    			List<String> columns = getDBColumns(db, table);
    			boolean isRightTable = false;
    			int numOfColumns = columns.size();

    			for (int i = 0; i < numOfColumns; i++) {
    				String col = columns.get(i);
    				if (col.equalsIgnoreCase("auto_update")) {
    					isRightTable = true;
    				}
    				else if (col.equalsIgnoreCase("package") || col.equalsIgnoreCase("package_name")) {
    					// If a table has both "package" and "package_name", the one listed later
    					// wins.
    					identifier = col;
    				}
    			}
    			if (isRightTable) {
    				List<String> packages = getDBColumnValues(db, identifier, table);
    				List<String> update_values = getDBColumnValues(db, "auto_update", table);

    				int numOfPackages = packages.size();

    				// Packages and auto_update values are paired by position from two separate
    				// SELECTs. If their counts differ, the table yields no entries.
    				if (numOfPackages == update_values.size()) {

    					for (int i = 0; i < numOfPackages; i++) {
    						String pack = packages.get(i);
    						String update_value = update_values.get(i);
    						boolean state = false;
    						boolean newDB = false;

    						// "ENABLED", "0" and "1" count as auto update on. Any other value,
    						// including "2" and "DISABLED", counts as off.
    						if (update_value.equalsIgnoreCase("ENABLED") || update_value.equalsIgnoreCase("0") || update_value.equalsIgnoreCase("1")) {
    							state = true;
    						}

    							// A value that parses as an integer marks the numeric (newer)
    							// database format.
    							try {
    								Integer.parseInt(update_value);
    								newDB = true;
    							} catch (NumberFormatException e) {
    								newDB = false;
    							}

    							HashMap<String, Object> hm = new HashMap<String, Object>();
    							hm.put("packageName", pack);
    							hm.put("autoUpdateEnabled", state);
    							hm.put("newDB", newDB);
    							hm.put("identifier", identifier);
    							hm.put("table", table);
    							apps.add(hm);
    					}
    				}
    				// Only the first table with an auto_update column is read, even when it
    				// yielded no entries.
    				break;
    			}
    		}
    	}
    	return apps;
    }
    
    /**
     * Set the auto update feature on/off for a package
     * 
     * @param db
     * Vending Database
     * @param table
     * Vending Database table
     * @param state
     * Enable or disable auto updates for a package
     * @param newDB
     * Indicates whether the Vending Database is localappstate or assets
     * @param identifier
     * The column name that identifies a package
     * @param packName
     * Package name to enable or disable auto updates for
     * @return
     * True if successful, False otherwise
     */
    public static boolean setAutoUpdate(String db, String table, boolean state, boolean newDB, String identifier, String packName) {
    	
    	// state and newDB pick one of four values: true/true gives "1", true/false gives
    	// "ENABLED", false/true gives "2", false/false gives "DISABLED".
    	String value = state ? newDB ? "1" : "ENABLED" : newDB ? "2" : "DISABLED";
    	CMDProcessor.CommandResult result = su.runWaitFor("/data/data/com.valdaza.app.manager/files/sqlite3 " + db + " \"UPDATE " + table + " SET auto_update=" + quoteSqlValue(value) + " WHERE " + identifier + "=" + quoteSqlValue(packName) + "\"");
    	return result.success();
    }
    
    /**
     * Attempts to execute commands to avoid a force close in the com.android.vending application
     */
    public static void avoidMarketFC() {
    	// Permissions are fixed before the process is killed, so the next start runs against the
    	// fixed files.
    	CMDHelper.fixPerms("com.android.vending");
    	CMDHelper.killApp("com.android.vending");
    }
} // End of class
