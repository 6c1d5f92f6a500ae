/*
 * Reads the BeginCreateSchema…EndCreateSchema blocks of a schema configuration file, up to the
 * first <STATS>, <STRING> or <CUSTOM_STATS> line, and turns each CREATE TABLE into a
 * TableDefinition with columns, primary, unique and foreign keys and indexes, stored in the shared
 * DBAParams map. It also records, per file path, the lowercased table names and those also present
 * in the data dictionary. getTableDetailsFromDatabaseSchema fills the caches that
 * getSchemaDDTables and getTextColumns read, so those return null until it has run. Indexes and
 * foreign keys are resolved against tables already stored, so a table is parsed before anything
 * that refers to it in the same file.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains methods to read from Database-Schema configuration files
 */
public class DBSchemaReader {

	/**
	 * Logger to log the information
	 */
	private static Logger logger = Logger.getLogger("dbanalyzer");

	/**
	 * Object to hold the DBAnalyzer parameters
	 */
	private DBAParams dbaParams = null;

	/**
	 * Field initializers run before this body, so dataTypeTemplate already exists here; its keys
	 * are the uppercase names setColumnDetails normalizes to, and the values are the types written
	 * into each ColumnDefinition. The camel-case list is built here so setColumnDetails never sees
	 * it null.
	 */
	protected DBSchemaReader(DBAParams dbaParams) {
		this.dbaParams = dbaParams;
		dataTypeTemplate.setProperty("VARCHAR", "CHAR");
		dataTypeTemplate.setProperty("TEXT", "CHAR");
		dataTypeTemplate.setProperty("CITEXT", "CHAR");
		dataTypeTemplate.setProperty("BYTEA", "SCHAR");
		dataTypeTemplate.setProperty("IMAGE", "CHAR");
		dataTypeTemplate.setProperty("INT", "INTEGER");
		dataTypeTemplate.setProperty("INTEGER", "INTEGER");
		dataTypeTemplate.setProperty("SERIAL", "INTEGER");
		dataTypeTemplate.setProperty("SMALLINT", "TINYINT");
		dataTypeTemplate.setProperty("BIGINT", "BIGINT");
		dataTypeTemplate.setProperty("BIGSERIAL", "BIGINT");
		dataTypeTemplate.setProperty("DOUBLE", "DOUBLE");
		dataTypeTemplate.setProperty("TIMESTAMP", "TIMESTAMP");
		tableDefinitionsInSchemaAndDD = new HashMap<>();
		addTableInCamelCaseInSchema();
	}

	/**
	 * Properties to hold the data type template of MYSQL , PGSQL Columns
	 */
	private Properties dataTypeTemplate = new Properties();

	/**
	 * Contains the data-dictionary definitions of tables available in both
	 * schema and data-dictionary
	 */
	private Map<String, TableDefinition> tableDefinitionsInSchemaAndDD = null;

	/**
	 * Contains the Tables from Database-schema configuration files
	 */
	private Map<String, List<String>> schemaTables = null;

	/**
	 * Per schema-file path, the lowercased names of the tables that file defines and that the data
	 * dictionary also defines; only getTableDetailsFromDatabaseSchema fills it.
	 */
	private Map<String, List<String>> tablesInSchemaAndDD = null;

	/**
	 * Contains the <Table,List<TextColumns>> information
	 */
	private Map<String, List<String>> tableVstextColumn = null;

	/**
	 * Contains the List of Tables whose column names keep their case from the schema
	 */
	private List<String> tableInCamelCaseInSchema = null;

	/**
	 * Gets the table details from DatabaseSchema.conf file
	 * 
	 * @throws Exception
	 */
	protected void getTableDetailsFromDatabaseSchema(String moduleName, String dbSchemaFilePath) throws Exception {
		BufferedReader reader = null;
		try {
			// A missing file is only logged: the method returns without throwing and adds no
			// entries for that path.
			if (!(new File(dbSchemaFilePath).exists())) {
				logger.log(Level.SEVERE, "DatabaseSchema.conf file does not exist  : " + dbSchemaFilePath);
				return;
			}
			reader = new BufferedReader(new FileReader(dbSchemaFilePath));
			String line = null;
			StringTokenizer token = null;
			List<String> schemaTablesList = new ArrayList<>();
			List<String> ddSchemaTablesList = new ArrayList<>();

			while ((line = reader.readLine()) != null) {
				// Trimming lets indented marker lines such as BeginCreateSchema and <STATS> match
				// exactly.
				line = line.trim();
				String schemaBlock = "";
				String tableName = "";

				// Reading create schema details
				if (line.equals("BeginCreateSchema")) {
					schemaBlock += line + " ";
					// Comment lines starting with # are dropped, and the rest of the block is
					// joined into one space-separated string; a file that ends before
					// EndCreateSchema makes readLine return null, and the trim then throws, which
					// the catch below wraps.
					while (!((line = reader.readLine().trim()).equals("EndCreateSchema"))) {
						if (!line.startsWith("#")) {
							schemaBlock += line + " ";
						}
					}

					// Getting Table Name
					if (schemaBlock.toLowerCase().contains("create table")) {
						// The 12 skips the text "create table", found in any case; the next token
						// is the table name, cut at "(" when written as Name(…). A block without
						// CREATE TABLE leaves the name empty.
						token = new StringTokenizer(schemaBlock.substring(schemaBlock.toLowerCase().indexOf("create table") + 12));
						tableName = token.nextToken();
						if (tableName.indexOf("(") != -1) {
							tableName = tableName.substring(0, tableName.indexOf("("));
						}
					}
					// A data-dictionary definition of the same table is kept so its primary key
					// name can be reused below.
					if (dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
						logger.log(Level.FINEST, "DBSchemaReader :: [" + tableName + "] exists in data-dictionary as well"); // NO i18N
						TableDefinition ddTD = dbaParams.tableDefinitionFromDD.get(tableName);
						tableDefinitionsInSchemaAndDD.put(tableName, ddTD);
						ddSchemaTablesList.add(tableName.toLowerCase());
					}

					schemaTablesList.add(tableName.toLowerCase());
					TableDefinition tableDetails = new TableDefinition();
					logger.log(Level.FINEST, "DBSchemaReader :: [" + tableName + "] from DBSchema"); // NO i18N
					tableDetails.setTableName(tableName);
					tableDetails.setTemplate(false);
					tableDetails.setCreateTable(true);
					tableDetails.setModuleName(moduleName);

					// Getting column details
					String columnStr = schemaBlock.substring(schemaBlock.indexOf("(") + 1, schemaBlock.lastIndexOf(")"));
					columnStr = columnStr.replace("\"", "");
					// Commas inside parentheses, as in DECIMAL(10,2) or UNIQUE (A,B), stay in their entry.
					String columnsList[] = columnStr.split(",(?![^(]*\\))");
					for (int i = 0; i < columnsList.length; i++) {
						// A named UNIQUE constraint becomes a unique key; any other entry starting
						// with PRIMARY KEY or CONSTRAINT ends the loop, so column entries written
						// after a table-level constraint are not read.
						if (columnsList[i].trim().toUpperCase().startsWith("CONSTRAINT")
								&& columnsList[i].toUpperCase().contains("UNIQUE")) {
							getUniqueKeysFromSchema(columnsList[i], tableDetails, tableName);
						} else if (columnsList[i].trim().toUpperCase().startsWith("PRIMARY KEY")) {
							break;
						} else if (columnsList[i].trim().toUpperCase().startsWith("CONSTRAINT")) {
							break;
						} else {
							setColumnDetails(tableDetails, columnsList[i]);
							token = new StringTokenizer(columnsList[i]);
							if (token.hasMoreTokens()) {
								String columnName = token.nextToken().trim();
								// An inline UNIQUE gets a generated name: on PgSQL "Foo_NAME_key"
								// for column NAME, otherwise "Foo_UK" plus the count of unique
								// keys already on the table, e.g. "Foo_UK0" for the first.
								if (columnsList[i].toUpperCase().indexOf("UNIQUE") != -1) {
									UniqueKeyDefinition uniqueKey = new UniqueKeyDefinition();
									List<UniqueKeyDefinition> ukList = tableDetails.getUniqueKeys();
									int ukId = (ukList == null ? 0 : ukList.size());
									String uk = "_" + columnName + "_key";
									uniqueKey.setName(tableName + (dbaParams.isPgSQLDB ? uk : "_UK" + ukId));
									uniqueKey.addColumn(columnName);
									tableDetails.addUniqueKey(uniqueKey);
								}
								// This match is case-sensitive; the name defaults to Foo_pkey on
								// PgSQL or Foo_PK otherwise, but a primary key name known from the
								// data dictionary takes precedence.
								if (columnsList[i].indexOf("PRIMARY KEY") != -1) {
									PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
									String pkName = tableName + (dbaParams.isPgSQLDB ? "_pkey" : "_PK");
									if (tableDefinitionsInSchemaAndDD.containsKey(tableName)
											&& tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey() != null) {
										pkName = tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey().getName();
									}
									primaryKey.setName(pkName);
									primaryKey.addColumnName(columnName);
									tableDetails.setPrimaryKey(primaryKey);
								}
							}
						}
					}
					// A table-level key is read only when no inline key was set; the 11 skips
					// "PRIMARY KEY", and the first parenthesized list after it gives the columns,
					// e.g. "(ID, NAME)" adds ID and NAME.
					if (schemaBlock.indexOf("PRIMARY KEY") != -1 && tableDetails.getPrimaryKey() == null) {
						String pkName = tableName + (dbaParams.isPgSQLDB ? "_pkey" : "_PK");
						if (tableDefinitionsInSchemaAndDD.containsKey(tableName)
								&& tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey() != null) {
							pkName = tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey().getName();
						}
						PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
						primaryKey.setName(pkName);
						String primaryKeyStr = schemaBlock.substring(schemaBlock.indexOf("PRIMARY KEY") + 11).trim();
						if (primaryKeyStr.indexOf("(") != -1 && primaryKeyStr.indexOf(")") != -1) {
							primaryKeyStr = primaryKeyStr.replace("\"", "");
							String columns = primaryKeyStr.substring(primaryKeyStr.indexOf("(") + 1,
									primaryKeyStr.indexOf(")")).trim();
							String columnList[] = columns.split(",");
							for (int i = 0; i < columnList.length; i++) {
								primaryKey.addColumnName(columnList[i].trim());
							}
							tableDetails.setPrimaryKey(primaryKey);
						}
					}
					// Stored before foreign keys and indexes are read, because both look tables up
					// in this map; a foreign key that refers to its own table resolves through
					// this entry.
					dbaParams.tableDefinitionFromDBSchemaConf.put(tableName, tableDetails);
					getForeignKeysFromSchema(schemaBlock, tableDetails, tableName);

					// Getting Indexes from Database Schema
					if (schemaBlock.toUpperCase().indexOf("CREATE INDEX") != -1) {
						getIndexesFromSchema(schemaBlock);
					}
				}
				// Getting Indexes from Database Schema(STARTS WITH CREATE INDEX)
				else if (line.toUpperCase().startsWith("CREATE INDEX")) {
					// A CREATE INDEX line outside a block applies only if its table was parsed
					// earlier in this file.
					getIndexesFromSchema(line);
				}
				// Schema section ends at STATS
				else if (line.equals("<STATS>")) {
					break;
				}
				// Schema section ends at STRING
				else if (line.equals("<STRING>")) {
					break;
				}
				// Schema section ends at CUSTOM_STATS
				else if (line.equals("<CUSTOM_STATS>")) {
					break;
				}
			}
			// Lists are stored under the file path only when non-empty, and entries for other
			// files parsed before are kept.
			if (!schemaTablesList.isEmpty()) {
				if (schemaTables == null) {
					schemaTables = new HashMap<>();
				}
				schemaTables.put(dbSchemaFilePath, schemaTablesList);
				logger.log(Level.INFO, "DBSchemaReader :: " + "schemaTables :: " + schemaTables); // NO i18N
			}
			if (!ddSchemaTablesList.isEmpty()) {
				if (tablesInSchemaAndDD == null) {
					tablesInSchemaAndDD = new HashMap<>();
				}
				tablesInSchemaAndDD.put(dbSchemaFilePath, ddSchemaTablesList);
				logger.log(Level.INFO, "DBSchemaReader :: " + "tablesInSchemaAndDD :: " + tablesInSchemaAndDD); // NO i18N
			}
		} catch (Exception ex) {
			// Failures from the helper methods arrive here too, wrapped once more; an IOException
			// from close in the finally block propagates as is.
			throw new Exception("Exception occured when getting Table Details from DatabaseSchmema.conf file", ex);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	protected List<String> getSchemaTables(String dbSchemaFilePath) {
		// Returns the cached list when this file was already scanned; otherwise the file is
		// re-read for table names only.
		if (schemaTables != null && schemaTables.get(dbSchemaFilePath) != null) {
			return schemaTables.get(dbSchemaFilePath);
		}
		BufferedReader reader = null;
		try {
			if (!(new File(dbSchemaFilePath).exists())) {
				logger.log(Level.SEVERE, "DatabaseSchema.conf file does not exist : " + dbSchemaFilePath);
				return null;
			}
			reader = new BufferedReader(new FileReader(dbSchemaFilePath));
			String line = null;
			StringTokenizer token = null;
			// Replaces the cached map, so entries from earlier files are dropped and only this
			// path remains.
			schemaTables = new HashMap<>();
			List<String> tables = new ArrayList<>();

			while ((line = reader.readLine()) != null) {
				line = line.trim();
				String schemaBlock = "";
				String tableName = "";

				// Reading create schema details
				if (line.equals("BeginCreateSchema")) {
					schemaBlock += line + " ";
					while (!((line = reader.readLine().trim()).equals("EndCreateSchema"))) {
						if (!line.startsWith("#")) {
							schemaBlock += line + " ";
						}
					}

					// Getting Table Name
					if (schemaBlock.toLowerCase().contains("create table")) {
						token = new StringTokenizer(schemaBlock.substring(schemaBlock.toLowerCase().indexOf("create table") + 12));
						tableName = token.nextToken();
						if (tableName.indexOf("(") != -1) {
							tableName = tableName.substring(0, tableName.indexOf("("));
						}
					}
					tables.add(tableName.toLowerCase());
					logger.log(Level.FINEST, "DBSchemaReader :: [" + tableName + "] from DBSchema"); // NO i18N
				}
				// Schema section ends at STATS
				else if (line.equals("<STATS>")) {
					break;
				}
				// Schema section ends at STRING
				else if (line.equals("<STRING>")) {
					break;
				}
				// Schema section ends at CUSTOM_STATS
				else if (line.equals("<CUSTOM_STATS>")) {
					break;
				}
			}
			// A file with no blocks stores nothing, so the lookup below returns null rather than
			// an empty list.
			if (!tables.isEmpty()) {
				schemaTables.put(dbSchemaFilePath, tables);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured when getting Table Details from DatabaseSchmema.conf file",
					ex);
			// Unlike the full reader, failures here are logged and reported as null instead of
			// thrown.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Exception occured when reader close", e);
				}
			}
		}
		return schemaTables.get(dbSchemaFilePath);
	}

	protected List<String> getSchemaDDTables(String dbSchemaFilePath) {
		// Returns null both before any full parse and for a file whose tables are all absent from
		// the data dictionary.
		if (tablesInSchemaAndDD == null) {
			return null;
		} else if (tablesInSchemaAndDD.containsKey(dbSchemaFilePath)) {
			return tablesInSchemaAndDD.get(dbSchemaFilePath);
		}
		return null;
	}

	/**
	 * To get the Text Columns under the table from tableVstextColumn map
	 */
	protected List<String> getTextColumns(String tableName) {
		if (tableVstextColumn == null) {
			return null;
		}
		// Keys are lowercased table names, so lookups ignore case; the listed column names are
		// uppercase.
		return tableVstextColumn.get(tableName.toLowerCase());
	}

	/**
	 * Method to update the TableDefinition with column details
	 * 
	 * @param tableDetails
	 * @param columnData
	 * @throws MetaDataException
	 */
	private void setColumnDetails(TableDefinition tableDetails, String columnData) throws MetaDataException {
		// Creating a Map object holds the Text columns in tables
		if (tableVstextColumn == null) {
			tableVstextColumn = new HashMap<>();
		}
		// Collapsing whitespace makes tokens split predictably; columnInfo is the uppercase copy
		// used for matching, while columnData keeps the original case for camel-case tables.
		columnData = columnData.trim().replaceAll("\\s+", " ");
		String columnInfo = columnData.toUpperCase();
		StringTokenizer token = new StringTokenizer(columnInfo);
		if (token.hasMoreTokens()) {
			String columnName = token.nextToken().trim();
			// The entry is expected to have at least a name and a type; a one-token entry throws
			// NoSuchElementException, which the caller wraps.
			String datatype = token.nextToken().trim();
			String columnLength = null;
			boolean nullable = false;

			// Setting Datatype
			if (datatype.contains("VARCHAR")) {
				datatype = "VARCHAR";
				String lengthStr = columnInfo.split("VARCHAR")[1];
				Matcher m = Pattern.compile("\\((.*?)\\)").matcher(lengthStr);
				if (m.find()) {
					columnLength = m.group(1);
				}
			} else if (datatype.contains("CHAR")) {
				datatype = "CHAR";
				String lengthStr = columnInfo.split("CHAR")[1];
				Matcher m = Pattern.compile("\\((.*?)\\)").matcher(lengthStr);
				if (m.find()) {
					columnLength = m.group(1);
				}
			} else if (datatype.contains("FLOAT")) {
				datatype = "FLOAT";
				String lengthStr = columnInfo.split("FLOAT")[1];
				Matcher m = Pattern.compile("\\((.*?)\\)").matcher(lengthStr);
				if (m.find()) {
					columnLength = m.group(1);
				}
			} else if (datatype.contains("TEXT")) {
				columnLength = String.valueOf(Integer.MAX_VALUE);
				List<String> textColumns = tableVstextColumn.get(tableDetails.getTableName().toLowerCase());
				if (textColumns == null) {
					textColumns = new ArrayList<>();
				}
				textColumns.add(columnName);
				tableVstextColumn.put(tableDetails.getTableName().toLowerCase(), textColumns);
			} else if (datatype.contains("IMAGE")) {
				columnLength = String.valueOf(Integer.MAX_VALUE);
			}

			// Setting Nullable constraint
			nullable = !columnInfo.contains("NOT NULL");

			// Creating Column Definition object and set details
			if (columnLength != null) {
				columnLength = columnLength.trim();
			}
			ColumnDefinition columnDetails = new ColumnDefinition();
			// Only tables in the camel-case list keep the column name as written; others use the
			// uppercase name.
			columnDetails
					.setColumnName(tableInCamelCaseInSchema.contains(tableDetails.getTableName().toLowerCase())
							? new StringTokenizer(columnData).nextToken().trim()
							: columnName);
			// Normalized types are mapped through the template, e.g. VARCHAR becomes CHAR and
			// SMALLINT becomes TINYINT; any other type keeps its token, such as DECIMAL(10,2).
			columnDetails.setDataType(dataTypeTemplate.containsKey(datatype)
					? dataTypeTemplate.getProperty(datatype) : datatype);
			columnDetails.setNullable(nullable);
			if (columnLength != null) {
				columnLength = columnLength.trim();
				// A non-numeric length text throws NumberFormatException here, which ends parsing
				// of the whole file.
				columnDetails.setMaxLength(Integer.parseInt(columnLength));
			}
			if (columnInfo.contains(" DEFAULT ")) {
				// Takes everything after " DEFAULT " with commas removed, in uppercase: "STATUS
				// INTEGER DEFAULT 0 NOT NULL" gives "0 NOT NULL".
				String defaultValue = columnInfo.split(" DEFAULT ")[1].replaceAll(",", "");
				columnDetails.setDefaultValue(defaultValue);
			}
			// This map records the type before template mapping, so a VARCHAR column appears as
			// VARCHAR here but as CHAR in the ColumnDefinition.
			Map<String, String> columnNamevsType = dbaParams.dbSchemaTablevsColumnType
					.getOrDefault(tableDetails.getTableName(), new HashMap<>());
			columnNamevsType.put(
					tableInCamelCaseInSchema.contains(tableDetails.getTableName().toLowerCase())
							? new StringTokenizer(columnData).nextToken().trim()
							: columnName,
					datatype);
			dbaParams.dbSchemaTablevsColumnType.put(tableDetails.getTableName(), columnNamevsType);
			tableDetails.addColumnDefinition(columnDetails);
		}
	}

	/**
	 * @param uniqueKeyStr
	 * @param tableDetails
	 * @param tableName
	 * @throws Exception
	 */
	private void getUniqueKeysFromSchema(String uniqueKeyStr, TableDefinition tableDetails, String tableName)
			throws Exception {
		try {
			UniqueKeyDefinition uniqueKey = new UniqueKeyDefinition();
			// The 10 skips "CONSTRAINT"; the next token is the key name. For "CONSTRAINT Foo_UK1
			// UNIQUE (A, B)" the name is Foo_UK1 and the columns are A and B, taken from the first
			// parentheses.
			StringTokenizer token = new StringTokenizer(
					uniqueKeyStr.substring(uniqueKeyStr.indexOf("CONSTRAINT") + 10));
			String keyName = token.nextToken();
			uniqueKey.setName(keyName.trim());

			uniqueKeyStr = uniqueKeyStr.replace("\"", "");
			String columns = uniqueKeyStr.substring(uniqueKeyStr.indexOf("(") + 1, uniqueKeyStr.indexOf(")")).trim();
			String columnList[] = columns.split(",");
			for (int i = 0; i < columnList.length; i++) {
				uniqueKey.addColumn(columnList[i].trim());
			}
			tableDetails.addUniqueKey(uniqueKey);
		} catch (Exception ex) {
			throw new Exception("Exception occured while getting unique keys from schema", ex);
		}
	}

	/**
	 * Method that gets the Foreign keys details from Database Schema
	 * 
	 * @param schemaBlock
	 * @param tableDetails
	 * @param tableName
	 * @throws Exception
	 */
	private void getForeignKeysFromSchema(String schemaBlock, TableDefinition tableDetails, String tableName)
		throws Exception {
		try {
			// Handles the last FOREIGN KEY in the text and then recurses on the text before it, so
			// a table with several foreign keys has them added last-to-first; the keywords are
			// found in any case.
			if (schemaBlock.toUpperCase().lastIndexOf("FOREIGN KEY") != -1) {
				String foreignKeyStr = schemaBlock;
				ForeignKeyDefinition foreignKey = new ForeignKeyDefinition();
				// The name comes from the last CONSTRAINT before this FOREIGN KEY, and the text is
				// then cut to start at that CONSTRAINT.
				String fkStr = foreignKeyStr.substring(0, foreignKeyStr.toUpperCase().lastIndexOf("FOREIGN KEY"));
				int constraintIndex = fkStr.toUpperCase().lastIndexOf("CONSTRAINT");
				StringTokenizer token = new StringTokenizer(fkStr.substring(constraintIndex + 10));
				String keyName = token.nextToken();
				foreignKey.setName(keyName.trim());

				foreignKeyStr = foreignKeyStr.substring(constraintIndex);

				token = new StringTokenizer(foreignKeyStr.substring(foreignKeyStr.toUpperCase().indexOf("FOREIGN KEY") + 11));
				// The first token after FOREIGN KEY is taken as "(COLS)" and its outer characters
				// are stripped, so "(DEVICE_ID)" gives DEVICE_ID.
				String slaveColumns = token.nextToken().trim();
				slaveColumns = slaveColumns.substring(1, slaveColumns.length() - 1);

				String fkRefStr = foreignKeyStr.substring(foreignKeyStr.toUpperCase().indexOf("REFERENCES") + 10);
				token = new StringTokenizer(fkRefStr);
				String strToken = token.nextToken();
				String masterTable = "";

				// The master table is written either as Master(ID), one token, or as Master
				// followed by a separate "(ID)" token.
				if (strToken.indexOf("(") != -1) {
					masterTable = strToken.substring(0, strToken.indexOf("("));
				} else {
					masterTable = strToken;
					strToken = token.nextToken();
				}
				String masterColumns = strToken.substring(strToken.indexOf("(") + 1, strToken.indexOf(")"));

				foreignKey.setMasterTableName(masterTable.trim());
				foreignKey.setSlaveTableName(tableName.trim());

				// CASCADE sets constraint 1 and NO ACTION sets 0; with neither, no constraint
				// value is set.
				if (fkRefStr.toUpperCase().contains("CASCADE")) {
					foreignKey.setConstraints(1);
				} else if (fkRefStr.toUpperCase().contains("NO ACTION")) {
					foreignKey.setConstraints(0);
				}

				// Columns are paired by position and only when both lists have the same count;
				// master columns are looked up in this file's parsed tables first, then in the
				// data dictionary.
				if (!slaveColumns.equals("") && !masterColumns.equals("")) {
					String slaveColumnList[] = slaveColumns.split(",");
					String masterColumnList[] = masterColumns.split(",");
					if (slaveColumnList.length == masterColumnList.length) {
						for (int i = 0; i < slaveColumnList.length; i++) {
							ColumnDefinition slaveColumnDef = tableDetails
									.getColumnDefinitionByName(slaveColumnList[i]);
							TableDefinition masterTableDetails;
							if (dbaParams.tableDefinitionFromDBSchemaConf.get(masterTable) != null) {
								masterTableDetails = dbaParams.tableDefinitionFromDBSchemaConf.get(masterTable);
							} else {
								logger.info("Table does not exists in tableDefinitionFromDBSchemaConf yet. Going with DD");
								masterTableDetails = dbaParams.tableDefinitionFromDD.get(masterTable);
							}
							ColumnDefinition masterColumnDef = null;
							if (masterTableDetails != null) {
								masterColumnDef = masterTableDetails.getColumnDefinitionByName(masterColumnList[i]);
							}
							// A pair whose column definition cannot be found on either side is
							// skipped, yet the foreign key itself is still added below.
							if (slaveColumnDef != null && masterColumnDef != null) {
								ForeignKeyColumnDefinition columnDef = new ForeignKeyColumnDefinition();
								columnDef.setLocalColumnDefinition(slaveColumnDef);
								columnDef.setReferencedColumnDefinition(masterColumnDef);

								foreignKey.addForeignKeyColumns(columnDef);
							}
						}
					}
				}
				tableDetails.addForeignKey(foreignKey);
				// Process the remaining foreign keys declared before this one
				getForeignKeysFromSchema(schemaBlock.substring(0, schemaBlock.toUpperCase().lastIndexOf("FOREIGN KEY")), tableDetails, tableName);
			}
		} catch (Exception ex) {
			throw new Exception("Exception occured while reading Foreign keys from schema", ex);
		}
	}

	/**
	 * Gets the Index details from the Database Schema
	 * 
	 * @param line
	 * @throws Exception
	 */
	private void getIndexesFromSchema(String line) throws Exception {
		try {
			if (line.toUpperCase().indexOf("CREATE INDEX") == -1) {
				return;
			}
			// The 12 skips "CREATE INDEX"; the tokens after it are the index name, the ON keyword
			// and the table.
			String indexStr = line.substring(line.toUpperCase().indexOf("CREATE INDEX") + 12);
			StringTokenizer token = new StringTokenizer(indexStr);
			String indexName = token.nextToken();
			// Skip the keyword between index name and table name
			token.nextToken();
			String tableToken = token.nextToken();
			String tableName = "";
			if (tableToken.indexOf("(") != -1) {
				tableName = tableToken.substring(0, tableToken.indexOf("("));
			} else {
				tableName = tableToken;
			}
			// Only tables already parsed from this file get the index; for any other table it is
			// skipped, and no later CREATE INDEX in the same string is read.
			TableDefinition tableDetails = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
			if (tableDetails != null) {
				IndexDefinition indexDef = new IndexDefinition();
				indexDef.setName(indexName);
				// Columns come from the first parentheses after the index name, e.g. "(NAME,
				// TYPE)" adds NAME and TYPE.
				if (indexStr.indexOf("(") != -1 && indexStr.indexOf(")") != -1) {
					indexStr = indexStr.replace("\"", "");
					String columns = indexStr.substring(indexStr.indexOf("(") + 1, indexStr.indexOf(")")).trim();
					String columnList[] = columns.split(",");
					for (int i = 0; i < columnList.length; i++) {
						indexDef.addColumn(columnList[i].trim());
					}
				}
				tableDetails.addIndex(indexDef);

				// Process the remaining index definitions
				getIndexesFromSchema(line.substring(line.toUpperCase().indexOf("CREATE INDEX") + 12));
			}
			else {
				logger.info("skipping index defintion for "+tableName);
			}
			
		} catch (Exception ex) {
			throw new Exception("Exception occured while reading indexes from schema", ex);
		}
	}

	/**
	 * Names are lowercase because setColumnDetails compares them with the lowercased table name.
	 */
	private void addTableInCamelCaseInSchema() {
		tableInCamelCaseInSchema = new ArrayList<>();
		tableInCamelCaseInSchema.add("eventlogdeviceinfo");
		tableInCamelCaseInSchema.add("eventlogrunnable");
		tableInCamelCaseInSchema.add("statstables");
		tableInCamelCaseInSchema.add("devicetoeventlogrulemap");
		tableInCamelCaseInSchema.add("trapdisabledmo");
		tableInCamelCaseInSchema.add("interfacestonotify");
	}
}
