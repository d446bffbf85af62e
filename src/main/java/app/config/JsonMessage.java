package app.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON messages RIAHelper
 * <p>
 * A message is made of a type and a map of payload values.
 */
@SuppressWarnings("unused") // this is used via gson
public class JsonMessage {

	/**
	 * The type of message
	 */
	private String msgType = "";

	/**
	 * The message payload
	 */
	private Map<String, Object> dataMap = new HashMap<>();

	/**
	 * @return the msg type
	 */
	public String getMsgType() { return msgType; }
	/**
	 * @return the data map
	 */
	public Map<String, Object> getDataMap() { return dataMap; }
	/**
	 * @param msgType the msg type
	 */
	public void setMsgType(String msgType) { this.msgType = msgType; }
	/**
	 * @param dataMap the data map
	 */
	public void setDataMap(Map<String, Object> dataMap) { this.dataMap = dataMap; }

	/**
	 * Deserialize this object from a JSON string.
	 * 
	 * @param json JSON string to parse
	 * @return the object correctly parsed
	 * @throws JsonSyntaxException in case of JSON syntax errors
	 */
	public static JsonMessage fromJson(String json) throws JsonSyntaxException {
		// Gson maps the msgType and dataMap fields by name, so renaming either changes the JSON
		// keys. Numbers inside dataMap come back as Double.
		Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.create();
		// An empty string or the literal null yields null rather than a message.
		return gson.fromJson(json, JsonMessage.class);
	}

	/**
	 * Serialize this object to a JSON string.
	 * 
	 * @return the JSON string
	 */
	public String toJson() {
		// HTML escaping is off, so characters such as < > & and = are written as-is instead of as
		// unicode escapes.
		Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.create();
		return gson.toJson(this);
	}

}
