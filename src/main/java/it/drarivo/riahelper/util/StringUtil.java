package it.drarivo.riahelper.util;

public class StringUtil {

	private static long lastTimestamp = 0;
	
	public StringUtil() {
	}
	
    /**
     * Plain text replacement with no regular expressions; after each replacement the search starts
     * again from index 0 of the result.
     */
    public static String replaceAll(String inputString, String searchString, String replacementString) {
    	
    	String ret = inputString;
    	
    	int searchStringIndex = ret.indexOf(searchString);				
		while (searchStringIndex != -1) {					
			
			ret = ret.substring(0, searchStringIndex) + replacementString + 
					ret.substring(searchStringIndex + searchString.length());
			
			searchStringIndex = ret.indexOf(searchString);
		}
		
		return(ret);  
    }
	
    /**
     * Synchronized on the class, so concurrent callers never get the same value; two calls within
     * one millisecond get t and t+1.
     */
    public static synchronized String nextUniqueId() {
    	
    	long ts = System.currentTimeMillis();
    	
    	if (ts <= lastTimestamp) {
    		
    		ts = lastTimestamp+1;
    	}
    	
    	lastTimestamp = ts;
    	
    	return(""+ts);
    }    
}
