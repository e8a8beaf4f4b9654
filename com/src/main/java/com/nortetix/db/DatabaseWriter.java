/*
 * Collects column values and WHERE criteria for one table, turns them into a single INSERT,
 * REPLACE, UPDATE or DELETE statement, and runs it through JDBC. Callers chain setter calls, each
 * of which records a deferred value object in one of two insertion-ordered maps. The first execute
 * or addBatch builds the SQL from those maps and prepares the statement once. It then binds values
 * first and criteria second, in map order. execute runs either a single update or the queued
 * batch, clears both maps and keeps the prepared statement for reuse until close.
 */
package com.nortetix.db;

import com.nortetix.data.MultiMap;
import com.nortetix.database.BlobAndMetaData2;
import com.nortetix.database.JDBCUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused", "UnnecessaryContinue"})
public class DatabaseWriter implements AutoCloseable {
	private static final Logger log = Logger.getLogger(DatabaseWriter.class.getName());

	private final String table;
	// Keyed by column name, or by name plus "[n]" for repetitions. Insertion order fixes both the
	// column order in the generated SQL and the parameter indexes, so every row must set the same
	// columns in the same order. Only the first value stored under a key is ever used.
	private final MultiMap<String, StatementValue> values = new MultiMap<String, StatementValue>(new LinkedHashMap<String, Collection<StatementValue>>()); 
	// Keyed like values. All values under one key are joined with OR, distinct keys with AND, and
	// their parameters follow all those of values.
	private final MultiMap<String, StatementValue> whereClauses = new MultiMap<String, StatementValue>(new LinkedHashMap<String, Collection<StatementValue>>());
	private final String schema;
	// Holds the executeUpdate result, or after a batch the sum of its per-row counts.
	private int updateCount;
	private String quoteCharacter;
	// These formatters only render inlined literals. A calendar set on one by a setter stays on it
	// for later values that pass no calendar.
	private DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat timeFormat2 = new SimpleDateFormat("HH:mm:ss");
	private DateFormat timestampFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String operationDescription = null;
	private final boolean isFileMakerXML;
	private boolean isFileMakerJDBC; // Requires certain data to be written into the SQL statement 
	// Set by generateSql only when a new statement is prepared, so it describes the columns
	// present at the first bind. It is also used in the log messages.
	private String lastSqlString;
	private OperationType operationType;
	private String[] columnsToReturn;
	// Prepared lazily by _getStatement and reused across execute and addBatch calls until close or
	// cancelCurrentBatch discards it.
	private PreparedStatement statement;
	// Counts rows queued by addBatch. A nonzero count makes execute call executeBatch, after which
	// it is reset to zero.
	private int batchCount = 0;
	private String filter;
	private String tableAlias;
	
	public int getUpdateCount() {
		return updateCount;
	}
	public DatabaseWriter setDouble(String columnName, double value) {
		return setDouble(columnName, value, false, null);
	}

	public DatabaseWriter setDate(String columnName, Date value) {
		return setDate(columnName, value, false, null);
	}
	
	/** Filter is a string of SQL that D and U commands will include in the WHERE clause. If it starts with WHERE it is
	 * inserted before the other criteria; otherwise it ends up being "AND EXISTS (SELECT * FROM table filter)"
	 * @param filter SQL to add to where clause
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getTable() {
		return table;
	}
	
	// Closing the statement discards any queued batch rows with it. The next bind re-prepares and
	// regenerates the SQL from whatever values are set at that point.
	public void cancelCurrentBatch() throws SQLException {
		if (statement != null) {
			statement.close();
			statement = null;
		}
		values.clear();
		whereClauses.clear();
	}

	@SuppressWarnings("WeakerAccess")
	public static DatabaseWriter createInsertWriterFromMetadata(DatabaseMetaData metaData, String tableName, String... columnsToReturn) throws SQLException {
		// A product name containing "filemaker" sets isFileMakerXML, which inlines literals
		// instead of placeholders. If the driver name also contains "jdbc", isFileMakerJDBC is set
		// as well.
		boolean filemaker = metaData.getDatabaseProductName().toLowerCase().contains("filemaker");
		return new DatabaseWriter(metaData.getIdentifierQuoteString(), OperationType.Insert, null, tableName, filemaker, filemaker && metaData.getDriverName().toLowerCase().contains("jdbc"), columnsToReturn);
	}
	/** Generates a MySQL REPLACE statement, which will replace the row, whether or not it exists.
	 * @param metaData metadata to determine quote string
	 * @param tableName name of the table
	 * @param columnsToReturn any auto-increment columns
	 * @throws SQLException database access error
	 */
	public static DatabaseWriter createReplaceWriterFromMetadata(DatabaseMetaData metaData, String tableName, String... columnsToReturn) throws SQLException {
		boolean filemaker = metaData.getDatabaseProductName().toLowerCase().contains("filemaker");
		return new DatabaseWriter(metaData.getIdentifierQuoteString(), OperationType.Replace, null, tableName, filemaker, filemaker && metaData.getDriverName().toLowerCase().contains("jdbc"), columnsToReturn);
	}

	@SuppressWarnings("WeakerAccess")
	public static DatabaseWriter createUpdateWriterFromMetadata(DatabaseMetaData metaData, String tableName) throws SQLException {
		boolean filemaker = metaData.getDatabaseProductName().toLowerCase().contains("filemaker");
		// No columnsToReturn is passed, so _getStatement prepares this UPDATE with
		// NO_GENERATED_KEYS.
		boolean isJdbc = metaData.getDriverName().toLowerCase().contains("jdbc");
		return new DatabaseWriter(metaData.getIdentifierQuoteString(), OperationType.Update, null, tableName, filemaker, filemaker && isJdbc, null);
	}

	@SuppressWarnings("WeakerAccess")
	public DatabaseWriter(@NotNull String quoteCharacter, @NotNull OperationType operationType, @Nullable String schema, String tableName, boolean isFileMakerXML, boolean isFileMakerJDBC, @Nullable String[] columnsToReturn) {
		// No SQL is built here; generation waits for the first execute or addBatch, once values
		// are known.
		this.operationType = operationType;
		this.quoteCharacter = quoteCharacter;
		this.schema = schema;
		table = tableName;
		this.isFileMakerXML = isFileMakerXML;
		this.isFileMakerJDBC = isFileMakerJDBC;
		this.columnsToReturn = columnsToReturn;
	}
	
	@SuppressWarnings("WeakerAccess")
	public enum OperationType {
		Update, Insert, Replace, Delete;
		
		public boolean canInsert() {
			// Insert and Replace share the INSERT-style SQL generation, and every setter rejects
			// WHERE criteria for them.
			return this == Insert || this == Replace;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public DatabaseWriter(@NotNull String quoteCharacter, @NotNull OperationType operationType, @Nullable String schema, String tableName, boolean isFileMakerXML, @Nullable String[] columnsToReturn) {
		this(quoteCharacter, operationType, schema, tableName, isFileMakerXML, false, columnsToReturn);
	}
	
	public DatabaseWriter(String quoteCharacter, OperationType operationType, String schema, String table, @Nullable String[] columnsToReturn) {
		this(quoteCharacter, operationType, schema, table, false, columnsToReturn);
	}

	@SuppressWarnings("SameParameterValue")
	protected String quoteIdentifier(@NotNull String quoteString, @Nullable String schema, @Nullable String tableName, @Nullable String fieldName) {
		// All identifiers in generated SQL pass through here, so a subclass can change quoting in
		// one place.
		return JDBCUtils.quoteIdentifier(quoteString, schema, tableName, fieldName);
	}
	
	public void setFileMakerJDBC(boolean isFileMakerJDBC) {
		this.isFileMakerJDBC = isFileMakerJDBC; 
	}
	
	public DatabaseWriter setObject(String columnName, Object value, boolean isWhereCriteria, int sqlDataType) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		boolean hasRepetitions = false;
		Object [] valuesToWrite;
		// An array or List is spread into one value per element, each with its own repetition
		// number. A single value gets no repetition.
		if (value instanceof Object[]) {
			valuesToWrite = (Object[])value;
			hasRepetitions = true;
		} else if (value instanceof List) {
			valuesToWrite = ((List) value).toArray();
			hasRepetitions = true;
		} else {
			valuesToWrite = new Object[] {value};
		}
		Integer repetition = null;
		for (Object eachValue : valuesToWrite) {
			// For a List ["a", "b"], repetition becomes 1 then 2, giving keys "col[1]" and
			// "col[2]". A scalar keeps repetition null and the key "col".
			if (hasRepetitions) {
				if (repetition == null) {
					repetition = 0;
				}
				repetition++;
			}
			if (sqlDataType == Types.CHAR || sqlDataType == Types.VARCHAR || sqlDataType == Types.LONGVARCHAR) {
				// Character types accept any object through String.valueOf; a null element stays
				// null.
				setString(columnName, eachValue == null ? null : String.valueOf(eachValue), isWhereCriteria, repetition);
			} else if (sqlDataType == Types.TIMESTAMP) {
				Object valueToWrite = eachValue;
				// A java.sql.Date is widened to a Timestamp with the same millisecond value. Null
				// passes through unchanged; any other type is rejected below.
				if (valueToWrite instanceof Date) {
					valueToWrite = new Timestamp(((Date) valueToWrite).getTime());
				}
				if (valueToWrite != null && !(valueToWrite instanceof Timestamp)) {
					throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Timestamp for column '" + columnName + "'");
				}
				setTimestamp(columnName, (Timestamp)valueToWrite, isWhereCriteria, repetition);
			} else if (sqlDataType == Types.DATE) {
				Date valueToWrite;
				if (eachValue instanceof Date) {
					valueToWrite = (Date)eachValue;
				} else if (eachValue instanceof Timestamp) {
					// Timestamp is not a java.sql.Date, so it gets its own branch, which truncates
					// nothing and keeps its milliseconds.
					valueToWrite = new Date(((Timestamp)eachValue).getTime());
				} else if (eachValue == null) {
					valueToWrite = null;
				} else {
					throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Date for column '" + columnName + "'");
				}
				setDate(columnName, valueToWrite, isWhereCriteria, repetition);
			} else if (sqlDataType == Types.TIME) {
				if (eachValue != null && ! (eachValue instanceof Time)) {
					throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Time for column '" + columnName + "'");
				}
				setTime(columnName, (Time)eachValue, isWhereCriteria, repetition);
			} else {
				// Other type codes defer to StatementValueSetObject, which picks the JDBC setter
				// at bind time.
				String mapKey = columnNameWithRep(columnName, repetition);
				whichMap(isWhereCriteria).addValue(mapKey, new StatementValueSetObject(columnName, eachValue, sqlDataType, repetition));
			}
		}
		return this;
	}
	
	private MultiMap<String, StatementValue> whichMap(boolean isWhereCriteria) {
		return isWhereCriteria ? whereClauses : values;
	}

	public String getLastSqlString() {
		return lastSqlString;
	}

	public DatabaseWriter setString(String columnName, String value) {
		return setString(columnName, value, false, null);
	}
	
	@SuppressWarnings("WeakerAccess")
	public void setString(String key, String value, boolean isWhereClause) {
		setString(key, value, isWhereClause, null);
	}

	@SuppressWarnings("WeakerAccess")
	public DatabaseWriter setString(String columnName, final String value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		// The value is captured by the anonymous StatementValue and only bound when _applyValues
		// runs.
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				if (value == null) {
					// A null string is bound as SQL NULL of type VARCHAR.
					ps.setNull(i, Types.VARCHAR);
				} else { 
					ps.setString(i, value);
				}
			}

			@Override
			String getValueAsString() {
				if (value == null) {
					// In literal form a null becomes the empty string '' rather than NULL.
					// Embedded quotes are doubled, so O'Brien renders as 'O''Brien'.
					return "''";
				} else {
					return "'" + value.replaceAll("'", "''") + "'";
				}
			}
		});
		return this;
	}
	public DatabaseWriter setDate(String columnName, Date value, boolean isWhereCriteria, @Nullable Integer repetition) {
		final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));	// Dates are written in UTC
		// A fresh UTC calendar is created on each call and travels into the five-argument
		// overload.
		return setDate(columnName, value, c, isWhereCriteria, repetition);
	}
	@SuppressWarnings("WeakerAccess")
	public DatabaseWriter setDate(String columnName, final Date value, @Nullable final Calendar cal, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				// Null binds SQL NULL, a null calendar lets the driver use its default zone, and
				// otherwise the calendar decides the zone.
				if  (value == null) {
					ps.setNull(i, Types.DATE);
				} else if (cal == null) {
					ps.setDate(i, value);
				} else {
					if (isFileMakerJDBC) {
						// Convert explicitly from the calendar's timezone into the default timezone
						// and write the shifted date without a calendar.
						long time = value.getTime();
						
						TimeZone tz = cal.getTimeZone();
						int desiredOffset = tz.getOffset(time);
						
						int localOffset = TimeZone.getDefault().getOffset(time);
						
						// For a value of 0 ms with a UTC calendar (offset 0) and a default zone at
						// +1 hour (3,600,000 ms), time becomes 0 + 0 - 3,600,000 = -3,600,000. The
						// default-zone wall clock then reads the same midnight that the UTC
						// calendar showed.
						time += desiredOffset;
						time -= localOffset;
						Date adjustedValue = new Date(time);
						ps.setDate(i, adjustedValue);
					} else {
						ps.setDate(i, value, cal);
					}
				}
			}
			
			@Override
			String getValueAsString() {
				if (value == null) {
					return "''";
				} else {
					if (cal != null) {
						// Setting the calendar here changes the shared formatter for every later
						// date literal too.
						dateFormat2.setCalendar(cal);
					}
					return "DATE '" + dateFormat2.format(value) + "'";
				}
			}
		});
		return this;
	}
	public DatabaseWriter setTime(String columnName, Time value, boolean isWhereCriteria, @Nullable Integer repetition) {
		// With no calendar, the TIME value is bound in the driver's default zone.
		return setTime(columnName, value, null, isWhereCriteria, repetition);
	}
	@SuppressWarnings("WeakerAccess")
	public DatabaseWriter setTime(String columnName, final Time value, @Nullable final Calendar cal, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				if  (value == null) {
					ps.setNull(i, Types.TIME);
				} else if (cal == null) {
					ps.setTime(i, value);
				} else {
					ps.setTime(i, value, cal);
				}
			}
			
			@Override
			String getValueAsString() {
				if (value == null) {
					return "''";
				} else {
					if (cal != null) {
						timeFormat2.setCalendar(cal);
					}
					return "TIME '" + timeFormat2.format(value) + "'";
				}
			}
		});
		return this;
	}
	public DatabaseWriter setTimestamp(String columnName, final Timestamp value, boolean isWhereCriteria, @Nullable Integer repetition) {
		// With no calendar, the TIMESTAMP value is bound in the driver's default zone.
		return setTimestamp(columnName, value, null, isWhereCriteria, repetition);
	}
	public DatabaseWriter setTimestamp(String columnName, final Timestamp value, @Nullable final Calendar cal, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				if  (value == null) {
					ps.setNull(i, Types.TIMESTAMP);
				} else if (cal == null) {
					ps.setTimestamp(i, value);
				} else {
					ps.setTimestamp(i, value, cal);
				}
			}
			
			@Override
			String getValueAsString() {
				if (value == null) {
					return "''";
				} else {
					if (cal != null) {
						timestampFormat2.setCalendar(cal);
					}
					return "TIMESTAMP '" + timestampFormat2.format(value) + "'";
				}
			}
		});
		return this;
	}
	public DatabaseWriter setDouble(String columnName, final double value, boolean isWhereCriteria, @Nullable Integer repetition) {
		// The value is a primitive and cannot be null; use setNull to write NULL.
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setDouble(i, value);
			}

			@Override
			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}
	public DatabaseWriter setFloat(String columnName, final float value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setFloat(i, value);
			}

			@Override
			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}
	@SuppressWarnings("SameParameterValue")
	public DatabaseWriter setBoolean(String columnName, boolean value) {
		// Booleans are stored as the integers 1 and 0 through setInt, not as a boolean parameter.
		return setInt(columnName, value ? 1 : 0);
	}
	
	public DatabaseWriter setInt(String columnName, int value) {
		return setInt(columnName, value, false, null);
	}
	@SuppressWarnings("WeakerAccess")
	public DatabaseWriter setInt(String columnName, int value, @Nullable Integer repetition) {
		return setInt(columnName, value, false, repetition);
	}

	public DatabaseWriter setInt(String columnName, final int value, boolean isWhereCriteria, @Nullable Integer repetition) {
		// Same deferred pattern as the other setters, binding with setInt; a primitive cannot
		// carry NULL.
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setInt(i, value);
			}

			@Override
			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}
	
	public DatabaseWriter setLong(String columnName, final long value, boolean isWhereCriteria, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
			@Override
			void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
				ps.setLong(i, value);
			}

			@Override
			String getValueAsString() {
				return String.valueOf(value);
			}
		});
		return this;
	}

	@SuppressWarnings("unused")
	public void setNull(String columnName, boolean isWhereCriteria, int sqlDataType, @Nullable Integer repetition) {
		if (operationType.canInsert() && isWhereCriteria) {
			throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
		}
		String mapKey = columnNameWithRep(columnName, repetition);
		// Binds NULL of the given type at execute time, except for LONGVARBINARY when
		// isFileMakerJDBC is set, where an empty string is written instead.
		whichMap(isWhereCriteria).addValue(mapKey, new StatementValueSetObject(columnName, null, sqlDataType, repetition));
	}

	private String columnNameWithRep(String columnName, Integer repetition) {
		// Example: "photo" with repetition 3 gives "photo[3]", and with null gives "photo". This
		// key is what separates repeated values in the maps.
		String mapKey = columnName;
		if (repetition != null) {
			mapKey += "[" + repetition + "]";
		}
		return mapKey;
	}
	
	// Add the currently set values as a batch of statements to be executed
	public void addBatch(Connection conn) throws SQLException {
		// Binds the current values and queues them as one row, then clears the maps so the next
		// row can be set. Because the SQL is fixed at the first bind, later rows must set the same
		// columns.
		_applyValues(conn, true);
		this.values.clear();
		this.whereClauses.clear();
	}
	
	public void setOperationDescription(String operationDescription) {
		this.operationDescription = operationDescription;
	}
	
	// Setting the system property com.nortetix.db.DatabaseWriter.LogSql to true raises SQL logging
	// from FINE to INFO.
	private static final Level SQL_LOG_LEVEL = Boolean.getBoolean("com.nortetix.db.DatabaseWriter.LogSql") ? Level.INFO : Level.FINE;
	
	public Statement execute(Connection connection) throws SQLException {
		return execute(connection, null);
	}
	
	public Statement execute(Connection connection, @Nullable DebugTimer dt) throws SQLException {
		try {
			long startTime = System.currentTimeMillis();
			// With nothing queued, the values are bound once and run as a single update.
			if (batchCount == 0) {
				_applyValues(connection, false);
                if (dt != null) {
					dt.markTime("Calling statement.executeUpdate");
                }
				updateCount = statement.executeUpdate();
			} else {
				// Any still-pending values become one more batch row before the whole batch runs.
				// Example: two addBatch calls, then execute with no new values, binds nothing
				// extra, runs two rows, and counts [1, 1] sum to updateCount 2.
				_applyValues(connection, true);
				if (dt != null) {
					dt.markTime("Calling statement.executeUpdate");
				}
				int [] updateCounts = statement.executeBatch();
				// The batch is done, so the next execute starts afresh with a single update.
				batchCount = 0;
				updateCount = 0;
				for (int i : updateCounts) {
					updateCount += i;
				}
			}
			if (dt != null) {
				dt.markTime("statement.executeUpdate finished");
			}
			// The maps are still filled here because the finally block runs after this, so the log
			// shows the parameters that were just sent.
			if (log.isLoggable(SQL_LOG_LEVEL)) {
				long duration = System.currentTimeMillis() - startTime;
				MultiMap<String, StatementValue> allParams = new MultiMap<>(new LinkedHashMap<String, Collection<StatementValue>>());
				allParams.putAll(this.values);
				allParams.putAll(this.whereClauses);
				String tempDescription = operationDescription;
				if (tempDescription == null) {
					tempDescription = "Executed SQL";
				}
				log.log(SQL_LOG_LEVEL, tempDescription + " for table " + table + " in " + duration + " milliseconds: " + lastSqlString
						+ " with params " + allParams.values() + " on connection " + connection);
			}
		} catch (RuntimeException | SQLException e) {
			logSqlFailure(e);
			throw e;
		} finally {
			// Values are cleared even on failure, so a writer can be refilled. The prepared
			// statement is kept.
			values.clear();
			whereClauses.clear();
		}
		// Always returns null; the prepared statement, for example to read generated keys, is
		// reached through getStatement.
		return null;
	}
	
	private void logSqlFailure(Exception e) {
		// Carriage returns in the parameter text are replaced with spaces before logging.
		MultiMap<String, StatementValue> allParams = new MultiMap<>(new LinkedHashMap<String, Collection<StatementValue>>());
		allParams.putAll(this.values);
		allParams.putAll(this.whereClauses);
		log.log(Level.INFO, "SQL execution failed. SQL command: " + lastSqlString + "\nParams: " + allParams.values().toString().replace("\r", " ") + "\nError message: " + e.toString());
	}
	
	public int getBatchCount() {
		return batchCount;
	}
	
	private void _applyValues(Connection conn, boolean addBatch) throws SQLException {
		// Ensures a prepared statement exists, generating the SQL from the current maps if none
		// does.
		_getStatement(conn);
		// With both maps empty nothing is bound or queued, which lets execute run only the rows
		// that addBatch already queued.
		if (!values.isEmpty() || !whereClauses.isEmpty()) {
			// JDBC parameter indexes start at 1. Values take the first indexes and criteria
			// follow, matching the order in which generateUpdateSql writes the placeholders.
			int i = 1;
			for (Collection<StatementValue> eachValue : values.values()) {
				// Only the first value per key is bound, matching the single placeholder the
				// generators write for that key.
				StatementValue statementValue = eachValue.iterator().next();
				try {
					statementValue.setValueInStatement(statement, i++);
				} catch (SQLException e) {
					logSqlFailure(e);
					throw e;
				}
			}
			try {
				for (Collection<StatementValue> eachWhere : whereClauses.values()) {
					// Every value under a where key is bound, since appendWhereClauses writes one
					// placeholder per OR term.
					for (StatementValue statementValue : eachWhere) {
						statementValue.setValueInStatement(statement, i++);
					}
				}
				if (addBatch) {
					statement.addBatch();
					batchCount += 1;
				}
			} catch (SQLException e) {
				logSqlFailure(e);
				throw e;
			}
		}
	}
	public PreparedStatement getStatement() {
		return statement;
	}
	
	private void _getStatement(Connection connection) throws SQLException {
		// SQL is generated only for a new statement; later binds reuse it whatever columns they
		// set.
		if (statement == null) {
			generateSql();
			// Insert, Replace and Update are prepared with a generated-keys option. Delete takes
			// the plain form.
			if (operationType.canInsert() || operationType == OperationType.Update) {
				if (columnsToReturn == null) {
					statement = connection.prepareStatement(lastSqlString, Statement.NO_GENERATED_KEYS);
				} else {
					// FileMaker connections receive Statement.RETURN_GENERATED_KEYS instead of the
					// column-name array.
					if (connection.getClass().getName().startsWith("com.filemaker")) {
						statement = connection.prepareStatement(lastSqlString, Statement.RETURN_GENERATED_KEYS);
					} else {
						statement = connection.prepareStatement(lastSqlString, columnsToReturn);
					}
				}
			} else {
				statement = connection.prepareStatement(lastSqlString);
			}
		}
	}
	
	private String generateSql() {
		// TODO: INSERT . . . SELECT when you're doing an insert that you want to fail if a row already exists
		// And what about INSERT some_column=val, ...;
		// And what about INSERT ... ON DUPLICATE KEY UPDATE who_modified=value, ... 
		// 		NOTE: if you see ON DUPLICATE KEY UPDATE col=VALUES(col)
		//			that means use the value that we wanted inserted
		// Also for INSERT, REPLACE, UPDATE, and DELETE
		//		LIMIT rows
		switch(operationType) {
			// The enum name itself becomes the SQL keyword, so Insert and Replace share one
			// generator.
			case Insert:
			case Replace:
				generateInsertSql();
				break;
			case Update:
				generateUpdateSql();
				break;
			case Delete:
				generateDeleteSql();
				break;
			default:
				// Do nothing
				break;
		}
		return lastSqlString;
	}
	private void generateInsertSql() {
		// Criteria are already rejected by each setter; this also catches them if the operation
		// type changed.
		if (whereClauses.isEmpty() == false) {
			throw new IllegalArgumentException("WHERE clauses not supported for " + operationType + " operations");
		}
		StringBuilder sql = new StringBuilder(100);
		// Produces "Insert INTO <table>" or "Replace INTO <table>". The identifier quoting comes
		// from quoteIdentifier.
		sql.append(operationType).append(" INTO ").append(quoteIdentifier(quoteCharacter, schema, table, null));
		if (values.size() > 0) {
			sql.append(" (");
			String delim = "";
			for (Collection<StatementValue> eachValue : values.values()) {
				StatementValue statementValue = eachValue.iterator().next();
				sql.append(delim).append(quoteIdentifier(quoteCharacter, schema, null, statementValue.columnName));
				if (statementValue.repetition != null) {
					// The repetition number is written after the quoted column, as in <col>[2].
					sql.append('[').append(statementValue.repetition).append(']');
				}
				delim = ", ";
			}
			sql.append(") VALUES (");
			delim = "";
			for (Collection<StatementValue> eachValue : values.values()) {
				sql.append(delim);
				delim = ", ";
				StatementValue statementValue = eachValue.iterator().next();
				// Writes ? normally, or the literal value when isFileMakerXML is set. A subclass
				// may widen the placeholder.
				sql.append(statementValue.insertPlaceholderOrValue());
			}
			sql.append(")");
		} else {
			// With no values the statement is just "Insert INTO <table>" plus whatever a subclass
			// returns here.
			sql.append(getNoFieldsInsertSql());
		}
		lastSqlString = sql.toString();
	}
	/**
	 * SQL appended to an INSERT when no column values have been set.
	 * @return SQL to append, empty by default
	 */
	protected String getNoFieldsInsertSql() {
		return "";
	}

	private void generateUpdateSql() {
		// Both checks run before any SQL is built, so an UPDATE without criteria or without values
		// fails with IllegalStateException.
		if (whereClauses.isEmpty()) {
			throw new IllegalStateException("You must call where before doing an update or delete");
		}
		if (values.isEmpty()) {
			throw new IllegalStateException("UPDATE was called with no values for table " + table);
		}
		StringBuilder sql = new StringBuilder(100);
		sql.append("UPDATE ").append(quoteIdentifier(quoteCharacter, schema, table, null)).append(" SET ");
		String delim = "";
		for (Collection<StatementValue> eachValue : values.values()) {
			StatementValue statementValue = eachValue.iterator().next();
			// The column in SET is quoted without schema or table, unlike the table name.
			sql.append(delim).append(quoteIdentifier(quoteCharacter, null, null, statementValue.columnName));
			if (statementValue.repetition != null) {
				sql.append('[').append(statementValue.repetition).append(']');
			}
			// TODO: Not a great solution.  Might have to resort to storing the SQL 
			// string contents and re-setting them later?
			sql.append('=').append(statementValue.insertPlaceholderOrValue());
			delim = ", ";
		}
		
		appendWhereClauses(sql);
		lastSqlString = sql.toString();
	}
	private void appendWhereClauses(StringBuilder sql) {
		// Example without a filter: " WHERE <id>=? AND <active>=?". With filter "WHERE x=1" it
		// becomes " WHERE x=1 AND <id>=? AND <active>=?". Any other non-blank filter leaves the
		// criteria as they are and appends an EXISTS subquery after them.
		boolean useExists = false;
		String whereQualifier = " WHERE ";
		if ((operationType == OperationType.Update || operationType == OperationType.Delete)
				&& filter != null && filter.trim().length() > 0)
		{
			// TODO: We need to detect the whole b.foo thing, surely
			if (filter.trim().toLowerCase().startsWith("where")) {
				whereQualifier = " AND ";
				sql.append(' ').append(filter.trim());
			} else {
				useExists = true;
			}
		}
		sql.append(whereQualifier);
		String delim = "";
		for (Collection<StatementValue> eachWhere : whereClauses.values()) {
			sql.append(delim);
			delim = "";
			// A key holding more than one value renders as "(<c>=? OR <c>=?)". A key with one
			// value gets no parentheses.
			if (eachWhere.size() > 1) {
				sql.append('(');
			}
			for (StatementValue statementValue : eachWhere) {
				sql.append(delim).append(quoteIdentifier(quoteCharacter, null, null, statementValue.columnName));
				if (isFileMakerXML) {
					// In isFileMakerXML mode the value is written inline as a literal rather than
					// as a placeholder.
					sql.append("=" + statementValue.getValueAsString()); // isFileMakerXML
				} else {
					sql.append("=?");
				}
				delim = " OR ";
			}
			if (eachWhere.size() > 1) {
				sql.append(')');
			}
			delim = " AND ";
		}
		if (useExists) {
			// At least one criterion always exists here, so delim is " AND " and the subquery
			// joins the criteria.
			sql.append(delim);
			sql.append("EXISTS (SELECT * FROM " + quoteIdentifier(quoteCharacter, null, table, null) + " " + filter + ")");
		}
	}
	public DatabaseWriter where(String column, Object value, int sqlDataType) {
		// Runs through setObject with isWhereCriteria true. A List therefore becomes separate
		// repetition keys joined with AND, not OR.
		setObject(column, value, true, sqlDataType);
		return this;
	}
	private void generateDeleteSql() {
		// DELETE needs criteria and rejects column values. It is built as "DELETE FROM <table>"
		// followed by the criteria.
		if (whereClauses.isEmpty()) {
			throw new IllegalStateException("You must call where before doing an update or delete");
		}
		if (values.isEmpty() == false) {
			throw new IllegalArgumentException("VALUE clauses not supported for " + operationType + " operations");
		}
		StringBuilder sql = new StringBuilder("DELETE FROM " + quoteIdentifier(quoteCharacter, schema, table, null));
		appendWhereClauses(sql);
		lastSqlString = sql.toString();
	}
	
	// One deferred value: it binds itself at a given parameter index, or renders as a SQL literal.
	// toString provides the column=literal text used in the log messages.
	private abstract class StatementValue {
		private final String columnName;
		@Nullable private final Integer repetition;
		public StatementValue(String columnName, @Nullable Integer repetition) {
			this.columnName = columnName;
			this.repetition = repetition;
		}
		abstract void setValueInStatement(PreparedStatement ps, int i) throws SQLException;
		abstract String getValueAsString();
		@Override
		public String toString() {
			return columnName + "=" + getValueAsString();
		}
		public String insertPlaceholderOrValue() {
			// Decides per value whether the SQL gets ? or the inlined literal, keyed on the
			// writer's isFileMakerXML flag.
			if (isFileMakerXML) {
				return getValueAsString();
			} else {
				return "?";
			}
		}
	}
	// Handles values whose JDBC setter is chosen by runtime type and by the SQL type code supplied
	// by setObject or setNull.
	private final class StatementValueSetObject extends StatementValue {
		private final Object value;
		private final int sqlDataType;
		public StatementValueSetObject(String column, Object value, int sqlDataType, @Nullable Integer repetition) {
			super(column, repetition);
			this.value = value;
			this.sqlDataType = sqlDataType;
		}

		@Override
		void setValueInStatement(PreparedStatement ps, int columnIndex) throws SQLException {
			Object convertedValue = value;
			if (convertedValue == null) {
				if (isFileMakerJDBC && sqlDataType == Types.LONGVARBINARY) {
					ps.setString(columnIndex, "");
				} else {
					ps.setNull(columnIndex, sqlDataType);
				}
			} else if (convertedValue instanceof Blob && ((Blob) convertedValue).length() == 0) {
				// A zero-length blob fails because of a JDK bug, so null is written instead
				log.finest("Ignored a zero-length blob, because a bug in the JDK will cause that to fail");
				ps.setObject(columnIndex, null, sqlDataType);
			} else {
				try {
					// For a connection whose class name contains "oracle", the data is copied into
					// a Blob created by that same connection before binding.
					if (convertedValue instanceof Blob && ps.getConnection().getClass().getName().contains("oracle")) {
						// Oracle: copy the data into a new Blob created by the connection
						Blob blob = ps.getConnection().createBlob();
						try (OutputStream outputStream = blob.setBinaryStream(1)) {
							try (InputStream inputStream = ((Blob) convertedValue).getBinaryStream()) {
								IOUtils.writeInputToOutput(inputStream, outputStream, 8192);
							}
						}
						ps.setBlob(columnIndex, blob);
					} else if (convertedValue instanceof Blob && sqlDataType == Types.VARBINARY) {
						// VARBINARY passes the long length. Other blobs cast the length to int,
						// and Clobs pass their long length.
						ps.setBinaryStream(columnIndex, ((Blob) convertedValue).getBinaryStream(), ((Blob) convertedValue).length());
					} else if (convertedValue instanceof Blob) {
						ps.setBinaryStream(columnIndex, ((Blob) convertedValue).getBinaryStream(), (int) ((Blob) convertedValue).length());
					} else if (convertedValue instanceof Clob) {
						ps.setCharacterStream(columnIndex, ((Clob) convertedValue).getCharacterStream(), ((Clob) convertedValue).length());
					} else if (convertedValue instanceof Reader) {
						try {
							// If the stream setter throws anything, the reader is read fully into
							// a String and bound with setString.
							ps.setCharacterStream(columnIndex, (Reader)convertedValue);
						} catch (Throwable t) {
							String valueAsString = IOUtils.readerAsString((Reader) convertedValue, null);
							ps.setString(columnIndex, valueAsString);
						}
					} else if (convertedValue instanceof Boolean) {
						ps.setBoolean(columnIndex, (Boolean)convertedValue);
					} else if (convertedValue instanceof Double && ps.getConnection().getClass().getName().endsWith("J3Connection")) {
						Double doubleValue = (Double)convertedValue;
						int i = doubleValue.intValue();
						// J3 connections: whole-number doubles are written as ints
						if (i == doubleValue) {
							ps.setInt(columnIndex, i);
						} else {
							ps.setDouble(columnIndex, doubleValue);
						}
					} else {
						ps.setObject(columnIndex, convertedValue, sqlDataType);
					}
				} catch (Exception e) {
					// Clear the parameter before reporting the failure
					ps.setNull(columnIndex, sqlDataType);
					// The message includes toString, so it names the column and its literal value,
					// and the cause is kept.
					SQLException exceptionToThrow = new SQLException("Could not set " + this + "; " + e.getMessage(), e);
					throw exceptionToThrow;
				}
			}
		}
		
		@Override
		String getValueAsString() {
			String result;
			// Numbers and Booleans render unquoted, null renders as '', and everything else is
			// quoted with quotes doubled.
			if (value == null) {
				result = "''";
			} else if (value instanceof Number || value instanceof Boolean) {
				result = String.valueOf(value);
			} else {
				result = "'" + String.valueOf(value).replace("'", "''") + "'";
			}
			return result;
		}
		
		@Override
		public String insertPlaceholderOrValue() {
			// With isFileMakerJDBC set, a BlobAndMetaData2 value gets a filename alias: single
			// quotes are doubled and double quotes gain a backslash. For example, a'b.pdf gives "?
			// AS 'a''b.pdf'".
			if (value instanceof BlobAndMetaData2 && isFileMakerJDBC) {
				BlobAndMetaData2 dataAndMetaData = (BlobAndMetaData2) value;
				String filenameForSql = dataAndMetaData.getFilename();
				filenameForSql = filenameForSql.replace("'", "''");
				filenameForSql = filenameForSql.replace("\"", "\\\"");
				return "? AS '" + filenameForSql + "'";
			} else {
				return super.insertPlaceholderOrValue();
			}
		}
	}

	@Override
	public void close() throws SQLException {
		// Only the statement is released; the maps are left alone, and a later bind prepares a new
		// statement.
		if (statement != null) {
			statement.close();
			statement = null;
		}
	}
	
	private void sampleUsage() throws Exception {
		Connection connection = null;
		// Builds an UPDATE on PERSON with four SET columns and two criteria joined by AND, i.e.
		// SET firstName=?, lastName=?, DOB=?, numberOfChildren=? followed by WHERE id=? AND
		// active=?. It binds six parameters in that order; DOB goes through the UTC-calendar date
		// path.
		DatabaseWriter dbWriter = new DatabaseWriter("`", DatabaseWriter.OperationType.Update, null, "PERSON", false, null);
		dbWriter.setString("firstName", "Jane", false, null)
			.setString("lastName", "Doe", false, null)
			.setDate("DOB", new Date(123), false, null)
			.setInt("numberOfChildren", 2, false, null)
			.where("id", 42, Types.INTEGER)
			.where("active", 1, Types.INTEGER)
			.execute(connection);
		// execute keeps the prepared statement open, so the caller closes it here through
		// getStatement.
		dbWriter.getStatement().close();
	}
}
