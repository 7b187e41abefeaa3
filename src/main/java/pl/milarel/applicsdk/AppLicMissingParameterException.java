package pl.milarel.applicsdk;

/**
 * Wyjatek w przypadku braku informacji o uzytkowniku i identyfikatorze aplikacji.
 *
 */
public class AppLicMissingParameterException extends Exception {
	/**
	 * A fixed value keeps serialized forms compatible when the class changes.
	 */
	private static final long serialVersionUID = 5818970936819690151L;
}
