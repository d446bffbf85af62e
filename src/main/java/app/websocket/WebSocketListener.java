/*
 * Callbacks a WebSocketExchange makes on open, on close and for each received frame.
 */
package app.websocket;

public interface WebSocketListener {

	public void onOpen(WebSocketExchange exchange);

	public void onClose(WebSocketExchange exchange);

	public void onFrame(WebSocketExchange exchange, WebSocketFrame frame);

}
