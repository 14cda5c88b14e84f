package org.cocos2dx.lib;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Util {
	/**
	 * The body of a GET, or no bytes when the request fails: callers wrap the result in a String.
	 */
	public static byte[] httpGet(final String str_url) {
		try {
			HttpClient client = new DefaultHttpClient();
			// Both values are in milliseconds: 10 s to connect and 10 s to wait between reads.
			client.getParams().setIntParameter("http.socket.timeout", 10000);
			client.getParams().setIntParameter("http.connection.timeout", 10000);
			HttpResponse response = client.execute(new HttpGet(str_url));
			// Any status other than 200 falls through to the empty array, just as an exception
			// does. An empty body therefore looks the same as a failure.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}
}
