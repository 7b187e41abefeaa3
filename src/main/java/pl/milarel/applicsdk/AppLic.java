/*
 * Keeps the licence state of one app id in AppLicPropertiesDB: a random installation id, stored
 * user data, an ownership flag and the date of the last message. Call initialize first, since the
 * other readers need the store and only isOwned copes without it. verifyOwnershipOnline and
 * checkForMessage start background tasks that write their results back into the same store before
 * the caller's callback runs.
 */
package pl.milarel.applicsdk;

import android.content.Context;

import java.util.Locale;
import java.util.UUID;

public class AppLic {
	/**
	 * Codes the server returns as errorCode; AppLicQueryTask also uses EC_OTHER for any local
	 * failure.
	 */
	public static final int EC_OK = 0;
	public static final int EC_DATA_ERROR = 1;
	public static final int EC_NOT_OWNER = 2;
	public static final int EC_ALREADY_INSTALLED = 3;
	public static final int EC_OK_WITH_INSTALL_BIND = 4;
	public static final int EC_OTHER = 5;

	private String appId;
	private String installationUID;
	private AppLicPropertiesDB properties;

	public AppLic(String appId) {
		this.appId = appId;
	}

	public void initialize(Context context, boolean clearOwnershipFlag) {
		properties = new AppLicPropertiesDB(context);

		installationUID = properties.getValue(AppLicProperties.InstallationUID);
		properties.getValue(AppLicProperties.IsAppBought);

		// The id is made once and persisted, so later initialize calls reuse it.
		if (installationUID == null) {
			generateInstallationUID();
		}
		if (clearOwnershipFlag) {
			properties.setValue(AppLicProperties.IsAppBought, null);
		}
	}

	private void generateInstallationUID() {
		installationUID = UUID.randomUUID().toString();
		properties.setValue(AppLicProperties.InstallationUID, installationUID);
	}

	public boolean isUserAccountStored() {
		return properties.getValue(AppLicProperties.UserId) != null;
	}

	public String getUserId() {
		return properties.getValue(AppLicProperties.UserId);
	}

	public String getUserName() {
		return properties.getValue(AppLicProperties.UserName);
	}

	public String getAppId() {
		return appId;
	}

	private String getInstallationUID() {
		return installationUID;
	}

	public void setUserData(String userId, String userName) {
		// A null userId leaves both stored values unchanged, so userName is dropped too.
		if (userId != null) {
			properties.setValue(AppLicProperties.UserId, userId);
			properties.setValue(AppLicProperties.UserName, userName);
		}
	}

	public boolean isOwned() {
		if (properties != null) {
			// Only the exact string "yes" counts; "no", a cleared null or a missing store all give
			// false.
			return "yes".equals(properties.getValue(AppLicProperties.IsAppBought));
		} else return false;
	}

	public void unOwn() {
		properties.setValue(AppLicProperties.IsAppBought, null);
	}

	public boolean hasAllRequiredDataForQuery() {
		return isUserAccountStored() && getAppId() != null;
	}

	public void verifyOwnershipOnline(final AppLicCallback callback, final boolean changeOwnershipFlagOnError) throws AppLicMissingParameterException {
		if (!hasAllRequiredDataForQuery())
			throw new AppLicMissingParameterException();

		// EC_OK and EC_OK_WITH_INSTALL_BIND set the flag to "yes", and EC_ALREADY_INSTALLED and
		// EC_NOT_OWNER set it to "no". Any other code, such as EC_OTHER after a network failure,
		// sets "no" only when changeOwnershipFlagOnError is true. The flag is written first, so
		// isOwned inside the callback sees the new state.
		AppLicQueryTask task = new AppLicQueryTask(getAppId(), getUserId(), getInstallationUID(), new AppLicCallback() {
			@Override
			public void onResult(int resultCode) {
				if (resultCode == EC_OK || resultCode == EC_OK_WITH_INSTALL_BIND) {
					properties.setValue(AppLicProperties.IsAppBought, "yes");
				} else if (resultCode == EC_ALREADY_INSTALLED || resultCode == EC_NOT_OWNER) {
					properties.setValue(AppLicProperties.IsAppBought, "no");
				} else {
					if (changeOwnershipFlagOnError) {
						properties.setValue(AppLicProperties.IsAppBought, "no");
					}
				}

				if (callback != null) {
					callback.onResult(resultCode);
				}
			}
		});

		task.execute();
	}

	public void checkForMessage(final AppLicMessageCallback callback) {		
		String language = Locale.getDefault().getLanguage();
		String lastMessageTime = properties.getValue(AppLicProperties.LastMessageDate);
		// With no message seen yet, "0" is sent as lastDate; AppLicQueryMessageTask saves each
		// delivered message's date here.
		if (lastMessageTime == null) {
			lastMessageTime = "0";
		}
		AppLicQueryMessageTask task = new AppLicQueryMessageTask(getAppId(), lastMessageTime, language, callback, properties);
		
		task.execute();
	}
}
