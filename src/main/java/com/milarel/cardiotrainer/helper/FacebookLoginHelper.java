/*
 * Signs a user in to Facebook, keeps the access token and its expiry in private shared
 * preferences, then fetches the user's id and name. initialize must run first, because it sets the
 * context, creates the client and reloads any saved token. login stores the callback and opens the
 * authorization dialog. On success the listener saves the credentials and starts a background "me"
 * request, whose reply fills facebookId and facebookName before the callback runs. An error or a
 * cancel shows a toast instead.
 */
package com.milarel.cardiotrainer.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.eclipsesource.json.JsonObject;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.milarel.cardiotrainer.CardioTrainer.R;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookLoginHelper {
    private Context context;
    private ICallback callback;
    
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String[] PERMISSIONS =
        new String[] {"publish_stream"};

    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String KEY = "facebook-credentials";
    
    private Facebook facebook;
    
    private String facebookId;
    private String facebookName;
    
    public void initialize(Context context){
    	this.context = context;
    	facebook = new Facebook(APP_ID);
    	restoreCredentials(facebook);
    }

    /**
     * Saves the client's current token and expiry; commit writes synchronously and returns whether
     * the write succeeded.
     */
    boolean saveCredentials(Facebook facebook) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        return editor.commit();
    }

    /**
     * With nothing saved, the token is null and the expiry is 0; the returned validity is ignored
     * by initialize.
     */
    boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }
    
    class LoginDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            saveCredentials(facebook);
            // The task keeps its own reference to the callback set by login, and the query runs
            // off the UI thread.
            new FacebookQueryTask(callback).execute("me");
        }

        @Override
        public void onFacebookError(FacebookError error) {
            showToast(R.string.facebook_auth_failed);
        }

        @Override
        public void onError(DialogError e) {
            showToast(R.string.facebook_auth_failed);
        }

        @Override
        public void onCancel() {
            showToast(R.string.facebook_auth_cancelled);
        }
      }
    
    public void login(Activity activity, ICallback callback){
    	this.callback = callback;
    	facebook.authorize(activity, PERMISSIONS, -1, new LoginDialogListener());
    }
    
    private void showToast(int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    class FacebookQueryTask extends AsyncTask<String, Void, String> {
    	private ICallback callback;
    	
    	public FacebookQueryTask(ICallback callback) {
			super();
			this.callback = callback;
		}

		@Override
        protected String doInBackground(String... path) {
			String jsonResponse = null;
          try {
          	// A MalformedURLException or IOException leaves the response null, which onPostExecute
          	// shows as a failed sign-in.
          	jsonResponse = facebook.request(path[0]);
          } catch (MalformedURLException e) {
          } catch (IOException e) {
          }
          return jsonResponse;
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
			// The response must hold "id" and "name" string fields; the callback runs only after
			// both are stored. A failed request or an error reply is shown as a failed sign-in.
			JsonObject jsonObject = jsonResponse == null ? null : JsonObject.readFrom(jsonResponse);
			if (jsonObject == null || jsonObject.get("id") == null || jsonObject.get("name") == null) {
				showToast(R.string.facebook_auth_failed);
				return;
			}
			facebookId = jsonObject.get("id").asString();
			facebookName = jsonObject.get("name").asString();
			if(callback!=null){
				callback.command();
			}
        }
      }
    
    public Facebook getFacebook() {
		return facebook;
	}

    /**
     * Id and name stay null until a "me" query has succeeded.
     */
    public String getFacebookId() {
		return facebookId;
	}

	public String getFacebookName() {
		return facebookName;
	}

}
