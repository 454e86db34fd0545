package com.telverix.common.spring.jdbc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

/**
 * Support for extracting values from result sets of joins, where two tables may return
 * columns of the same name. Columns are found by table and label, case-insensitively;
 * where the driver gives no table name the label alone serves.
 */
public abstract class JoinedResultSetExtractSupport
{
	/**
	 * Each load swaps in a fully built map, and volatile makes that swap visible to readers on
	 * other threads. A reader sees either the old map or the new one, never a half-filled one.
	 */
	private volatile Map<String, Integer> columnIndexMap = Maps.newHashMap();

	/**
	 * Records the 1-based index of each column of the result set under its table and its label.
	 * 
	 * @param rs the result set to read the metadata of
	 * @throws SQLException
	 */
	protected void loadColumnIndexMap(ResultSet rs) throws SQLException
	{
		ResultSetMetaData metaData = rs.getMetaData();
		Map<String, Integer> indexMap = Maps.newHashMap();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			String key = createKey(metaData.getTableName(i), metaData.getColumnLabel(i));
			// If two columns share a table and a label, the lower index is kept.
			if (!indexMap.containsKey(key))
			{
				indexMap.put(key, i);
			}
		}
		columnIndexMap = indexMap;
	}

	/**
	 * @param table name of the table the column belongs to
	 * @param column name of the column
	 * @return the 1-based index of the column in the last loaded result set
	 * @throws IllegalArgumentException if the result set has no such column
	 */
	protected int getColumnIndex(String table, String column)
	{
		Integer index = columnIndexMap.get(createKey(table, column));
		if (index == null)
		{
			// A driver that reports no table name yields the key ".label", whether it gives null
			// or "".
			index = columnIndexMap.get(createKey(null, column));
		}
		Preconditions.checkArgument(index != null, "Column %s.%s not found in result set", table, column);
		return index;
	}

	private static String createKey(String table, String column)
	{
		// Lower-casing both parts makes lookups case-insensitive. A null column throws.
		return (table == null ? "" : table.toLowerCase()) + "." + column.toLowerCase();
	}
}
