/*
 * Creates and fills a PLAYER table in an in-memory H2 database over plain JDBC. It then reads the
 * table back through SQLConnection to check the typed getters, what SQL NULL becomes, and that a
 * failed query leaves the connection usable.
 */
package com.jalrilin.infinity.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Types;

import org.junit.Test;

/**
 * Rows written with parameters to an in-memory H2 database and read back through SQLConnection.
 */
public class SQLConnectionTest
{
	@Test
	public void rowsAreReadBackWithTheirTypes() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
		// so SQLConnection finds the table.
		String url = "jdbc:h2:mem:infinity;DB_CLOSE_DELAY=-1";
		
		try(Connection connection = DriverManager.getConnection(url))
		{
			connection.createStatement().execute("CREATE TABLE PLAYER (NAME VARCHAR(20), WINS INT, TOTAL BIGINT)");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO PLAYER VALUES (?, ?, ?)");
			insert.setString(1,"ann");
			insert.setInt(2,3);
			// 5000000000 lies beyond int range, which is why TOTAL is BIGINT.
			insert.setLong(3,5000000000L);
			insert.execute();
			insert.setString(1,"bob");
			insert.setNull(2,Types.INTEGER);
			insert.setNull(3,Types.BIGINT);
			insert.execute();
		}
		
		SQLConnection sql = new SQLConnection(url);
		SQLResult.Record ann = sql.executeQuery("SELECT * FROM PLAYER ORDER BY NAME").getRecords().get(0);
		
		assertEquals("ann",ann.getString("NAME"));
		assertEquals(3L,(long) ann.getLong("WINS"));
		assertEquals(3,(int) ann.getInt("WINS"));
		assertEquals(5000000000L,(long) ann.getLong("TOTAL"));
		
		sql.close();
		// This query runs after close and is still expected to succeed.
		SQLResult.Record bob = sql.executeQuery("SELECT * FROM PLAYER WHERE NAME = 'bob'").getRecords().get(0);
		
		// NULL comes back as 0 from getLong and as an empty string from getString.
		assertEquals(0L,(long) bob.getLong("WINS"));
		assertEquals("",bob.getString("TOTAL"));
		
		try
		{
			sql.executeQuery("SELECT * FROM MISSING");
			fail();
		}
		catch(Exception exception)
		{
			// The single record is the one COUNT row, not the count value itself.
			assertEquals(1,sql.executeQuery("SELECT COUNT(*) AS N FROM PLAYER WHERE WINS = 3").getRecords().size());
		}
	}
}

// End of File
