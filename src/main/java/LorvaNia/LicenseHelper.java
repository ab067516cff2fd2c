package LorvaNia;

import java.net.InetAddress;
import java.util.zip.CRC32;

/**
 * The host name and node id that the tool prints for a licence request.
 */
public class LicenseHelper
{
	public static String LIC_GETHOSTNAME() throws Exception
	{
		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * Eight hex digits computed from the host name, without regard to case.
	 */
	public static String LIC_GETNODEID(String hostname)
	{
		CRC32 crc = new CRC32();
		crc.update(hostname.toUpperCase().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return String.format("%08X", crc.getValue());
	}
}
