package com.jalleria.jreal;

public class VersionInfo {

	/**
	 * Selects the status letter from getStatus: "T" when true, "V" when false.
	 */
	static final boolean TRIAL=false;
	
	static final int MAJOR=4;
	static final int MINOR=0;
	static final int SERVICE_PACK=0;
	static final int BUILD=0;
	
	VersionInfo()
	{
		;
	}
	
	/**
	 * Get major version number as integer
	 * 
	 * @return major version
	 */
	protected static int getMajor()
	{
		return MAJOR;
	}
	
	/**
	 * Get minor version number as integer
	 * 
	 * @return minor version
	 */
	protected static int getMinor()
	{
		return MINOR;
	}
	
	/**
	 * Get version number as String
	 * 
	 * @return version number eg. "1.6.0.1"
	 */
	public static String getVersion()
	{
		StringBuffer sb=new StringBuffer(); 
		sb.append(MAJOR);
		sb.append(".");
		sb.append(MINOR);
		sb.append(".");
		sb.append(SERVICE_PACK);
		sb.append(".");
		sb.append(BUILD);
		return sb.toString();
	}
	
	/**
	 * Return status of software.
	 * 
	 * @return One-character status string: 
	 *  T=Trial/Expired
	 *  V=Valid/Released
	 */
	public static String getStatus()
	{
		String status="";
		if (TRIAL) {
			status="T";
		} else {
			status="V";
		}
		
		return status;
	}
	
	/**
	 * Return whether a given major version and minor 
	 * version is compatible. That is, it either it is identical, 
	 * or it is backwardly compatible (e.g. requesting a 5.2 method 
	 * on the 5.3 engine), or it is a request for an older version of a 
	 * method that is retained for backwards compatibility.
	 * 
	 * @param major - major version required by client
	 * @param minor - minor version required by client
	 * 
	 * @return true if compatible
	 * 
	 */
	
	public static boolean isCompatible(int major, int minor) 
	{
		boolean compatible=true;  
		
		// Get present major/minor version
		int ourMajor=VersionInfo.getMajor();
		int ourMinor=VersionInfo.getMinor();
		
		// Any older major version is accepted whatever its minor; an equal major is accepted up to
		// our minor. On 4.0, requests for 3.9 or 4.0 are compatible, while 4.1 or 5.0 are not.
		if (major < ourMajor) {
			// request is for an older version
		} else { 
			if (major > ourMajor) {
				// request is for a newer version, so is incompatible
				compatible=false;
			} else {
				// Major versions are identical
				if (minor > ourMinor) {
					// request is for newer minor release, so incompatible
					compatible=false;
				} else {
					// either exactly the same, or a request for an older 
					// minor version: compatible
				}
				
			}
		}

		return compatible;
	}
	
	public static void main(String[] args)
	{
		String version=VersionInfo.getVersion();
		String status=VersionInfo.getStatus();
		System.out.println("Version " + status + version);
	}
	
}
