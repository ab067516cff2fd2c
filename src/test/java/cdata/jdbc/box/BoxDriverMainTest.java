/*
 * Starts BoxDriverMain in a JVM of its own with this JVM's classpath, writes the given text to its
 * standard input, and reads its combined output and exit status. Each test checks either a
 * command-line option or the interactive console.
 */
package cdata.jdbc.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs the tool as a user does, in a JVM of its own, and reads what it prints.
 */
public class BoxDriverMainTest
{
  /**
   * Exit status of the most recent run, so a test must read it after the run call it checks.
   */
  private int status;

  private String run(String input, String... args) throws Exception
  {
    // Four fixed slots (java binary, -cp, classpath, main class) come before the tool's own
    // arguments.
    String[] command = new String[args.length + 4];
    command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = BoxDriverMain.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    // Merging stderr into stdout means error messages show up in the returned text.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Closing stdin after writing gives the child end of input; otherwise a prompt or the console
    // loop would wait forever.
    try (OutputStream in = p.getOutputStream())
    {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // Output is read to the end before waitFor, so the child cannot block on a full output pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    status = p.waitFor();
    return out;
  }

  @Test
  public void nodeIdPrintsHostnameAndItsId() throws Exception
  {
    String out = run("", "-nodeid");
    String host = java.net.InetAddress.getLocalHost().getHostName();
    assertEquals("Hostname: " + host + "\tNodeId: " + LorvaNia.LicenseHelper.LIC_GETNODEID(host), out.trim());
  }

  @Test
  public void buildAndVersion() throws Exception
  {
    assertEquals("6344", run("", "--build").trim());
    assertTrue(run("", "-version").contains("(Build: 16.0.6344.0)"));
  }

  @Test
  public void licenseInstallAsksThenReportsTheRefusal() throws Exception
  {
    // Prompts end without a newline, so all three run together at the start of the output.
    String out = run("Ann\nann@example.org\nTRIAL\n", "-license");
    assertTrue(out, out.startsWith("Name: Email: Product key (or TRIAL): "));
    assertTrue(out, out.contains("Error: The license server refused"));
    assertEquals(255, status);
  }

  @Test
  public void licenseInstallWithoutAnswersFails() throws Exception
  {
    // With empty input, the first prompt already gets no answer.
    assertTrue(run("", "-license").contains("Error: No answer was given to: Name:"));
    assertEquals(255, status);
  }

  @Test
  public void consoleAnswersEachLineUntilEndOfInput() throws Exception
  {
    String out = run("SELECT * FROM Files\nDELETE FROM Files WHERE ID = '1'\n", "jdbc:box:OAuthAccessToken=x");
    assertTrue(out, out.startsWith("Example JDBC Driver For Box 2016"));
    // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of matches: "a>
    // Error: x> Error: y" gives 3 pieces, so 2 errors, one for each input line.
    assertEquals(out, 2, out.split("> Error: ", -1).length - 1);
    // Errors on single lines do not change the console's exit status.
    assertEquals(0, status);
  }
}
