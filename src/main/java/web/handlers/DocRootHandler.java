/*
 * Serves static files from the docroot folder under the install directory. After the parent has
 * parsed parameters and drained the body, an empty path gets a built-in HTML page. A directory
 * holding index.html or index.htm is redirected to that file, and an existing file is sent
 * uncompressed with cache headers. Anything else gets 404, paths that normalize outside the
 * docroot get 403 and any error gets 500. The exchange is closed in every case.
 */
package web.handlers;

import com.sun.net.httpserver.HttpExchange;

import it.drarivo.riahelper.RIAHelper;
import it.drarivo.riahelper.util.ClientUtil;
import it.drarivo.riahelper.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DocRootHandler extends FileServingHandler {
	
    @Override
    public void handle(HttpExchange exchange) throws IOException {
    	// Must run first. It fills the GetPostParameters attribute and reads the request body to
    	// its end before any response is sent.
    	super.handle(exchange);
    	URI requestURI = exchange.getRequestURI();
    	String uri = requestURI.getRawPath();
    	// Holds the raw query with its leading "?", or nothing, so it can be appended directly to
    	// a redirect location.
    	String query = requestURI.getRawQuery()==null ? "" : "?"+requestURI.getRawQuery();
    	String requestMethod = exchange.getRequestMethod();
        try {
        	String localPath = requestURI.getPath();
        	while (localPath.startsWith("/"))
        		localPath = localPath.substring(1);
        	// After the leading slashes are stripped, an empty path means the root itself was
        	// requested.
        	if (localPath.length()==0) {
    			setContentType(exchange, "text/html");
				sendDefaultPage(exchange);
    		}
    		else {
				String installDir = ClientUtil.getInstallDir();
				Path docroot = Paths.get(installDir,"docroot").normalize();
				Path inDocroot = Paths.get(installDir,"docroot",localPath).normalize();
				// Path.startsWith compares whole name elements. With the docroot at
				// /opt/app/docroot, a request for /../secret normalizes to /opt/app/secret and
				// fails, and a sibling such as /opt/app/docroot2 fails too. Because the path was
				// decoded first, percent-encoded dots are caught the same way.
				if (inDocroot.startsWith(docroot)) {
					File localFile = inDocroot.toFile();
					if (localFile.isDirectory()) {
						if (new File(localFile,"index.html").exists()) {
							// Trailing slashes are trimmed so that "/dir/" and "/dir" both
							// redirect to "/dir/index.html", and a query follows the file name.
							String path = uri;
							while (path.endsWith("/"))
								path = path.substring(0,path.length()-1);
							// The location is built from the raw path, so percent-encoded
							// characters stay encoded in the Location header.
							String location = path+"/index.html"+query;
							Logger.info(requestMethod+" "+requestURI+"  -->  redirecting to "+location+"...");
				        	exchange.getResponseHeaders().set("Location",location);
				        	exchange.sendResponseHeaders(301,-1);
				        	return;
				        }
				        // This is reached only when index.html is absent, so index.html wins when
				        // both files exist.
				        if (new File(localFile,"index.htm").exists()) {
							String path = uri;
							while (path.endsWith("/"))
								path = path.substring(0,path.length()-1);
							String location = path+"/index.htm"+query;
							Logger.info(requestMethod+" "+requestURI+"  -->  redirecting to "+location+"...");
				        	exchange.getResponseHeaders().set("Location",location);
				        	exchange.sendResponseHeaders(301,-1);
				        	return;
				        }
					}
					// The type is set before the existence check, so a 404 reply also carries it.
					String contentType = RIAHelper.getInstance().getSettings().getMimeType(localFile.getAbsolutePath());
					setContentType(exchange, contentType);
					if (localFile.isFile()) {
						Logger.info(requestMethod+" "+requestURI+"  -->  "+localFile.getAbsolutePath()+" ["+contentType+"]");
						// Mode 0 sends the file without compression and with a fixed
						// Content-Length.
						sendFile(localFile,exchange,0);
					}
					else {
						Logger.error(requestMethod+" "+requestURI+"  -->  "+localFile.getAbsolutePath()+" not found [404]");
						exchange.sendResponseHeaders(404,-1);
					}
				}
				else {
					Logger.error(requestMethod+" "+requestURI+"  -->  "+inDocroot+" permission denied (out of docroot) [403]");
					exchange.sendResponseHeaders(403,-1);
				}
    		}
    	}
        catch(Throwable e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500,-1);
        } 
        finally {
        	exchange.close();
        }
    }

	/**
	 * Sends a fixed installation-confirmation page with status 200. Failures are only logged, so
	 * handle() still closes the exchange.
	 */
	public void sendDefaultPage(HttpExchange exchange)
	{
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
			sb.append("<html>\n");
			sb.append("<head>\n");
			sb.append("<title>RIA Helper v1.0.14 - by ExampleSoft</title>\n");
			sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
			sb.append("</head>\n");
			sb.append("<body bgcolor=\"#FFFFFF\" text=\"#666666\">\n");
			sb.append("<div align=\"center\">\n");
			sb.append("<p><font size=\"2\" face=\"Verdana, Arial, Helvetica, sans-serif\">\n");
			sb.append("<p>&nbsp;</p>\n");
			sb.append("<strong>The <font color=\"#FF0000\">RIA Helper v1.0.14</font> has been correctly installed.</strong>\n");
			sb.append("</font></p>\n");
			sb.append("<p>&nbsp;</p>\n");
			sb.append("<hr width=\"50%\">\n");
			sb.append("<p> <font size=\"1\" face=\"Verdana, Arial, Helvetica, sans-serif\">\n");
			sb.append("Copyright 2002-2023, ExampleSoft. All rights reserved.\n");
			sb.append("<br/>\n");
			sb.append("<a href=\"https://www.examplesoft.example\">\n");
			sb.append("<strong><font color=\"#FF0000\">www.examplesoft.example</font></strong>\n");
			sb.append("</a>\n");
			sb.append("</font></p>\n");
			sb.append("</div>\n");
			sb.append("</body>\n");
			sb.append("</html>\n");
			String html = sb.toString();
			sendText(html,exchange);
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.error("Error while sending default web server page to HTTP response. Exception: "+e.toString());
        }
	}
	
}
