/*
 * HTTP handler that turns each request into a WebSocket connection and gives it the listeners
 * registered on the handler. handle() copies the current listeners onto a new WebSocketExchange,
 * so listeners added later reach only later connections. It then blocks in serve() until that
 * connection ends and closes the exchange.
 */
package web.handlers;

import com.sun.net.httpserver.HttpExchange;

import app.websocket.WebSocketExchange;
import app.websocket.WebSocketListener;

import java.io.IOException;
import java.util.ArrayList;

public class RiaWebServiceHandler extends FileServingHandler {
	
	protected final ArrayList<WebSocketListener> listeners = new ArrayList<WebSocketListener>();
	
	public void addListener(WebSocketListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<WebSocketListener> copyListeners() {
		synchronized(listeners) {
			return (ArrayList<WebSocketListener>)listeners.clone();
		}
	}
	
    /**
     * Registration order is kept, and the exchange calls the listeners in that order.
     */
    protected void attachListeners(WebSocketExchange wsExchange) {
    	ArrayList<WebSocketListener> listeners = copyListeners();
    	for (int i = 0; listeners!=null && i < listeners.size(); i++) {
    		WebSocketListener listener = listeners.get(i);
    		wsExchange.addListener(listener);
    	}
    }
    
	@Override
	public void handle(HttpExchange exchange) throws IOException {
        try {
        	WebSocketExchange wsExchange = new WebSocketExchange(exchange);
        	attachListeners(wsExchange);
        	wsExchange.serve();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            exchange.close();
        }
    }
	
}
