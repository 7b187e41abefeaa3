package pl.milarel.applicsdk;

/**
 * Called only when the server reports a message; absence of one produces no call.
 */
public interface AppLicMessageCallback {
	/**
	 * Wywolywana przy otrzymaniu wzgl. uaktualnieniu wyniku odczytu o wiadomosci do uzytkownika.
	 * @param title tytul komunikatu
	 * @param message tresc komunikatu
	 */
	void onResult(String title, String message);
}
