package LorvaNia;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * The console of the driver's tool: one SQL statement a line from the input, each run on a
 * connection that DriverManager opens from the connection string, until the end of the input.
 */
public class DriverShell
{
	private Connection connection;

	public void run(String url, BufferedReader in, PrintStream out) throws Exception
	{
		String line;
		out.print("> ");
		out.flush();
		while ((line = in.readLine()) != null)
		{
			if (!line.trim().isEmpty())
				execute(url, line.trim(), out);
			out.print("> ");
			out.flush();
		}
		out.println();
		if (connection != null)
			connection.close();
	}

	private void execute(String url, String sql, PrintStream out)
	{
		try
		{
			if (connection == null)
				connection = DriverManager.getConnection(url);
			try (Statement stmt = connection.createStatement())
			{
				if (!stmt.execute(sql))
				{
					out.println(stmt.getUpdateCount() + " row(s) affected");
					return;
				}
				ResultSet rs = stmt.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
				out.println(row);
				int count = 0;
				while (rs.next())
				{
					row.setLength(0);
					for (int i = 1; i <= md.getColumnCount(); i++)
						row.append(i > 1 ? "\t" : "").append(rs.getString(i));
					out.println(row);
					count++;
				}
				out.println("(" + count + " row(s))");
			}
		}
		catch (Exception e)
		{
			out.println("Error: " + e.getMessage());
		}
	}
}
