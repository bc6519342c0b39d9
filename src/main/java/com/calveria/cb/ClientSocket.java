package com.calveria.cb;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ClientSocket.
 */
class ClientSocket {
	
	/** The url prefix. */
	protected String urlPrefix;
	
	/**
	 * Instantiates a new client socket.
	 *
	 * @param urlPrefix the url prefix
	 */
	public ClientSocket(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}
	
	/**
	 * Gets the current time.
	 *
	 * @return the current time
	 */
	public Double getCurrentTime() {
		// Returns -1.0 when the request fails or the reply is not a double.
		InputStream is = sendRequest("getCurrentTime:");
		if(is == null) return -1.0;
		Object obj = getObject(is);
		close(is);
		if(obj instanceof Double) {
			return (Double) obj;
		}
		return -1.0;
	}
	
	/**
	 * Gets the values.
	 *
	 * @param ids the ids
	 * @return the values
	 */
	public Map<Integer, Object> getValues(List<Integer> ids) {
		Map<Integer, Object> values = new HashMap<Integer, Object>();
		
		// Ids are sent comma-separated, e.g. [3, 7] gives "getValues:3,7".
		StringBuffer command = new StringBuffer("getValues:");
		boolean first = true;
		for(Integer id : ids) {
			if(first) {
				first = false;
			} else {
				command.append(",");
			}
			command.append(id);
		}
		InputStream is = sendRequest(command.toString());
		if(is == null) return values;
		// The reply is read as one typed value per requested id, in request order. An unknown type
		// tag stores null for that id.
		for(Integer id : ids) {
			Object obj = getObject(is);
			values.put(id, obj);
		}
		close(is);
		
		return values;
	}
	
	/**
	 * Gets the data ids.
	 *
	 * @return the data ids
	 */
	public Map<Integer, String> getDataIds() {
		Map<Integer, String> dataIds = new HashMap<Integer, String>();
		
		InputStream is = sendRequest("getDataIds:");
		if(is == null) return dataIds;
		// The reply is a count followed by that many id/name pairs. A malformed entry stops the
		// read and returns the pairs already parsed.
		Object obj = getObject(is);
		int nbData = -1;
		if(obj instanceof Integer) {
			nbData = (Integer) obj;
		} else {
			close(is);
			return dataIds;
		}
		for(int i=0; i<nbData; i++) {
			Integer dataId = -1;
			obj = getObject(is);
			if(obj instanceof Integer) {
				dataId = (Integer) obj;
			} else {
				break;
			}
			String dataName = "";
			obj = getObject(is);
			if(obj instanceof String) {
				dataName = (String) obj;
			} else {
				break;
			}
			
			dataIds.put(dataId, dataName);
		}
		close(is);
		
		return dataIds;
	}
	
	/**
	 * Gets the object.
	 *
	 * @param is the is
	 * @return the object
	 */
	private Object getObject(InputStream is) {
		// Each value is a type tag (1 int, 2 double, 3 string, 4 boolean) followed by its data.
		// Any other tag gives null.
		Integer token = getInteger(is);
		switch(token) {
		case 1:
			return getInteger(is);
		case 2:
			return getDouble(is);
		case 3:
			return getString(is);
		case 4:
			return getBoolean(is);
		default:
			return null;
		}
	}
	
	/**
	 * Gets the integer.
	 *
	 * @param is the is
	 * @return the integer
	 */
	private Integer getInteger(InputStream is) {
		String token = getToken(is);
		// A token that is empty or not a number, including end of stream, throws
		// NumberFormatException.
		return Integer.valueOf(token);
	}
	
	/**
	 * Gets the double.
	 *
	 * @param is the is
	 * @return the double
	 */
	private Double getDouble(InputStream is) {
		String token = getToken(is);
		return Double.valueOf(token);
	}

	/**
	 * Gets the boolean.
	 *
	 * @param is the is
	 * @return the boolean
	 */
	private Boolean getBoolean(InputStream is) {
		String token = getToken(is);
		return token != null && (token.equals("1") || token.equalsIgnoreCase("true"));
	}

	/**
	 * Gets the string.
	 *
	 * @param is the is
	 * @return the string
	 */
	private String getString(InputStream is) {
		// Strings are length-prefixed so they may contain spaces, e.g. "3 5 hello " holds tag 3,
		// length 5, "hello".
		Integer length = getInteger(is);
		if(length > 0) {
			return getToken(is, length);
		}
		
		return "";
	}

	/**
	 * Gets the token.
	 *
	 * @param is the is
	 * @param nbChar the nb char
	 * @return the token
	 */
	private String getToken(InputStream is, Integer nbChar) {
		StringBuffer sb = new StringBuffer();
		try {
			int c;
			int i = 0;
			// The read comes before the count check, so one byte after the last character is read
			// and dropped. That byte is the separator after the string.
			while((c = is.read()) != -1 && i < nbChar){
				sb.append((char)c);
				i++;
			}
		} catch (IOException e) {
		}
		
		return sb.toString();
	}

	/**
	 * Gets the token.
	 *
	 * @param is the is
	 * @return the token
	 */
	private String getToken(InputStream is) {
		StringBuffer sb = new StringBuffer();
		try {
			int c;
			// A token ends at a space (32) or end of stream. Each byte becomes one char, and an
			// IOException returns what was read so far.
			while((c = is.read()) != -1 && c != 32){
				sb.append((char)c);
			}
		} catch (IOException e) {
		}
		
		return sb.toString();
	}

	/**
	 * Closes the reply of a request.
	 *
	 * @param is the is
	 */
	private void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Send request.
	 *
	 * @param request the request
	 * @return the input stream
	 */
	private InputStream sendRequest(String request) {
		try {
			URL simulator = new URL(urlPrefix + request); 
			URLConnection connection = simulator.openConnection();
			return connection.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Callers treat null as "no data" and fall back to their default value.
		return null;	
	}
}
