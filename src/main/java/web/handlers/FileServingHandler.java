/*
 * Base HTTP handler that collects request parameters and offers helpers for sending text and
 * files. handle() stores a map under the GetPostParameters exchange attribute and fills it from
 * the query string and then, for POST, from the first body line. It then reads the rest of the
 * body to its end, and subclasses call it before they answer. sendFile() answers 304 when the file
 * is not newer than If-Modified-Since. Otherwise it streams the file with Last-Modified, Expires
 * and Cache-Control headers, plain, deflated or gzipped according to zipMode.
 */
package web.handlers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import it.drarivo.riahelper.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class FileServingHandler implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// A fresh map is made for each request. POST values are added after query values, so a
		// name that appears in both keeps the POST value.
		exchange.setAttribute("GetPostParameters",new HashMap<String,String>());
		parseQueryParameters(exchange);
		parsePostParameters(exchange);
		InputStream requestBody = exchange.getRequestBody();
		// Drains whatever the POST parser left, or the whole body for other methods, so the
		// request is fully consumed before a response is sent.
		while (true) {
			int intChar = requestBody.read();
			if (intChar==-1) break;
		}
		requestBody.close();
	}

	private void parseQueryParameters(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String,String> readParams = (Map<String,String>) exchange.getAttribute("GetPostParameters");
		String queryParams = exchange.getRequestURI().getRawQuery();
		parseParameters(queryParams,readParams);
	}

	private void parsePostParameters(HttpExchange exchange) throws IOException {
		if(!"post".equalsIgnoreCase(exchange.getRequestMethod()))
            return;
        @SuppressWarnings("unchecked")
        Map<String,String> readParams = (Map<String,String>) exchange.getAttribute("GetPostParameters");
        InputStreamReader isr =  new InputStreamReader(exchange.getRequestBody(),"utf-8");
        BufferedReader br = new BufferedReader(isr);
        // Only the first line of the body is parsed as parameters; the drain in handle() discards
        // the rest.
        String queryParam = br.readLine();
		parseParameters(queryParam,readParams);
	}

    /**
     * Splits on & and then on =, decoding each side as UTF-8 form encoding. For example,
     * x=1&y=a%20b&z gives x→"1", y→"a b" and z→null. Only the first two parts count, so a=b=c
     * gives a→"b"; a repeated name keeps its last value, and null text adds nothing.
     */
    private void parseParameters(String paramsText, Map<String,String> readParams) throws UnsupportedEncodingException
    {
    	if (paramsText!=null) {
	    	String[] queryParams = paramsText.split("[&]");
	    	for(String param:queryParams) {
	            String[] paramParts = param.split("[=]");
	            String paramName = null;
	            String paramValue = null;
	            if (paramParts.length>0)
					paramName = URLDecoder.decode(paramParts[0],"utf-8");
	            if (paramParts.length>1)
					paramValue = URLDecoder.decode(paramParts[1],"utf-8");
	            readParams.put(paramName,paramValue);
	    	}
    	}
    }
	
	public void setContentType(HttpExchange exchange,String contentType)
	{
		Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type",contentType);
	}
	
	/**
	 * Encodes the text as UTF-8 and sends 200 with the exact byte length. The body stream is not
	 * closed here, so the caller must close the exchange.
	 */
	public void sendText(String text,HttpExchange exchange)
	{
		try {
			byte[] messageBytes = text.getBytes("UTF-8");
			exchange.sendResponseHeaders(200,messageBytes.length);
        	OutputStream os = exchange.getResponseBody();
        	os.write(messageBytes,0,messageBytes.length);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	public void sendFile(File file,HttpExchange exchange,int zipMode)
	{
		FileInputStream fis = null;
		try {
			String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Controllo se il file richiesto è stato aggiornato
			// Recupero la data nella richiesta
			long browserLastModifiedTimestamp = 0;
   	        // A missing or unparsable header leaves the timestamp at 0, which turns off the 304
   	        // check below.
   	        String browserLastModifiedHeader = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			if (browserLastModifiedHeader!=null)
			{
				try {
			        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			        dateFormat.setLenient(true);
			        browserLastModifiedTimestamp = dateFormat.parse(browserLastModifiedHeader).getTime();
				}
				catch(Exception e) {
					// Ignora...
					;
				}
			}
			// Recupero la data dell'ultima modifica sul file richiesto
			long lastModifiedTimestamp = file.lastModified();
			// Calcolo la data di scadenza della risorsa richiesta
			long expiresTimestamp = lastModifiedTimestamp + 31449600000L; // 52 settimane
			// Data corrente (data e ora correnti)
			long nowTimestamp = System.currentTimeMillis();
			// Converto i timestamp in date
			Date lastModified = new Date(lastModifiedTimestamp);
			Date expires = new Date(expiresTimestamp); 
			Date now =  new Date(nowTimestamp);
			// Converto le date in stringa
			DateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String lastModifiedString = httpDateFormat.format(lastModified);
			String expiresString = httpDateFormat.format(expires);
			String nowString = httpDateFormat.format(now);
			// Fisso e confronto
        	long browserLastModifiedDateSeconds = browserLastModifiedTimestamp/1000;
        	long timeStampSeconds = lastModifiedTimestamp/1000;
			if (browserLastModifiedDateSeconds>0 && timeStampSeconds<=browserLastModifiedDateSeconds)
			{
				Logger.info("  status: 304");
				exchange.getResponseHeaders().set("Date",nowString);
				exchange.sendResponseHeaders(304,-1);
			}
			else
			{
				int fileSize = (int)file.length();
				// The cache headers are set before sendResponseHeaders(), because headers cannot
				// change once they are sent.
				exchange.getResponseHeaders().set("Date",nowString);
				exchange.getResponseHeaders().set("Last-Modified",lastModifiedString);
				exchange.getResponseHeaders().set("Expires",expiresString);
				exchange.getResponseHeaders().set("Cache-Control","Public");
				// Procedo con l'invio normale
				fis = new FileInputStream(file);
				OutputStream os = exchange.getResponseBody();
				if (zipMode==0)
				{
					Logger.info("  status: 200, content-length: "+fileSize);
					exchange.sendResponseHeaders(200,fileSize);
					byte[] buf = new byte[1024*32];
					int readLength = 0;
					while ((readLength=fis.read(buf))>0)
					{
						os.write(buf,0,readLength);
					}
				}
				else if (zipMode==1)
				{
					Logger.info("  status: 200, content-length: undefined (chunked)");
					exchange.getResponseHeaders().set("Content-Encoding","deflate");
					// Length 0 makes the server send the body chunked, since the compressed size
					// is not known in advance.
					exchange.sendResponseHeaders(200,0);
					Deflater deflater = null;
					if (userAgent!=null && userAgent.indexOf("Trident")!=-1)
					{
						// Deflate senza header zlib per Internet Explorer
						deflater = new Deflater(Deflater.DEFAULT_COMPRESSION,true);
					}
					else
					{
						deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
					}
	        		DeflaterOutputStream dos = new DeflaterOutputStream(os,deflater);
					byte[] buf = new byte[1024*32];
					int readLength = 0;
					while ((readLength=fis.read(buf))>0)
					{
						dos.write(buf,0,readLength);
					}
					// finish() writes the remaining compressed data, and close() also closes the
					// response body stream.
					dos.finish();
					dos.flush();
					dos.close();
				}
				else if (zipMode==2)
				{
					Logger.info("  status: 200, content-length: undefined (chunked)");
					exchange.getResponseHeaders().set("Content-Encoding","gzip");
					exchange.sendResponseHeaders(200,0);
					GZIPOutputStream dos = new GZIPOutputStream(os);
					byte[] buf = new byte[1024*32];
					int readLength = 0;
					while ((readLength=fis.read(buf))>0)
					{
						dos.write(buf,0,readLength);
					}
					// finish() appends the gzip trailer before the stream is closed.
					dos.finish();
					dos.flush();
					dos.close();
				}
			}
        } catch(Exception e) {
            // Errors are only logged, and the calling handler still closes the exchange.
            e.printStackTrace();
            Logger.error("Error while sending file content (UNCOMPRESSED) to HTTP response. Exception: "+e.toString());
        } finally {
			// Also closed when sending fails half way.
			if (fis!=null)
				try {
					fis.close();
				}
				catch (IOException e) {
				}
        }
	}
	
}
