/*
 * Exercises Dalrevio's reads, lists, counts, writes and transactions against one real table whose
 * columns match TestUser's setters. The table is created once and emptied before each test, which
 * restarts its auto-increment, so the tests can expect ids 1, 2, 3 in save order. Reads of a
 * missing row are expected to give null, while reads with broken SQL are expected to throw
 * DalrevioException, so the two outcomes stay distinct.
 */
package com.dalrevio.liberd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the MariaDB that the shipped dbcnf.properties names. */
public class DalrevioTest {
	private static final String TABLE = "t_dalrevio_user";
	private static Dalrevio dalrevio;

	@BeforeAll
	static void createTable() {
		dalrevio = Dalrevio.getInstance();
		dalrevio.execute("DROP TABLE IF EXISTS " + TABLE);
		// InnoDB is needed because MyISAM ignores commit and rollback, which the transaction test
		// relies on.
		dalrevio.execute("CREATE TABLE " + TABLE
				+ " (id INT AUTO_INCREMENT PRIMARY KEY, user_name VARCHAR(32), age INT) ENGINE=InnoDB");
	}

	@BeforeEach
	void emptyTable() {
		// TRUNCATE also resets AUTO_INCREMENT, so the first row saved in each test gets id 1.
		dalrevio.execute("TRUNCATE TABLE " + TABLE);
	}

	private TestUser save(String name, int age) throws Exception {
		return dalrevio.saveEntity(new TestUser(name, age));
	}

	private int countAll() throws Exception {
		// A null condition adds no WHERE, so this counts every row.
		return dalrevio.countEntityListWithCondition(null, TestUser.class);
	}

	@Test
	void getInstanceKeepsOneInstancePerKey() {
		assertNotNull(dalrevio);
		assertSame(dalrevio, Dalrevio.getInstance(Dalrevio.DEFAULT_DS_KEY));
		// A null key is expected to resolve to the default key's instance.
		assertSame(dalrevio, Dalrevio.getInstance(null));
		try {
			Dalrevio.getInstance("no.such.key");
			fail("a key with no settings must be refused");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	void saveReturnsTheStoredRow() throws Exception {
		TestUser ann = save("ann", 30);
		// The id comes from the database, which shows that the saved entity is the stored row read
		// back.
		assertEquals(Integer.valueOf(1), ann.getId());
		assertEquals("ann", ann.getUserName());
		assertEquals(Integer.valueOf(30), ann.getAge());

		List<TestUser> saved = dalrevio.saveEntityList(Arrays.asList(new TestUser("bob", 40), new TestUser("cy", 50)));
		// Ids run ann=1, bob=2, cy=3, so cy, at index 1 of the list, has id 3.
		assertEquals(Integer.valueOf(3), saved.get(1).getId());
		assertEquals(3, countAll());
	}

	@Test
	void readOneByKeyFieldConditionAndSql() throws Exception {
		TestUser ann = save("ann", 30);
		save("bob", 40);
		assertEquals("ann", dalrevio.getEntity(TestUser.class, ann.getId()).getUserName());
		// This overload takes the column name, user_name, not the bean property name.
		assertEquals(Integer.valueOf(40), dalrevio.getEntity(TestUser.class, "user_name", "bob").getAge());
		assertEquals("bob", dalrevio.getEntityWithCondition(TestUser.class, "age > ?", new Object[] { 35 }).getUserName());
		assertEquals("ann", dalrevio.getEntity("SELECT * FROM " + TABLE + " ORDER BY id", TestUser.class).getUserName());
		assertEquals("bob", dalrevio.getEntityCustomized(TestUser.class,
				"SELECT * FROM " + TABLE + " WHERE user_name = ?", new Object[] { "bob" }).getUserName());
		assertNull(dalrevio.getEntity(TestUser.class, 99));
		try {
			dalrevio.getEntityWithCondition(TestUser.class, "no_such_column = ?", new Object[] { 1 });
			fail("a failed read must not pass for a missing row");
		} catch (DalrevioException expected) {
		}
	}

	@Test
	void listsPagesAndConditions() throws Exception {
		save("ann", 30);
		save("bob", 40);
		save("cy", 50);
		assertEquals(3, dalrevio.getEntityList(TestUser.class).size());
		// Page 2 at 2 per page gives LIMIT 2, 2, which leaves only the third row, cy.
		List<TestUser> page2 = dalrevio.getEntityList(TestUser.class, 2, 2);
		assertEquals(1, page2.size());
		assertEquals("cy", page2.get(0).getUserName());
		assertEquals(2, dalrevio.getEntityListWithCondition("age >= 40", TestUser.class).size());
		// ORDER BY rides inside the condition because the WHERE text comes before the appended
		// LIMIT: "WHERE age >= 30 ORDER BY id LIMIT 2, 2".
		assertEquals("cy", dalrevio.getEntityListWithCondition("age >= 30 ORDER BY id", TestUser.class, 2, 2).get(0).getUserName());
		assertEquals(1, dalrevio.getEntityListWithCondition("age > ?", new Object[] { 45 }, TestUser.class).size());
		assertEquals("bob", dalrevio.getEntityListWithCondition("age > ? ORDER BY id", new Object[] { 35 },
				TestUser.class, 1, 1).get(0).getUserName());
		assertEquals(3, dalrevio.getEntityList("SELECT * FROM " + TABLE, TestUser.class).size());
		assertEquals(2, dalrevio.getEntityListCustomized(TestUser.class,
				"SELECT * FROM " + TABLE + " WHERE age < ?", new Object[] { 45 }).size());
		// No matching rows gives null, not an empty list.
		assertNull(dalrevio.getEntityListWithCondition("age > ?", new Object[] { 99 }, TestUser.class));
		try {
			dalrevio.getEntityListWithCondition("no_such_column = 1", TestUser.class);
			fail("a failed list must not pass for an empty one");
		} catch (DalrevioException expected) {
		}
	}

	@Test
	void countsWithAndWithoutCondition() throws Exception {
		save("ann", 30);
		save("bob", 40);
		assertEquals(2, countAll());
		// An empty condition is treated like null.
		assertEquals(2, dalrevio.countEntityListWithCondition("", TestUser.class));
		assertEquals(1, dalrevio.countEntityListWithCondition("age > ?", new Object[] { 35 }, TestUser.class));
		assertEquals(1, dalrevio.countEntityListWithSql("SELECT COUNT(*) FROM " + TABLE + " WHERE user_name = ?",
				new Object[] { "ann" }));
	}

	@Test
	void updateChangesOnlyListedFields() throws Exception {
		TestUser ann = save("ann", 30);
		ann.setUserName("zed");
		ann.setAge(31);
		// Only age is written, so the renamed userName must still read back as ann.
		dalrevio.updateEntity(ann, "age");
		TestUser read = dalrevio.getEntity(TestUser.class, ann.getId());
		assertEquals(Integer.valueOf(31), read.getAge());
		assertEquals("ann", read.getUserName());

		// The property name userName matches column user_name through the match that ignores
		// underscores.
		dalrevio.updateEntity(ann, "userName");
		assertEquals("zed", dalrevio.getEntity(TestUser.class, ann.getId()).getUserName());

		try {
			dalrevio.updateEntity(ann, "no_such_field");
			fail("an update with no matching field must be refused");
		} catch (DalrevioException expected) {
		}
	}

	@Test
	void deleteByKey() throws Exception {
		TestUser ann = save("ann", 30);
		assertTrue(dalrevio.deleteEntity(ann));
		assertNull(dalrevio.getEntity(TestUser.class, ann.getId()));
		// The row is already gone, so nothing is deleted. At 484, an unsaved entity has a null id
		// and also deletes nothing.
		assertFalse(dalrevio.deleteEntity(ann));
		assertFalse(dalrevio.deleteEntity(new TestUser("nobody", 1)));
	}

	@Test
	void givenSql() throws Exception {
		save("ann", 30);
		save("bob", 40);
		assertTrue(dalrevio.executeSql("UPDATE " + TABLE + " SET age = ? WHERE user_name = ?", new Object[] { 41, "bob" }));
		assertEquals(Arrays.<Object> asList("ann", "bob"),
				dalrevio.getObjectList("SELECT user_name FROM " + TABLE + " ORDER BY id", null));
		try {
			dalrevio.getObjectList("SELECT user_name, age FROM " + TABLE, null);
			fail("two columns must be refused");
		} catch (DalrevioException expected) {
		}
		try {
			dalrevio.getObjectArrayList("SELECT no_such_column FROM " + TABLE, null);
			fail("a failed query must not pass for an empty one");
		} catch (DalrevioException expected) {
		}
		List<Object[]> rows = dalrevio.getObjectArrayList("SELECT user_name, age FROM " + TABLE + " WHERE age > ?",
				new Object[] { 35 });
		assertEquals(1, rows.size());
		assertEquals("bob", rows.get(0)[0]);
		// Read through Number so the check holds whatever numeric class the driver returns for
		// INT.
		assertEquals(41, ((Number) rows.get(0)[1]).intValue());
		assertEquals("ann", dalrevio.getSingleValueBySql("SELECT user_name FROM " + TABLE + " WHERE age = ?",
				new Object[] { 30 }, String.class));
		try {
			dalrevio.getSingleValueBySql("SELECT no_such_column FROM " + TABLE, null, String.class);
			fail("a failed query must not pass for no row");
		} catch (DalrevioException expected) {
		}
	}

	@Test
	void transactionShowsOnlyAfterCommitAndRollbackUndoes() throws Exception {
		TestUser ann = save("ann", 30);

		DalrevioTransaction tsc = new DalrevioTransaction(dalrevio.getDataSource());
		try {
			// The re-read runs on the transaction's connection, which sees the uncommitted row.
			assertEquals("bob", dalrevio.saveEntity(new TestUser("bob", 40), tsc).getUserName());
			// countAll runs on another connection, which does not see bob until the commit.
			assertEquals(1, countAll());
			tsc.getConn().commit();
		} finally {
			tsc.getConn().close();
		}
		assertEquals(2, countAll());

		tsc = new DalrevioTransaction(dalrevio.getDataSource());
		try {
			ann.setAge(99);
			dalrevio.updateEntity(ann, tsc, "age");
			assertTrue(dalrevio.executeSql("DELETE FROM " + TABLE + " WHERE user_name = ?", new Object[] { "bob" }, tsc));
			assertTrue(dalrevio.deleteEntity(ann, tsc));
			// Outside the transaction both rows are still visible, because the update and deletes
			// are not committed.
			assertEquals(2, countAll());
			tsc.getConn().rollback();
		} finally {
			tsc.getConn().close();
		}
		assertEquals(2, countAll());
		// The rollback also undid the age change, so ann's age is still 30.
		assertEquals(Integer.valueOf(30), dalrevio.getEntity(TestUser.class, ann.getId()).getAge());
	}
}
