/*
 * Tests whether the JKS keystore file in the SSL folder under the application data directory opens
 * with a fixed password, using the SUN provider. Returns true on success, and false with the error
 * logged on any exception, including a missing file or a wrong password.
 */
package it.drarivo.riahelper.util;

import java.io.FileInputStream;
import java.security.KeyStore;

public class KeystoreChecker {

	public KeystoreChecker() {		    	
    }

    public static boolean isKeystoreLoadable() {
    	
       	boolean ok = true;
    	
        String ks_file = "RIAHelper" + "KS.ks";                
        String ks_password = "revAgnt201909Pwd";
        
        ks_file = ClientUtil.getAppDataDir()+"/SSL/"+ks_file;
        
        try {
            
            char ks_passChars[] = ks_password.toCharArray();            
 
            Logger.info("Loading keystore: "+ks_file);
            
            KeyStore ksObj = KeyStore.getInstance("JKS", "SUN");
            // try-with-resources closes the file stream even when load throws.
            try (FileInputStream fis = new FileInputStream(ks_file)) {
                ksObj.load(fis, ks_passChars);
            }
            
            Logger.info("Keystore ready");

            ok = true;
        }
        catch (Exception e) {
            
        	ok = false;
            e.printStackTrace();
            
            Logger.error("Exception while preparing keystore: "+e.toString());
        }
        
        return(ok);
    }
    
}
