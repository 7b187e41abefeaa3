/*
 * Sends the app id, user id and installation id to the licence server in the background and passes
 * the reply's errorCode to a callback on the main thread. Every failure collapses into
 * AppLic.EC_OTHER, so the callback gets a code rather than an exception.
 */
package pl.milarel.applicsdk;

import android.os.AsyncTask;

import com.eclipsesource.json.JsonObject;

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

class AppLicQueryTask extends AsyncTask<Void, Void, Integer> {
	private String appId;
	private String userId;
	private String installUID;
	private AppLicCallback callback;

	public AppLicQueryTask(String appId, String userId, String installUID, AppLicCallback callback) {
		this.appId = appId;
		this.userId = userId;
		this.installUID = installUID;
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(Void... params) {		
	    HttpPost httpPost = new HttpPost(System.getProperty("applic.url", "http://applic.example") + "/query/v1/app");
	    httpPost.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");

	    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
	    urlParameters.add(new BasicNameValuePair("appId", appId));
	    // The user id is sent under the facebookId parameter name.
	    urlParameters.add(new BasicNameValuePair("facebookId", userId));
	    urlParameters.add(new BasicNameValuePair("installId", installUID));

	    InputStream inputStream = null;
	    String result = null;
	    // The starting 0 is never returned as is: it is replaced by the parsed code or by
	    // EC_OTHER.
	    int errorCode = 0;
	    try {
	        HttpEntity entity = new UrlEncodedFormEntity(urlParameters);
	        httpPost.setEntity(entity);

	        HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse response = httpClient.execute(httpPost);

	        HttpEntity entityResponse = response.getEntity();
	        inputStream = entityResponse.getContent();

	        result = convertStreamToString(inputStream);

	        JsonObject jsonObject = JsonObject.readFrom(result);
	        errorCode = jsonObject.get("errorCode").asInt();
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Network errors, an empty or non-JSON body, or a reply without a usable errorCode all
	        // end here.
	        errorCode = AppLic.EC_OTHER;
	    }
	    
	    return errorCode;
	}
	
	@Override
	protected void onPostExecute(Integer result) 
	{
		// Runs on the main thread; from AppLic this callback is the wrapper that updates the
		// ownership flag before calling the user's callback.
		if (callback != null) {
			callback.onResult(result);
		}
	}
	
	private String convertStreamToString(InputStream is) {
	    // Reads the whole stream as one token, or "" when it is empty.
	    Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
}
