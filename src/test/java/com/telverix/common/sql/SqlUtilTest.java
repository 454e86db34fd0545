/*
 * Tests SqlUtil's query builders, its reading of statements from classpath SQL files and its
 * parsing of JDBC URLs, plus SqlFormatter's layout.
 */
package com.telverix.common.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlUtilTest {

	@Test
	public void formatsQueriesReusingTheArgumentBeforeANamedParameter() {
		// There are five placeholders but four arguments: the one after ":" reuses the preceding
		// "qty", so 3 fills the last.
		assertEquals("SELECT name FROM items WHERE qty = :qty AND id > 3",
				SqlUtil.formatQuery("SELECT %s FROM %s WHERE %s = :%s AND id > %s", "name", "items", "qty", 3));
		// Two rows give parameter names suffixed with the row index, 0 and 1.
		assertEquals("INSERT INTO items (name, qty) VALUES (:name0, :qty0),(:name1, :qty1)",
				SqlUtil.formatBatchInsertQuery("items", 2, "name", "qty"));
	}

	@Test
	public void readsStatementsSkippingComments() {
		String[] statements = SqlUtil.getSqlStatementsFromResource("slave_transactions.sql");
		assertEquals(3, statements.length);
		// Statements come back without their separators, keeping inner newlines and tabs.
		assertEquals("CREATE DATABASE IF NOT EXISTS slave_transactions", statements[0]);
		assertEquals("CREATE TABLE IF NOT EXISTS slave_transactions.transaction_types (\n\tid INT NOT NULL AUTO_INCREMENT,"
				+ "\n\ttransaction_type VARCHAR(255) NOT NULL,\n\tPRIMARY KEY (id)\n)", statements[1]);
		assertArrayEquals(new String[] { "UPDATE coupons\nSET code = 'SAVE15'\nWHERE id = 1", "DELETE FROM coupons" },
				SqlUtil.getSqlStatementsFromResource("unindented.sql"));
	}

	@Test
	public void readsDatabaseAndHostFromAJdbcUrl() {
		assertEquals("orders", SqlUtil.getDatabaseFromJdbcUrl("jdbc:mysql://db-1.example:3306/orders?useSSL=false"));
		assertEquals("db-1.example", SqlUtil.getHostFromJdbcUrl("jdbc:mysql://db-1.example:3306/orders?useSSL=false"));
	}

	@Test
	public void formatterKeepsQuotedTextAndChangesOnlyWhitespace() {
		// The output starts with a newline, hence the empty first element; text in quotes, doubled
		// quotes included, stays whole, and its "where" starts no line.
		assertArrayEquals(new String[] { "", "    update t", "    set a = 'x  where ''y'''", "    where id in (", "    select id", "    from u",
				"    left outer join v on v.id=u.id)" },
				new SqlFormatter().format("  update t set a = 'x  where ''y''' \n where id in (select id from u left outer join v on v.id=u.id) ").split("\n"));
	}
}
