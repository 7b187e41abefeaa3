/*
 * Asks the licence server in the background for a message newer than a given date, in the device
 * language, and hands its title and text to a callback on the main thread. doInBackground posts
 * the form and parses the reply as JSON, returning null on any failure. onPostExecute unpacks a
 * nested payload and records its date in the shared property store, so the next query starts after
 * it.
 */
package pl.milarel.applicsdk;

import android.os.AsyncTask;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class AppLicQueryMessageTask extends AsyncTask<Void, Void, JsonObject> {
	private String appId;
	private String lastMessageTime;
	private AppLicMessageCallback callback;
	private String language;
	private AppLicPropertiesDB propertiesDB;

	public AppLicQueryMessageTask(String appId, String lastMessageTime, String language, AppLicMessageCallback callback, AppLicPropertiesDB propertiesDB) {
		this.appId = appId;
		this.lastMessageTime = lastMessageTime;
		this.language = language;
		this.callback = callback;
		this.propertiesDB = propertiesDB;
	}

	@Override
	protected JsonObject doInBackground(Void... params) {		
	    // The base address can be overridden with the applic.url system property, and a fixed
	    // browser-like User-Agent is sent.
	    HttpPost httpPost = new HttpPost(System.getProperty("applic.url", "http://applic.example") + "/query/v1/messages");
	    httpPost.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");

	    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
	    urlParameters.add(new BasicNameValuePair("appId", appId));
	    urlParameters.add(new BasicNameValuePair("lang", language));
	    urlParameters.add(new BasicNameValuePair("lastDate", lastMessageTime));

	    InputStream inputStream = null;
	    String result = null;
	    try {
	        HttpEntity entity = new UrlEncodedFormEntity(urlParameters);
	        httpPost.setEntity(entity);

	        HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse response = httpClient.execute(httpPost);

	        HttpEntity entityResponse = response.getEntity();
	        inputStream = entityResponse.getContent();

	        // An empty body gives "", which fails to parse and falls into the catch.
	        result = convertStreamToString(inputStream);
	        inputStream.close();
	        httpClient.getConnectionManager().shutdown();

	        return JsonObject.readFrom(result);
	        
	    } catch (Exception e) {
	        // Any failure while sending, reading or parsing ends here, and the null result is
	        // ignored by onPostExecute.
	        e.printStackTrace();
	    }
	    
	    return null;
	}
	
	@Override
	protected void onPostExecute(JsonObject jsonObject) 
	{
		if (jsonObject != null) {
			
			int errorCode = jsonObject.get("errorCode").asInt();
			
			if (errorCode == AppLic.EC_OK)
			{
				// payload carries a JSON document as a string, so it is parsed a second time.
				JsonObject payloadJS = JsonObject.readFrom(jsonObject.get("payload").asString());
								
				JsonValue isEmptyValue = payloadJS.get("e");
				// A message is delivered only when e is the string "0"; a missing e or any other
				// value leaves both the stored date and the callback untouched.
				if (isEmptyValue != null && "0".equals(isEmptyValue.asString()))
				{
					String title = payloadJS.get("t").asString();
					String message = payloadJS.get("m").asString();
					String date = payloadJS.get("d").asString();
									
					// The date is saved before the callback, so a checkForMessage call made from
					// inside it already sends this date.
					propertiesDB.setValue(AppLicProperties.LastMessageDate, date);
					
					if (callback != null) {
						callback.onResult(title, message);
					}
				}
			}
		}
	}
	
	private String convertStreamToString(InputStream is) {
	    // The \A delimiter matches only at the start of input, so the single token is the whole
	    // stream.
	    Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
}
