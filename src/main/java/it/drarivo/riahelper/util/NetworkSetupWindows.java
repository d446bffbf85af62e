package it.drarivo.riahelper.util;

public class NetworkSetupWindows {

	public NetworkSetupWindows() {
	}
	
	/**
	 * Prepends localhost.drarivo.it to ProxyOverride under Internet Settings, then deletes
	 * ZoneMap\ProxyBypass. An absent or blank value becomes "<local>" first. Returns false if
	 * either registry call fails.
	 */
	public static boolean addLocalhostBypass() {
		
		String regKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";		
		String regValueName = "ProxyOverride";
				
		String proxyServer = ClientUtilWindows.getHKStringValueContent(
				0,
				1,
				regKey, 
				regValueName);
		
		if (proxyServer == null) {
			
			proxyServer = "";
		}		
		
		proxyServer = proxyServer.trim();
		
		if (proxyServer.isEmpty()) {
			
			proxyServer = "<local>";
		}		
		
		boolean ok = true;

		// This is a substring test, so any value already containing the host is left unchanged.
		if (proxyServer.indexOf("localhost.drarivo.it") == -1) {
			
			ok &= ClientUtilWindows.setHKStringValueContent(
					0,
					1,
					regKey, 
					"ProxyOverride",
					"localhost.drarivo.it; "+proxyServer);
		}
		
		ok &= ClientUtilWindows.deleteHKValue(
				0,
				1,
				regKey+"\\ZoneMap", 
				"ProxyBypass");
		
		return(ok);
	}

	public static void main(String[] args) {		
	    
    	try {    		
    		addLocalhostBypass();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}
}
