/*
 * Drives the macOS networksetup command so that every network service's proxy settings bypass one
 * fixed local host name. The all-services method lists the services, and for each one reads the
 * current bypass list, stops if the name is already there, and otherwise writes back the old list
 * plus the name. Each helper starts a process, waits for it to exit and counts only exit code 0 as
 * success; exceptions are printed and become an empty list or false.
 */
package it.drarivo.riahelper.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class NetworkSetupMac {


	public NetworkSetupMac() {
	}
	
    public static ArrayList<String> getNetworkServices() {
    	
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	ProcessBuilder pb = new ProcessBuilder("networksetup","-listallnetworkservices");
        
        try {

        	Process p = pb.start();
            // Output is read only after the process has exited, and only when the exit code is 0.
            p.waitFor();
            
            if (p.exitValue() == 0) {
            	
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";

                while ((line = reader.readLine()) != null) {
                	
                	// networksetup marks disabled services with an asterisk and its first line
                	// explains that mark, so both are left out.
                	if (!line.contains("*"))
                	
                		ret.add(line);
                	
                }                
                reader.close();
            }
        } 
        catch (Exception e) {
        	e.printStackTrace();
        }        
    	
        return(ret);    	
    }

    /**
     * Returns the bypass domains as printed, one entry per line. On a nonzero exit code, an
     * exception or no domains set the list is empty.
     */
    public static ArrayList<String> getProxyBypassDomains(String adapterName) {
    	
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	ProcessBuilder pb = new ProcessBuilder("networksetup","-getproxybypassdomains",adapterName);
        
        try {

        	Process p = pb.start();
            p.waitFor();
            
            if (p.exitValue() == 0) {
            	
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";

                while ((line = reader.readLine()) != null) {
                	
                	// With no domains set, the tool says so in a sentence instead.
                	if (!line.startsWith("There aren't any bypass domains"))
                	
                		ret.add(line);
                	
                }                
                reader.close();
            }
        } 
        catch (Exception e) {
        	e.printStackTrace();
        }        
    	
        return(ret);    	
    }
    
    public static boolean setProxyBypassDomains(String adapterName, String[] bypassDomains) {
    	
    	String[] params = null;

    	// A null or empty array cannot become zero arguments, so the else branch passes the word
    	// Empty, which networksetup takes as clearing the list.
    	if ((bypassDomains != null) && (bypassDomains.length > 0)) {
        	ArrayList<String> arr = new ArrayList<String>();
        	arr.add("networksetup");
        	arr.add("-setproxybypassdomains");
        	arr.add(adapterName);
        	// Each domain becomes its own process argument, and no shell parses them.
        	arr.addAll(Arrays.asList(bypassDomains));
        	params = arr.toArray(new String[arr.size()]);
    	}
    	else {
        	params = new String[4];
        	params[0] = "networksetup";
        	params[1] = "-setproxybypassdomains";
        	params[2] = adapterName; 
        	params[3] = "Empty";
    	}

    	ProcessBuilder pb = new ProcessBuilder(params);
            
        try {
    
        	Process p = pb.start();
            p.waitFor();
            
            if (p.exitValue() == 0) {             	
                return(true);                
            }
        } 
        catch (Exception e) {
        	e.printStackTrace();
        }        
    
        return(false);    	
    }    
    
    public static boolean setProxyBypassDomains(String adapterName, String bypassDomain) {
    	
    	String[] lst = null;
    	
    	// null, an empty string and the word Empty all become a null array, which the array
    	// overload turns into clearing the list.
    	if ((bypassDomain != null) && (!bypassDomain.equals("Empty")) && (!bypassDomain.isEmpty())) {
    		
    		lst = new String[1];
    		lst[0] = bypassDomain;
    	}
    	
    	return(setProxyBypassDomains(adapterName, lst));
    }
    
    public static boolean addProxyBypassDomain(String adapterName, String bypassDomain) {

    	// If reading fails, the list comes back empty, and the write then leaves only the new
    	// domain set.
    	ArrayList<String> currentBypassDomains = getProxyBypassDomains(adapterName);
    	
    	// contains compares whole lines exactly, so an entry that differs only in case or spacing
    	// counts as missing.
    	if (currentBypassDomains.contains(bypassDomain)) {
    		return(true);
    	}
    	
    	currentBypassDomains.add(bypassDomain);
    	
    	return(setProxyBypassDomains(adapterName, currentBypassDomains.toArray(new String[currentBypassDomains.size()])));
    }
    
    public static boolean addLocalhostDrariVoBypassForAllAdapters() {
    	
    	boolean ok = true;
    	
    	ArrayList<String> networkServices = getNetworkServices();
    	Iterator<String> it = networkServices.iterator();
    	
    	while (it.hasNext()) {
    		
    		String service = it.next();
    		// &= goes on after a failure, so every service is tried and the result is true only if
    		// all succeeded; with no services found it stays true.
    		ok &= addProxyBypassDomain(service, "localhost.drarivo.it");
    	}
    	
    	return(ok);
    }
}
