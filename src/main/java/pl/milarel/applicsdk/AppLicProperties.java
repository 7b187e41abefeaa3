package pl.milarel.applicsdk;

/**
 * Stored as row keys via name(), so renaming a constant loses its saved value.
 */
enum AppLicProperties
{
    InstallationUID,    // identyfikator instalacji
    UserId,             // identyfikator uzytkownika
    UserName,           // nazwa uzytkownika
    IsAppBought,        // stan posiadania aplikacji
    LastMessageDate;	// ostatnia wiadomosc do uzytkownika
}
