/*
 * Command-line entry point that parses the arguments and takes one action: print the hostname and
 * node id, print the build number, print the version banner, install a license read from standard
 * input, or otherwise start an interactive console. Options are checked in that order, so the
 * first one present wins. Any exception prints its message and exits with status -1.
 */
package cdata.jdbc.box;

import LorvaNia.LicenseHelper;
import LorvaNia.CommandLineTool;
import LorvaNia.DriverShell;
import LorvaNia.ParsedArgs;

import java.io.InputStreamReader;

/**
 * Entry class for interface to Box Driver. This class deals only with boot strapping the application.
 *
 */
public class BoxDriverMain
{

	/**
	 * Entry point for the command line interface
	 * 
	 * @param args
	 */
  public static void main(String[] args)
  {
    try
    {
      ParsedArgs cmd = CommandLineTool.parse(args);

      if (cmd.has(CommandLineTool.NODE_ID))
      {
        // Fallback hostname used for the node id when the lookup throws; the error is printed
        // after the id.
        String hostname = "00000000";
        Exception hostnameError = null;
        try
        {
          hostname = LicenseHelper.LIC_GETHOSTNAME();
        }
        catch (Exception ex)
        {
          hostnameError = ex;
        }
        String nodeId = LicenseHelper.LIC_GETNODEID(hostname);
        System.out.println("Hostname: " + hostname + "\tNodeId: " + nodeId);
        if (hostnameError != null) {
          System.out.println("Error getting hostname: " + hostnameError.getMessage());
        } 
        	
      }
      else if (cmd.has(CommandLineTool.BUILD)) {
        System.out.println(6344);
      }
      else if (cmd.has(CommandLineTool.VERSION)) {
        System.out.println("\r\nExample JDBC Driver for Box 2016 (Build: 16.0.6344.0)\r\nCopyright (c) 2017 Example Corp. - All rights reserved."); }
      else {
        if (cmd.has(CommandLineTool.INSTALL_LICENSE)) {
          box2016LicenseInstaller installer = new box2016LicenseInstaller();
          installer.setResponseReader(new InputStreamReader(System.in));
          installer.install();
          // Returns after installing so that the console is not started.
          return;
        }
        
        CommandLineTool.runConsole(new DriverShell(), cmd, "Example JDBC Driver For Box 2016");
      }
    }
    catch (Exception e)
    {
      System.out.println("Error: " + e.getMessage());
      System.exit(-1);
    }
  }
}
