/*
 * Runs one WebSocket connection over a JDK HttpServer exchange. serve() takes the raw socket
 * streams out of the exchange by reflection and answers the upgrade request with a hand-written
 * 101 response. It then starts three threads and blocks until the connection ends. A receiver
 * thread reads frames into incomingFrames; a notifier thread takes them off, answers ping and
 * close, and passes them to listeners; a sender thread writes whatever sendFrame queued in
 * outgoingFrames. The closed flag, set by shutdown() under stateLock, stops all three loops and
 * releases serve() so it can report onClose.
 */
package app.websocket;

import com.sun.net.httpserver.HttpExchange;

import it.drarivo.riahelper.util.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class WebSocketExchange {
	
	/**
	 * The constructor reads and increments this under lock, so exchanges built at the same time
	 * still get distinct ids counting up from 0.
	 */
	protected static long nextId = 0;
	protected static final Object lock = new Object();
	
	protected long id;
	protected HttpExchange exchange;
	protected InputStream input;
	protected OutputStream output;
	protected String acceptKey = "";
	protected ReceiverThread receiver;
	protected SenderThread sender;
	protected ReceiverNotifierThread notifier;
	/**
	 * This is the loop condition for the three worker threads and for awaitClose(). An
	 * InterruptedException clears a thread's interrupt flag, so this flag is what actually ends a
	 * loop after shutdown().
	 */
	protected boolean closed = false;
	protected final Object stateLock = new Object();
	/**
	 * The receiver thread fills this and the notifier thread drains it, so slow listeners do not
	 * hold up reading from the socket.
	 */
	protected final LinkedBlockingDeque<WebSocketFrame> incomingFrames = new LinkedBlockingDeque<WebSocketFrame>();
	/**
	 * sendFrame() fills this from any thread and the sender thread drains it in order. Frames
	 * queued before startThreads() wait here.
	 */
	protected final LinkedBlockingDeque<WebSocketFrame> outgoingFrames = new LinkedBlockingDeque<WebSocketFrame>();
	protected final ArrayList<WebSocketListener> listeners = new ArrayList<WebSocketListener>();

	public WebSocketExchange(HttpExchange exchange) {
		this.exchange = exchange;
		synchronized(lock) {
			this.id = nextId++;
		}
	}
	
	public long getId() {
		return id;
	}
	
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
	 * Runs on the notifier thread. Ping and close are answered first, and then every frame,
	 * control frames included, still goes to each listener in registration order.
	 */
	protected void dispatchFrame(WebSocketFrame frame) {
		handleControlFrame(frame);
		ArrayList<WebSocketListener> listeners = copyListeners();
		for (int i = 0; listeners!=null && i < listeners.size(); i++) {
			WebSocketListener listener = listeners.get(i);
			listener.onFrame(this, frame);
		}
	}
	
	protected void notifyOpened() {
		ArrayList<WebSocketListener> listeners = copyListeners();
		for (int i = 0; listeners!=null && i < listeners.size(); i++) {
			WebSocketListener listener = listeners.get(i);
			listener.onOpen(this);
		}
	}

	protected void notifyClosed() {
		ArrayList<WebSocketListener> listeners = copyListeners();
		for (int i = 0; listeners!=null && i < listeners.size(); i++) {
			WebSocketListener listener = listeners.get(i);
			listener.onClose(this);
		}
	}
	
	/**
	 * Only queues the frame and returns at once; the sender thread writes it, so any thread,
	 * including a listener, may call this.
	 */
	public void sendFrame(WebSocketFrame frame) {
		outgoingFrames.addLast(frame);
	}
	
	/**
	 * A close frame ends the whole exchange through shutdown(), which also interrupts the calling
	 * notifier thread. A ping queues a pong. Returns true for those two opcodes and false
	 * otherwise.
	 */
	protected boolean handleControlFrame(WebSocketFrame frame) {
		boolean handled = false;
		switch(frame.getOpcode()) {
		case 8: { // connection close
			Logger.info("WebSocketExchange ["+getId()+"] connection close received");
			shutdown();
			handled = true;
			break;
		}
		case 9: { // ping
			// PING received, return a pong
			Logger.info("WebSocketExchange ["+getId()+"] PING received, answer PONG");
			WebSocketFrame pongFrame = new WebSocketFrame();
			// Server-to-client frames are unmasked. The pong echoes the ping payload, which read()
			// leaves null when it is empty.
			pongFrame.setMasked(false);
			pongFrame.setOpcode((byte) 10);
			pongFrame.setPayload(frame.getPayload() != null ? frame.getPayload() : new byte[0]);
			sendFrame(pongFrame);
			handled = true;
			break;
		}
		default: {
			break;
		}
		}
		return handled;
	}
	
	/**
	 * Reads the JDK internal exchange's raw socket streams by reflection. This lets the
	 * hand-written 101 response and the frames bypass HttpExchange's own response framing. Fails
	 * when the runtime denies that access.
	 */
	private void extractStreams() throws IOException {
		try {
			Class exchangeClass;
			// getDeclaredField only finds fields that the named class itself declares, so the
			// lookup must use whichever implementation class the exchange actually is, HTTPS or
			// plain.
			if (exchange.getClass()==Class.forName("sun.net.httpserver.HttpsExchangeImpl"))
				exchangeClass = Class.forName("sun.net.httpserver.HttpsExchangeImpl");
			else
				exchangeClass = Class.forName("sun.net.httpserver.HttpExchangeImpl");
			// HttpExchangeImpl
			Field impl = exchangeClass.getDeclaredField("impl");
			impl.setAccessible(true);
			Object val = impl.get(exchange);
			// ExchangeImpl
			Class exchangeImplClass = Class.forName("sun.net.httpserver.ExchangeImpl");
			Field ros = exchangeImplClass.getDeclaredField("ros");
			ros.setAccessible(true);
			Object rosVal = ros.get(val);
			Field ris = exchangeImplClass.getDeclaredField("ris");
			ris.setAccessible(true);
			Object risVal = ris.get(val);
			// Output is buffered, so sendHandshake() and the sender thread must flush before their
			// bytes reach the client.
			this.output = new BufferedOutputStream((OutputStream)rosVal);
			this.input = (InputStream)risVal;
		}
		catch(Exception e) {
			e.printStackTrace();
			// Rethrowing as IOException makes serve() fail before any handshake is written.
			throw new IOException("Cannot take over the exchange's streams", e);
		}
	}
	
	/**
	 * Derives the Sec-WebSocket-Accept value: the trimmed client key plus the handshake's fixed
	 * GUID, hashed with SHA-1 and Base64-encoded. If the key header is missing or the digest
	 * fails, acceptKey keeps its initial value.
	 */
	private void computeAcceptKey() {
		String wsKey = exchange.getRequestHeaders().getFirst("sec-websocket-key");
		if (wsKey!=null) {
			String keyWithGuid = wsKey.trim().concat("258EAFA5-E914-47DA-95CA-C5AB0DC85B11");
			byte[] sha1 = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				sha1 = md.digest(keyWithGuid.getBytes("us-ascii"));
                this.acceptKey = java.util.Base64.getEncoder().encodeToString(sha1);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs extractStreams() and computeAcceptKey() to have run first. The blank line ends the
	 * header block, and the flush is required because output is buffered.
	 */
	public void sendHandshake() throws IOException {
		output.write("HTTP/1.1 101 Switching Protocols\r\n".getBytes());
		output.write("Upgrade: websocket\r\n".getBytes());
		output.write("Connection: Upgrade\r\n".getBytes());
		String acceptHeader = "Sec-WebSocket-Accept: "+acceptKey+"\r\n";
		output.write(acceptHeader.getBytes());
		output.write("\r\n".getBytes());
		output.flush();
	}
	
	protected void startThreads() {
		this.receiver = new ReceiverThread();
		this.receiver.start();
		this.sender = new SenderThread();
		this.sender.start();
		this.notifier = new ReceiverNotifierThread();
		this.notifier.start();
	}
	
	/**
	 * Blocks the serving thread until closed is set. The one-second timeout rechecks the flag even
	 * when no notifyAll() arrives.
	 */
	protected void awaitClose() {
		while(!closed && !Thread.currentThread().isInterrupted()) {
			synchronized(stateLock) {
				try {
					stateLock.wait(1000);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Can run on the receiver or notifier thread or in any caller. The interrupts unblock threads
	 * waiting in takeFirst(), and notifyAll() releases awaitClose() at once.
	 */
	protected void shutdown() {
		synchronized(stateLock) {
			closed = true;
			if (receiver!=null)
				receiver.getThread().interrupt();
			if (sender!=null)
				sender.getThread().interrupt();
			if (notifier!=null)
				notifier.getThread().interrupt();
			stateLock.notifyAll();
		}
	}
	
	/**
	 * Runs on the HTTP handler's thread and returns only after the connection ends. Listeners get
	 * onOpen before the 101 response is written, so frames they send then stay queued until the
	 * sender thread starts. The threads start only after the handshake, so no frame goes out
	 * before it.
	 */
	public void serve() throws IOException {
		closed = false;
		extractStreams();
		computeAcceptKey();
		notifyOpened();
		sendHandshake();
		startThreads();
		awaitClose();
		notifyClosed();
	}

	private class ReceiverThread implements Runnable {
		private Thread thread;
		public void start() {
			thread = new Thread(this,"WSReceiverThread");
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
		public Thread getThread() {
			return thread;
		}
		@Override
		public void run() {
			// An IOException or a failed read ends the exchange. Any other exception is printed,
			// and the loop reads the next frame.
			while (!Thread.currentThread().isInterrupted() && !closed) {
				try {
					WebSocketFrame frame = new WebSocketFrame();
					boolean ok = frame.read(input,WebSocketExchange.this);
					if (ok)
						incomingFrames.addLast(frame);
					else {
						Logger.error("Failed to read WebSocketFrame. Terminating exchange...");
						shutdown();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					shutdown();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("WSReceiver exited.");
		}
	}

	private class ReceiverNotifierThread implements Runnable {
		private Thread thread;
		public void start() {
			thread = new Thread(this,"WSReceiverNotifierThread");
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
		public Thread getThread() {
			return thread;
		}
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted() && !closed) {
				try {
					// Blocks until a frame arrives. The interrupt from shutdown() surfaces here as
					// an exception, and then the closed flag ends the loop.
					WebSocketFrame readFrame = incomingFrames.takeFirst();
					dispatchFrame(readFrame);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("WSReceiverNotifier exited.");
		}
	}

	private class SenderThread implements Runnable {
		private Thread thread;
		public void start() {
			thread = new Thread(this,"WSSenderThread");
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
		public Thread getThread() {
			return thread;
		}
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted() && !closed) {
				try {
					WebSocketFrame frameToSend = outgoingFrames.takeFirst();
					if (frameToSend!=null) {
						// Each frame is flushed because output is buffered. A write failure is
						// printed, and the thread keeps taking frames until closed is set.
						frameToSend.write(output,WebSocketExchange.this);
						output.flush();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("WSSender exited.");
		}
	}
	
}
