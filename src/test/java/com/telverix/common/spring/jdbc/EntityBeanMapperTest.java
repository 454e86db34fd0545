/*
 * Tests a row mapper that fills JPA-annotated entity beans. Over a join, it takes each Column from
 * the table named in the class's Table annotation, and it falls back to column labels when the
 * driver reports no table. It matches names regardless of letter case, converts enum strings, and
 * keeps SQL NULL as null. A missing column or a class without Entity is rejected with
 * IllegalArgumentException.
 */
package com.telverix.common.spring.jdbc;

import static com.telverix.common.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class EntityBeanMapperTest {

	public enum Status { OPEN, SHIPPED }

	@Entity
	@Table(name = "orders")
	public static class Order {
		@Column(name = "id")
		private int id;
		/**
		 * This field has no annotation; its column comes from the Column on the getter, written in
		 * upper case against the lower-case table column.
		 */
		private Integer quantity;
		@Column(name = "status")
		private Status status;

		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		@Column(name = "QUANTITY", nullable = true)
		public Integer getQuantity() { return quantity; }
		public void setQuantity(Integer quantity) { this.quantity = quantity; }
		public Status getStatus() { return status; }
		public void setStatus(Status status) { this.status = status; }
	}

	@Entity
	@Table(name = "customers")
	public static class Customer {
		@Column(name = "id")
		private long id;
		/**
		 * Customer has getters only for its mapped fields, so these values are set without
		 * setters.
		 */
		@Column(name = "name")
		private String name;

		public long getId() { return id; }
		public String getName() { return name; }
		/**
		 * A setter with no annotated property; mapping succeeds without a note column, so it is
		 * not required.
		 */
		public void setNote(String note) { }
	}

	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void createTables() {
		jdbc = execute("CREATE DATABASE IF NOT EXISTS telverix_test", "DROP TABLE IF EXISTS telverix_test.orders",
				"DROP TABLE IF EXISTS telverix_test.customers",
				"CREATE TABLE telverix_test.customers (id INT PRIMARY KEY, name VARCHAR(20))",
				"CREATE TABLE telverix_test.orders (id INT PRIMARY KEY, customer_id INT, quantity INT NULL, status VARCHAR(10))",
				"INSERT INTO telverix_test.customers VALUES (7, 'ann'), (8, 'bob')",
				"INSERT INTO telverix_test.orders VALUES (1, 8, 5, 'OPEN'), (2, 7, NULL, 'SHIPPED')");
	}

	/**
	 * SELECT * over the join returns two id columns, so each entity must take id from its own
	 * table: orders give 1 and 2, customers 8 and 7 in order of the order id.
	 */
	private static final String JOIN = "SELECT * FROM telverix_test.orders o JOIN telverix_test.customers c ON c.id = o.customer_id ORDER BY o.id";

	@Test
	public void mapsEachTablesColumnsOfAJoin() {
		List<Order> orders = jdbc.query(JOIN, EntityBeanMapper.create(Order.class));
		List<Customer> customers = jdbc.query(JOIN, EntityBeanMapper.create(Customer.class));

		assertEquals(1, orders.get(0).getId());
		assertEquals(Integer.valueOf(5), orders.get(0).getQuantity());
		assertEquals(Status.OPEN, orders.get(0).getStatus());
		assertEquals(2, orders.get(1).getId());
		// SQL NULL stays null in the Integer rather than becoming 0.
		assertNull(orders.get(1).getQuantity());
		assertEquals(Status.SHIPPED, orders.get(1).getStatus());
		assertEquals(8, customers.get(0).getId());
		assertEquals("bob", customers.get(0).getName());
		assertEquals(7, customers.get(1).getId());
	}

	@Test
	public void labelsServeWhereTheDriverGivesNoTable() {
		// Computed columns carry no table, so labels are used, and the label ID matches id
		// regardless of letter case.
		List<Customer> customers = jdbc.query("SELECT 9 AS ID, concat('x', 'y') AS name", EntityBeanMapper.create(Customer.class));
		assertEquals(9, customers.get(0).getId());
		assertEquals("xy", customers.get(0).getName());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aMissingColumnIsAnError() {
		// The name column is absent from the result, so mapping fails.
		jdbc.query("SELECT id FROM telverix_test.customers", EntityBeanMapper.create(Customer.class));
	}

	@Test(expected = IllegalArgumentException.class)
	public void onlyEntitiesAreMapped() {
		// String has no Entity annotation, so create refuses it.
		EntityBeanMapper.create(String.class);
	}
}
