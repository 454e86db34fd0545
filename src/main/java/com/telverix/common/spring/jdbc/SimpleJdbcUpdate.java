package com.telverix.common.spring.jdbc;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.metadata.TableMetaDataContext;
import org.springframework.jdbc.core.metadata.TableMetaDataProvider;
import org.springframework.jdbc.core.metadata.TableMetaDataProviderFactory;
import org.springframework.jdbc.core.metadata.TableParameterMetaData;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Class using table metadata to create an update SQL for use by
 * {@link NamedParameterJdbcTemplate}. Supports named parameter syntax format.
 * 
 */
public class SimpleJdbcUpdate {

	private final DataSource dataSource;
	
	protected String table;
	
	protected String catalog;
	
	protected String idColumn;
	
	private volatile boolean compiled = false;
	
	private String query;
	
	private final NamedParameterJdbcTemplate jdbcTemplate;

	private Map<String, Integer> paramTypes;
	
	private Set<String> columns;
	
	private Set<String> queryKeys;
	
	/**
	 * Constructor with a data source.
	 * 
	 * @param dataSource
	 */
	public SimpleJdbcUpdate(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}
	
	/**
	 * Constructor with a jdbc template.
	 * 
	 * @param jdbcTemplate
	 */
	public SimpleJdbcUpdate(JdbcTemplate jdbcTemplate) {
		this.dataSource = jdbcTemplate.getDataSource();
		this.jdbcTemplate  = new NamedParameterJdbcTemplate(jdbcTemplate);
	}
	
	/**
	 * Setter for table.
	 * 
	 * @param table
	 * @return
	 */
	public SimpleJdbcUpdate withTableName(String table) {
		this.table = table;
		return this;
	}
	
	/**
	 * Setter for catalog.
	 * 
	 * @param catalog
	 * @return
	 */
	public SimpleJdbcUpdate withCatalogName(String catalog) {
		this.catalog = catalog;
		return this;
	}
	
	/**
	 * Setter for Id column.
	 * 
	 * @param idColumn
	 * @return
	 */
	public SimpleJdbcUpdate withIdColumn(String idColumn) {
		this.idColumn = idColumn;
		return this;
	}
	
	/**
	 * Optional: restrict columns. Only the columns tagged in this array will be
	 * updated.
	 * 
	 * @param columns
	 * @return
	 */
	public SimpleJdbcUpdate usingColumns(String... columns) {
		this.columns = Sets.newHashSet(Iterators.forArray(columns));
		return this;
	}

	/**
	 * Compile the SQL, again when the keys of the values differ from the last ones.
	 * 
	 * @param args
	 * @return the query for the keys of the values
	 */
	private synchronized String compile(Map<String, ?> args) {
		// Recompiles when nothing is compiled yet or the keys differ from those of the last query.
		// Only columns present in the map are set, so each distinct key set needs its own SQL.
		if (!compiled || !args.keySet().equals(queryKeys)) {
			TableMetaDataContext context = new TableMetaDataContext();
			context.setTableName(table);
			context.setCatalogName(catalog);

			TableMetaDataProvider metaDataProvider = TableMetaDataProviderFactory
					.createMetaDataProvider(dataSource, context);
			
			query = createQuery(metaDataProvider, args);
			// Keeps a copy of the keys, so later changes to the caller's map do not affect this
			// comparison.
			queryKeys = Sets.newHashSet(args.keySet());
			paramTypes = createParamTypes(metaDataProvider);
			compiled = true;
			
		}
		return query;
	}
	
	/**
	 * Compile the map of parameter types.
	 * 
	 * @param metaDataProvider
	 * @return
	 */
	protected Map<String, Integer> createParamTypes(
			TableMetaDataProvider metaDataProvider) {
		ImmutableMap.Builder<String, Integer> paramTypes = ImmutableMap
				.builder();
		
		for (TableParameterMetaData parameterMetaData : metaDataProvider
				.getTableParameterMetaData()) {
			
			paramTypes.put(parameterMetaData.getParameterName(),
					parameterMetaData.getSqlType());
		}
		return paramTypes.build();
	}

	/**
	 * Create the SQL statement.
	 * 
	 * @param metaDataProvider
	 * @param args
	 * @return
	 */
	protected String createQuery(TableMetaDataProvider metaDataProvider,
			Map<String, ?> args) {
		// The table name is written as given. The catalog is used only for the metadata lookup and
		// never appears in the statement.
		StringBuilder sb = new StringBuilder("update ").append(table).append(" set");
		
		for (TableParameterMetaData tableParameterMetaData : metaDataProvider
				.getTableParameterMetaData()) {
			
			String parameterName = tableParameterMetaData.getParameterName();
			// The id column is never in the set list and is matched ignoring case. idColumn must
			// be set before the first execute. A column is set only if the map has a value for it
			// and, once usingColumns was called, it is listed there (case-sensitive).
			if (!idColumn.equalsIgnoreCase(parameterName) && 
					args.containsKey(parameterName) &&
					(columns == null || columns.contains(parameterName))) {
				sb.append(" ").append(parameterName).append(" = ").append(":").append(parameterName).append(",");
			}
		}
		
		// Drops the trailing comma. For example, table t, id column "id" and keys {id, name, age}
		// give "update t set name = :name, age = :age where id = :id".
		sb.deleteCharAt(sb.length() - 1);
		
		sb.append(" where ").append(idColumn).append(" = ").append(":").append(idColumn);
		
		return sb.toString();
	}

	/**
	 * Execute the update with the given values.
	 * 
	 * @param args
	 * @return
	 */
	public int execute(Map<String, ?> args) {
		String query = compile(args);
		MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
		for (Map.Entry<String, ?> arg : args.entrySet()) {
			String key = arg.getKey();
			// Keys without table metadata are bound as TYPE_UNKNOWN, because the type map has no
			// entry for them.
			sqlParameterSource.addValue(key, arg.getValue(), Objects.firstNonNull(paramTypes.get(key), SqlTypeValue.TYPE_UNKNOWN));
		}
		return jdbcTemplate.update(query, sqlParameterSource);
	}
}
