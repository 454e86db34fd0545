/*
 * Checks the Spring JDBC DAO base classes against an items table that is rebuilt before each test.
 * The tests cover inserts with generated keys, updates limited to chosen columns, an id column
 * named in another letter case, delete counts, and queryForObject giving null for no row and
 * refusing several rows. They also check the generic DAO's executeSql.
 */
package com.telverix.common.spring.jdbc;

import static com.telverix.common.TestSupport.dataSource;
import static com.telverix.common.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telverix.common.data.jdbc.impl.GenericDaoImpl;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class BaseDaoImplTest {

	/**
	 * One data source shared by every DAO and test.
	 */
	private static final DataSource DATA_SOURCE = dataSource("telverix_test");

	private static class ItemDao extends BaseDaoImpl<Object> {
		@Override
		protected DataSource getDataSource() {
			return DATA_SOURCE;
		}

		Number add(String name, int qty) {
			return insert().withTableName("items").usingGeneratedKeyColumns("id").executeAndReturnKey(ImmutableMap.<String, Object> of("name", name, "qty", qty));
		}

		int change(Map<String, ?> values, String... columns) {
			SimpleJdbcUpdate update = update().withTableName("items").withIdColumn("id");
			// With no columns named, every non-id entry of values is updated; otherwise only the
			// named columns are.
			return (columns.length == 0 ? update : update.usingColumns(columns)).execute(values);
		}

		int remove(Number id) {
			// Returns the number of rows deleted: 1 for an existing id, 0 once it is gone.
			return delete().withTableName("items").withIdColumn("id").execute(ImmutableMap.of("id", id));
		}

		String item(Number id) {
			// concat renders a row as name=qty, for example "pen=5".
			return queryForObject("SELECT concat(name, '=', qty) FROM items WHERE id = :id", ImmutableMap.of("id", id), String.class);
		}

		String itemWithQty(int qty) {
			return queryForObject("SELECT name FROM items WHERE qty = :qty", ImmutableMap.of("qty", qty), new SingleColumnRowMapper<String>());
		}
	}

	private static class GenericItemDao extends GenericDaoImpl<Object> {
		@Override
		protected DataSource getDataSource() {
			return DATA_SOURCE;
		}

		Number add(String name) {
			return insert().withTableName("items").usingGeneratedKeyColumns("id").executeAndReturnKey(ImmutableMap.<String, Object> of("name", name, "qty", 0));
		}

		void rename(Number id, String name) {
			update().withTableName("items").withIdColumn("id").execute(ImmutableMap.of("id", id, "name", name));
		}

		void remove(Number id) {
			delete().withTableName("items").withIdColumn("id").execute(ImmutableMap.of("id", id));
		}

		void empty() {
			executeSql("DELETE FROM items");
		}

		String name(Number id) {
			return queryForObject("SELECT name FROM items WHERE id = :id", ImmutableMap.of("id", id), new SingleColumnRowMapper<String>());
		}
	}

	@Before
	public void createTable() {
		// Dropping and recreating the table before each test keeps rows from leaking between
		// tests.
		execute("CREATE DATABASE IF NOT EXISTS telverix_test", "DROP TABLE IF EXISTS telverix_test.items",
				"CREATE TABLE telverix_test.items (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), qty INT)");
	}

	@Test
	public void insertsUpdatesTheGivenColumnsAndDeletes() {
		ItemDao dao = new ItemDao();
		Number pen = dao.add("pen", 1);
		Number ink = dao.add("ink", 2);

		assertEquals(1, dao.change(ImmutableMap.of("id", pen, "qty", 5)));
		assertEquals("pen=5", dao.item(pen));
		// "nib" is in the map, but only qty is named, so the name stays "pen" and the result is
		// "pen=6".
		assertEquals(1, dao.change(ImmutableMap.of("id", pen, "name", "nib", "qty", 6), "qty"));
		assertEquals("pen=6", dao.item(pen));
		assertEquals("ink=2", dao.item(ink));

		// The id column is named "ID" in upper case and matched by the "ID" key. The same update
		// object then runs twice with different columns: qty 3, then name "gel", giving "gel=3".
		SimpleJdbcUpdate update = dao.update().withTableName("items").withIdColumn("ID");
		assertEquals(1, update.execute(ImmutableMap.of("ID", ink, "qty", 3)));
		assertEquals(1, update.execute(ImmutableMap.of("ID", ink, "name", "gel")));
		assertEquals("gel=3", dao.item(ink));

		assertEquals(1, dao.remove(pen));
		// A missing row gives null rather than an exception.
		assertNull(dao.item(pen));
		assertEquals(0, dao.remove(pen));
	}

	@Test(expected = IllegalArgumentException.class)
	public void queryForObjectRefusesMoreThanOneRow() {
		ItemDao dao = new ItemDao();
		dao.add("pen", 1);
		// Two rows share qty 1, so the single-row query sees two rows.
		dao.add("ink", 1);
		dao.itemWithQty(1);
	}

	@Test
	public void genericDaoInsertsUpdatesAndDeletes() {
		GenericItemDao dao = new GenericItemDao();
		Number id = dao.add("pen");
		dao.rename(id, "nib");
		assertEquals("nib", dao.name(id));
		dao.remove(id);
		assertNull(dao.name(id));
		dao.add("ink");
		dao.empty();
		// execute() with no statements just hands back a JdbcTemplate for the check.
		assertEquals(Collections.emptyList(), execute().queryForList("SELECT * FROM telverix_test.items"));
	}
}
