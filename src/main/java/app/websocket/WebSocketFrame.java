/*
 * Models one WebSocket frame and converts it to and from the RFC 6455 wire format. read parses the
 * two header bytes, any extended length and the masking key from a stream, then reads and unmasks
 * the payload. write emits the header with the smallest length encoding that fits, then the
 * payload, masked with a fresh key when the masked flag is set. createText builds a final text
 * frame from a string, and setPayload keeps payloadLength in step with the payload array.
 */
package app.websocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

public class WebSocketFrame 
	implements Cloneable
{
	protected boolean   fin; 
	protected byte      opcode;
	protected boolean   masked;
	/**
	 * Holds the length declared in the header after read, or the payload array length after
	 * setPayload; write uses payload.length directly.
	 */
	protected long      payloadLength;
	/**
	 * Four bytes, replaced by the key read from the stream when a masked frame is read.
	 */
	protected byte[]    maskingKey;
	protected byte[]    payload;

	public WebSocketFrame()
	{
		fin           = true;
		opcode        = 0;
		masked        = false;
		payloadLength = 0;
		maskingKey    = new byte[4];
		payload       = null;
	}

	/**
	 * Encodes the text as UTF-8 and marks the frame final with opcode 1 (text); on any exception
	 * the stack trace is printed and null is returned.
	 */
	public static WebSocketFrame createText(String text, boolean masked)
	{
		try
		{
			WebSocketFrame frame = new WebSocketFrame();
			
			frame.setOpcode((byte) 1);
			frame.setPayload(text.getBytes("utf-8"));
			frame.setMasked(masked);
			frame.setFin(true);
			
			return frame;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}	
	
		return null;
	}
	
	@Override 
	public Object clone()
	{
		WebSocketFrame frame = new WebSocketFrame();
		frame.copyFrom(this); 
		return frame;
	}
	
	/**
	 * Both arrays are copied, so a clone can be changed without affecting the source frame; an
	 * array that is null in the source stays null.
	 */
	public void copyFrom(WebSocketFrame src)
	{
		fin           = src.fin; 
		opcode        = src.opcode;
		masked        = src.masked;
		payloadLength = src.payloadLength;
		maskingKey    = null;
		if(src.maskingKey != null)
		{
			maskingKey = Arrays.copyOf(src.maskingKey, src.maskingKey.length);
		}
		payload = null;
		if(src.payload != null)
		{
			payload = Arrays.copyOf(src.payload, src.payload.length);
		}
	}
	
	/**
	 * Returns false when the stream ended before the first or second header byte; a stream that
	 * ends later, inside the length, key or payload, raises EOFException from readFully instead.
	 */
	public boolean read(InputStream inputStream, WebSocketExchange exchange) 
			throws IOException
	{
		int      nRead = -1;	
		boolean  eof   = false;
		
		// first byte: FIN flag and opcode
		nRead = inputStream.read();
		if(nRead != -1)
		{
			byte c = (byte)nRead;
			// For example, 0x81 gives fin true and opcode 1, a final text frame; the three bits
			// between them are dropped.
			fin    = (  (c & 0x80) != 0);
	    	opcode = (((byte)(c & 0x0F)));
		}
		else
		{
			eof = true;
		}

		// second byte: mask flag and payload length
	    nRead = inputStream.read();
	    if(nRead != -1)
	    {
	    	byte c = (byte)nRead;
	    	masked        = ((  c & 0x80) == 0x80);
	    	payloadLength = ((    (c & 0x7F)));
	    	if(payloadLength == 126)
	    	{
	    		// 16-bit extended payload length
	    		byte[] lenBs = readFully(inputStream, 2);
	    		// Big-endian; the masks undo sign extension of negative bytes, so 0x01 0x2C gives
	    		// 300 and 0xFF 0xFF gives 65535.
	    		payloadLength = (  ((long)lenBs[0] << 8) & 0xFF00L
		    			         | ((long)lenBs[1]     ) & 0x00FFL);
	    	}
	    	else if(payloadLength == 127)
	    	{
	    		// 64-bit extended payload length
	    		byte[] lenBs = readFully(inputStream, 8);
		    	// A set top bit makes this value negative, which the range check below rejects.
		    	payloadLength = (  ((long)lenBs[0] << 56) & 0xff00000000000000L
			                     | ((long)lenBs[1] << 48) & 0x00ff000000000000L
			                     | ((long)lenBs[2] << 40) & 0x0000ff0000000000L
				     			 | ((long)lenBs[3] << 32) & 0x000000ff00000000L
				     			 | ((long)lenBs[4] << 24) & 0x00000000ff000000L
				     			 | ((long)lenBs[5] << 16) & 0x0000000000ff0000L
				     			 | ((long)lenBs[6] << 8 ) & 0x000000000000ff00L
		    			         | ((long)lenBs[7]      ) & 0x00000000000000FFL); 
	    	}
	    }
	    else
	    {
	    	eof = true;
	    }

		// Lengths must fit an int because the payload is held in one array.
		if(payloadLength < 0 || payloadLength > Integer.MAX_VALUE)
			throw new IOException("Unsupported websocket frame payload length: " + payloadLength);

		if(masked)
			maskingKey = readFully(inputStream, 4);
		
		if(payloadLength > 0)
		{
			payload = readFully(inputStream, (int)payloadLength);
	
			// unmask the payload
			if(masked)
			{
				for(int i = 0; i < payload.length; i++)
		    	{
		    		// Each byte is XORed with key byte i mod 4, so with key 0x11 0x22 0x33 0x44
		    		// the fifth payload byte uses 0x11 again; applying the same XOR twice restores
		    		// the original bytes.
		    		payload[i] = (byte)(payload[i] ^ maskingKey[i % 4]);
		    	}
			}
		}
		
		return !eof;
	}

	// reads until length bytes are read, and fails if the stream ends first. The buffer grows as
	// the bytes arrive, so a large declared length takes no more memory than what was received.
	private static byte[] readFully(InputStream is, int length) 
			throws IOException
	{
		byte[] buffer = new byte[Math.min(length, 65536)];
		
	    int totalRead = 0;
	    int read = 0;
	    
	    do
	    {
	    	int n;
	    
	    	if(totalRead == buffer.length)
	    		buffer = Arrays.copyOf(buffer, (int)Math.min(length, 2L * buffer.length));
	    	n = is.read(buffer, totalRead, buffer.length - totalRead);
	    	// A return of -1 ends the loop and leads to the EOFException below; a read of zero
	    	// bytes just loops again.
	    	if(n >= 0) totalRead += n;
	    	read = n;
	    } while(totalRead < length && read != -1);

	    if(totalRead < length)
	    	throw new EOFException("Websocket frame ends after " + totalRead + " of " + length + " bytes");

	    return buffer;
	  }

	public void setFin(boolean fin)
	{
		this.fin = fin;
	}
	
	public byte getOpcode()
	{
		return this.opcode;
	}

	public void setOpcode(byte opcode)
	{
		this.opcode = opcode;
	}

	public void setMasked(boolean masked)
	{
		this.masked = masked;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public String getText()
	{
		// Returns null when there is no payload; bytes that fail to decode leave the empty string.
		if(payload == null)
			return null;
		
		String text = ""; 
		try
		{
			text = new String(payload, "utf-8");
		}
		catch(Exception e) {}
		
		return text;
	}
	
	public void setPayload(byte[] payload)
	{
		this.payload = payload;
		
		if(this.payload != null)
			this.payloadLength = this.payload.length;
		
		else 
			this.payloadLength = 0;
		
	}

	 public boolean write(OutputStream outputStream, WebSocketExchange exchange) 
			 throws IOException
	 {
		 byte     byteVal;
		 int      tempVal;
		 boolean  status = true;
	    
		 // FIN flag is always set
		 byteVal = (byte)0x80;
		 
		 // Opcodes 1 (text), 2 (binary) and 10 (pong) are accepted; any other opcode sets status
		 // false, so the first header byte is skipped and write returns false.
		 switch (this.opcode)
		 {
			case 1:
			   tempVal = 0x01;
			   break;
			   
			case 2:
			   tempVal = 0x02;
			   break;
			   
			case 10:
			   tempVal = 0x0A;
			   break;
			   
			default:
			   tempVal = 0x00;
			   status  = false;
			   break;
		 }
		 
		 byteVal |= tempVal;
		 
		 if(status)
			 outputStream.write(byteVal);

		 tempVal = 0x00;
		 if(this.masked)
			tempVal = 0x80;

		// Up to 125 bytes fit in the 7 length bits next to the mask bit.
		if(this.payload.length <= 125)
		{
			outputStream.write((byte)(tempVal | (byte)(this.payload.length & 0xFF)));
		}
		else if(this.payload.length <= 65535)
		{
			// 126 flags a 16-bit big-endian length, so a 300-byte payload is sent as 0x7E, 0x01,
			// 0x2C.
			outputStream.write((byte)(tempVal | 0x7E));
		    outputStream.write((this.payload.length >> 8) & 0xFF);
		    outputStream.write((this.payload.length     ) & 0xFF);
		}
		else if(this.payload.length > 65535)
		{
			// 127 flags a 64-bit length; the upper four bytes are zero because an array length
			// fits in 32 bits.
			outputStream.write((byte)(tempVal | 0x7F));
		    outputStream.write(0x00);
		    outputStream.write(0x00);
		    outputStream.write(0x00);
		    outputStream.write(0x00);
		    outputStream.write((this.payload.length >> 24) & 0xFF);
		    outputStream.write((this.payload.length >> 16) & 0xFF);
		    outputStream.write((this.payload.length >>  8) & 0xFF);
		    outputStream.write((this.payload.length      ) & 0xFF);
		}

		if(this.masked)
		{
			// masking key derived from the current time
			Date    dt  = new Date();
			int     val = (int)dt.getTime(); 

			byte[] maskBs = new byte[] { 
				(byte)((val >> 24) & 0xFF),
				(byte)((val >> 16) & 0xFF),
				(byte)((val >>  8) & 0xFF),
				(byte)((val      ) & 0xFF)
			};
			
			// The key bytes follow the length and come before the payload, the same order that
			// read expects.
			outputStream.write((val >> 24) & 0xFF);
			outputStream.write((val >> 16) & 0xFF);
			outputStream.write((val >>  8) & 0xFF);
			outputStream.write((val      ) & 0xFF);
			
			for(int i = 0; i < this.payload.length; i++)
			{
				outputStream.write((byte)(this.payload[i] ^ maskBs[i % 4]));
			}
		}
		else
		{
			for(int i = 0; i < this.payload.length; i++)
			{
				outputStream.write(this.payload[i]);
			}
		}
		return status;
	}	
}
