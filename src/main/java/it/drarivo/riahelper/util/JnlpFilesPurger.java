/*
 * Runs a background thread that, every 10 seconds, deletes regular files in one directory whose
 * lower-cased names contain any of four fixed markers and that were last modified more than 60
 * seconds earlier. start creates and starts that thread, and the loop runs until the thread is
 * interrupted.
 */
package it.drarivo.riahelper.util;

import java.io.File;

public class JnlpFilesPurger implements Runnable {
	
	private String directory = "";
	
	public JnlpFilesPurger(String directory) {

		this.directory = directory;		
	}	
	
	public void run() {

		// The interrupt flag is checked only at the top of each pass. An interrupt during the
		// sleep sets it again, so the loop ends.
		while (!Thread.currentThread().isInterrupted()) {

			try {
				
				File dir = new File(this.directory);
				
				if (dir.exists()) {
					
					File[] files = dir.listFiles();
			
					for (int i = 0; i < files.length; i++) {
						
						if (files[i].isFile()) {
						
							// contains rather than endsWith, so a name like x.rejnlp.tmp matches
							// as well.
							if ((files[i].getName().toLowerCase().contains(".rejnlp"))
									|| (files[i].getName().toLowerCase().contains(".rhjnlp")) 
									|| (files[i].getName().toLowerCase().contains(".re9jnlp"))
									|| (files[i].getName().toLowerCase().contains(".rh9jnlp"))){ 
	
								long lastModified = files[i].lastModified();
				
								if ((System.currentTimeMillis() - lastModified) > 60000) {
									
									files[i].delete();
								}
							}
						}
					}				
				}
			}
			catch (Exception e) {
				// A failure anywhere in a pass is printed, and the loop goes on to the next pass.
				e.printStackTrace();
			}
	
			try
			{
				Thread.sleep(10000);
			} 
			catch (Exception e) { 
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}
	
	public void start() {
		
		Thread t = new Thread(this, "JnlpFilesPurgerThread");
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}	
}
