/*
 * Keeps one JDBC connection to MySQL, opened by connect and then used by doQuery and doInsert for
 * raw SQL until close releases it; connect must have succeeded first, or the null connection
 * fails. An SQLException never leaves these methods but becomes false, null or a printed stack
 * trace.
 */
package me.torvezo.MTS3V;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQL
{
	
	private Connection con;
	
	public boolean connect(String host, String port, String database, String user, String password)
	{
		try
		{
			con = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
			
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}
	
	public ResultSet doQuery(String sql)
	{
		try
		{
			Statement statement = con.createStatement();
			// The caller owns cleanup: closing the returned ResultSet also closes this statement.
			statement.closeOnCompletion();
			
			return statement.executeQuery(sql);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			
			return null;
		}
	}
	
	public void doInsert(String sql)
	{
		try (Statement statement = con.createStatement())
		{
			statement.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	public void close()
	{
		try
		{
			if (con != null)
			{
				con.close();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
