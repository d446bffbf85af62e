/*
 * Downloads a URL into a local file, replacing any file already at the destination path and
 * creating missing parent directories. A process-wide user agent set through setUserAgent is sent
 * with every later request, and a null or empty one leaves the header unset.
 */
package it.drarivo.riahelper.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

	private static String userAgent = null;
	
	public FileDownloader() {
	}
	
	public static void setUserAgent(String newUserAgent) {
		userAgent = newUserAgent;
	}
	
	public static boolean downloadFile(String srcUrl, String destinationPath) throws MalformedURLException, IOException {
		
        URL url = new URL(srcUrl);
        
        URLConnection conn = url.openConnection();
        // Caches are off, so each call fetches the content again.
        conn.setUseCaches(false);
        
        if ((userAgent != null) && (!userAgent.isEmpty())) {
        	
        	conn.setRequestProperty("User-Agent", userAgent);
        }
                
        // Opened before the destination is touched, so a connection failure throws and leaves any
        // existing file in place.
        InputStream socketStream = conn.getInputStream();
    
        try {

            File destinationFile = new File(destinationPath);
            
            // The result of delete is ignored; if the file is still there, createNewFile below
            // fails and the method returns false.
            if (destinationFile.exists()) {
            	destinationFile.delete();
            }
            
            // Create the necessary directories to be able to put the downloaded file in the destination directory
            String directoryOfDestinationFile = destinationFile.getParent();
            
            if (directoryOfDestinationFile != null) {
	            File directoryOfDestinationFileObj = new File(directoryOfDestinationFile);
	            
	            if(!directoryOfDestinationFileObj.exists()) {
	                
	                directoryOfDestinationFileObj.mkdirs();		
	            }    
            }
            
            BufferedOutputStream streamToDestinationFile = null;
            
            byte buff[] = new byte[1024];
            int r = 0;
            
            // false means a file already exists at the path, for example one that another caller
            // created after the delete; the outer finally still closes the input stream.
            if (!destinationFile.createNewFile()) {
            	
                return false;
            }
            
            streamToDestinationFile = new BufferedOutputStream(
                new FileOutputStream(destinationFile));
    
            try {
                // Loops until read returns -1 at end of stream; the buffered stream is closed, and
                // so flushed, even when a read or write throws.
                while ((r = socketStream.read(buff)) > 0) {

                    streamToDestinationFile.write(buff, 0, r);
                }
            }
            finally {
                if (streamToDestinationFile != null) {
                    streamToDestinationFile.close();
                    streamToDestinationFile = null;
                }
            }
        }
        finally {
            if (socketStream != null) {
                socketStream.close();
                socketStream = null;
            }
        }        
		
		return(true);
	}	
}
