/*
 * Installs a licence for the driver. Its licence-server side is a stand-in: the server of the
 * product's maker can't be had here, so requestLicense always refuses, nothing is installed and no
 * key is made.
 */
package cdata.jdbc.box;

import LorvaNia.LicenseHelper;

import java.io.BufferedReader;
import java.io.Reader;

public class box2016LicenseInstaller
{
  private BufferedReader responses;

  /**
   * The reader that answers the installer's questions, one line each.
   */
  public void setResponseReader(Reader reader)
  {
    this.responses = new BufferedReader(reader);
  }

  public void install() throws Exception
  {
    String name = ask("Name: ");
    String email = ask("Email: ");
    String key = ask("Product key (or TRIAL): ");
    String nodeId = LicenseHelper.LIC_GETNODEID(LicenseHelper.LIC_GETHOSTNAME());
    System.out.println("Requesting a license for node " + nodeId + "...");
    requestLicense(name, email, key, nodeId);
  }

  private String ask(String question) throws Exception
  {
    System.out.print(question);
    System.out.flush();
    String answer = responses.readLine();
    if (answer == null || answer.trim().isEmpty())
      throw new Exception("No answer was given to: " + question.trim());
    return answer.trim();
  }

  /**
   * Stand-in for the licence server: it always refuses.
   */
  private void requestLicense(String name, String email, String key, String nodeId) throws Exception
  {
    throw new Exception("The license server refused the request for product key " + key + ": no license was installed.");
  }
}
