package pl.milarel.applicsdk;

/**
 * resultCode is one of the AppLic.EC_* values, delivered on the main thread.
 */
public interface AppLicCallback {
	/**
	 * Wywolywana przy otrzymaniu wyniku weryfikacji posiadania aplikacji.
	 * @param resultCode kod odpowiedzi
	 */
	void onResult(int resultCode);
}
