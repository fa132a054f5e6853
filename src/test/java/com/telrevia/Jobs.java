package com.telrevia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Test helpers: run a job's main and keep what it prints; open the test database.
 */
public class Jobs
{
  public interface Main
  {
    void run() throws Exception;
  }

  /** Runs the job, returning what it printed on stdout (stderr is left alone). */
  public static String output(Main job) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      job.run();
    } finally
    {
      System.setOut(old);
    }
    return buf.toString();
  }

  /** The database every connection of the test run goes to. */
  public static Connection db() throws SQLException
  {
    return DriverManager.getConnection(DBInst.dbURL(null), "hkb", "");
  }
}
