/*
 * Handles JSON requests that arrive as WebSocket text frames, and answers each known request type
 * with a response frame on the same exchange. onFrame parses the frame text into a JsonMessage and
 * picks a handler by its message type string. Each handler shows the helper's busy icon, builds a
 * data map, wraps it in a JsonMessage whose type is the request type with RQ replaced by RSP, and
 * sends it as an unmasked text frame. Open and close events are only logged, and any failure while
 * parsing or handling is caught and logged in onFrame.
 */
package app.exchange;

import app.config.JsonMessage;
import app.websocket.WebSocketExchange;
import app.websocket.WebSocketFrame;
import app.websocket.WebSocketListener;

import it.drarivo.riahelper.RIAHelper;
import it.drarivo.riahelper.util.ClientUtil;
import it.drarivo.riahelper.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class WebSocketRequestHandler 
	implements WebSocketListener 
{ 
	
	public WebSocketRequestHandler() 
	{
	}

	@Override
	public void onOpen(WebSocketExchange exchange)
	{
		Logger.info("WebSocketExchange [" + exchange.getId() + "] - onOpen()");
		
	}

	@Override
	public void onClose(WebSocketExchange exchange)
	{
		Logger.info("WebSocketExchange [" + exchange.getId() + "] - onClose()");
	}

	@Override
	public void onFrame(WebSocketExchange exchange, WebSocketFrame frame)
	{
		Logger.info("WebSocketExchange [" + exchange.getId() + "] - onMessage(), opCode: " + frame.getOpcode());
		
		// only text frames carry JSON requests
		if(frame.getOpcode() == 1)
		{
			String jsonMsg = frame.getText();
		
			// Catching Throwable keeps a malformed or failing request from propagating out of the
			// listener; a null message type, a missing field or a wrong cast all end here as a
			// logged error.
			try
			{
				JsonMessage request = JsonMessage.fromJson(jsonMsg);
				
				// Message types other than the four below get no response at all.
				if(request.getMsgType().equals("MSG_GETAPPINFO_RQ"))
				{
					this.handleGetAppInfo(request, exchange);
				}			
				else if(request.getMsgType().equals("MSG_GETOSINFO_RQ"))
				{
					this.handleGetOsInfo(request, exchange);
				}
				else if(request.getMsgType().equals("MSG_GETJAVAINFO_RQ"))
				{
					this.handleGetJavaInfo(request, exchange);
				}
				else if(request.getMsgType().equals("MSG_LAUNCHJNLP_RQ"))
				{
					this.handleLaunchJnlp(request, exchange);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				Logger.error("Exception while managing websocket message: " + e.toString() + " [" + e.getMessage() + "]");
			}
		}
	}

	protected void handleGetAppInfo(JsonMessage request, WebSocketExchange exchange)
	{
		Logger.info("MSG_GETAPPINFO_RQ message received");
		
		RIAHelper.getInstance().showBusyIcon();
			
		HashMap<String,Object> dataMap = new HashMap<String,Object>();
		
		JsonMessage response = new JsonMessage();
		
		response.setMsgType("MSG_GETAPPINFO_RSP");
		response.setDataMap(dataMap);
		
		dataMap.put("status",           "OK");
		dataMap.put("appManufacturer",  "ExampleVendor");
		dataMap.put("appShortName",     "RIAHelper");
		dataMap.put("appVersion",       "1.0.14");
		
		// The second argument false sends the response unmasked.
		exchange.sendFrame(WebSocketFrame.createText(response.toJson(), false));
		Logger.info("MSG_GETAPPINFO_RSP message enqueued for sending");
	}	

	protected void handleGetOsInfo(JsonMessage request, WebSocketExchange exchange)
	{
		Logger.info("MSG_GETOSINFO_RQ message received");
		
		RIAHelper.getInstance().showBusyIcon();
			
		HashMap<String,Object> dataMap = ClientUtil.getOsProperties();
		
		dataMap.put("status", "OK");
		
		JsonMessage response = new JsonMessage();
		
		response.setMsgType("MSG_GETOSINFO_RSP");
		response.setDataMap(dataMap);
		
		exchange.sendFrame(WebSocketFrame.createText(response.toJson(), false));
		Logger.info("MSG_GETOSINFO_RSP message enqueued for sending");
	}	

	protected void handleGetJavaInfo(JsonMessage request, WebSocketExchange exchange)
	{
		Logger.info("MSG_GETJAVAINFO_RQ message received");
	
		RIAHelper.getInstance().showBusyIcon();
		
		Logger.info("Detecting current JRE props...");
		
		HashMap<String,Object> dataMap = ClientUtil.getBestJreProps(RIAHelper.getInstance().getSettings());
		// An empty map from getBestJreProps means no usable JRE was found, so the reply reports
		// status KO with a reason instead of failing.
		if(dataMap.isEmpty())
		{
			Logger.error("Failed to detect JRE props to use");
			
			dataMap.put("status",        "KO");
			dataMap.put("statusDetails", "Failed to detect existing Java");
		}
		else
		{
			Logger.info("JRE props detected");
			
			// local command paths are not sent to the client
			dataMap.remove("jreJavaCmd");
			dataMap.remove("jreJavaWSCmd");
			
			dataMap.put("status",  "OK");
		}
			
		Logger.info("Detecting current OS props...");
		
		// OS properties are merged in on both branches, so even a KO reply carries them; a key
		// present in both maps takes the OS value.
		dataMap.putAll(ClientUtil.getOsProperties());
		
		Logger.info("OS props detected.");

		JsonMessage response = new JsonMessage();
		response.setMsgType("MSG_GETJAVAINFO_RSP");
		response.setDataMap(dataMap);
		
		exchange.sendFrame(WebSocketFrame.createText(response.toJson(), false));
		Logger.info("MSG_GETJAVAINFO_RSP message enqueued for sending");
	}

	protected void handleLaunchJnlp(JsonMessage request, WebSocketExchange exchange)
	{
		// Raw Map: each field is cast to String, so a non-string value throws ClassCastException,
		// which onFrame catches; absent keys give null values that are passed on.
		Map             msgDataMap = request.getDataMap();
			
		HashMap<String,Object> dataMap = new HashMap<String,Object>();
		
		String jnlpURL      = (String)msgDataMap.get("jnlpURL");
		String shortcutName = (String)msgDataMap.get("shortcutName");
		String shortcutExt  = (String)msgDataMap.get("shortcutExt");
	
		Logger.info("MSG_LAUNCHJNLP_RQ message received [JNLP URL = " + jnlpURL + "]");
		
		RIAHelper.getInstance().showBusyIcon();
		
		// dataMap starts empty and is handed to launchJnlp; whatever it holds afterwards is the
		// whole response data, and no status key is added here, unlike the other handlers.
		ClientUtil.launchJnlp(RIAHelper.getInstance().getSettings(),
				 jnlpURL,
				 dataMap,
				 shortcutName,
				 shortcutExt);
			
		JsonMessage response = new JsonMessage();
			
		response.setMsgType("MSG_LAUNCHJNLP_RSP");
		response.setDataMap(dataMap);
			
		exchange.sendFrame(WebSocketFrame.createText(response.toJson(), false));
		Logger.info("MSG_LAUNCHJNLP_RSP message enqueued for sending");
	}	
}
