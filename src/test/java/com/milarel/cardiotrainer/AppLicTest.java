/*
 * Robolectric tests of the main activity's sync menu item and of the server message shown at
 * launch, run against the stub server under a Polish locale. Sign-in details come from system
 * properties set before each test. Results are checked in toasts and dialogs, and in the values
 * the app keeps in its own SQLite database, which stored() reads directly. The default locale and
 * the properties are restored after each test, so later tests in the same JVM are not affected.
 */
package com.milarel.cardiotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.milarel.cardiotrainer.CardioTrainer.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppLicTest {
    /**
     * The toast text that sync must show when the server refuses ownership.
     */
    private static final String NOT_BOUGHT = "AppLic.pl - Nie zakupiłeś tej aplikacji na portalu AppLic.pl";
    private final Locale locale = Locale.getDefault();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        // Set before any launch, so the expected Polish texts and the message chosen for the
        // device's language match.
        Locale.setDefault(new Locale("pl", "PL"));
        System.setProperty("facebook.user.id", "1001");
        System.setProperty("facebook.user.name", "Jan Kowalski");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        System.clearProperty("facebook.user.id");
        System.clearProperty("facebook.user.name");
    }

    @Test
    public void syncSignsInStoresTheUserAndReportsTheRefusedOwnership() throws Exception {
        MainActivity main = (MainActivity) Host.launch().get();
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // The sync item is hidden by onCreateOptionsMenu and made visible by onPrepareOptionsMenu.
        assertFalse(menu.findItem(R.id.menu_applic_sync).isVisible());
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_applic_sync).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_applic_sync);

        assertTrue(Host.waitFor(() -> NOT_BOUGHT.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The user id and name from the system properties are stored, and the refused ownership is
        // stored as no.
        assertEquals("1001", stored("UserId"));
        assertEquals("Jan Kowalski", stored("UserName"));
        assertEquals("no", stored("IsAppBought"));
    }

    @Test
    public void syncOfflineSaysSoAndAnUnreachableServerIsAConnectionError() throws Exception {
        Activity main = Host.launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the offline toast appears synchronously, so it is checked without
        // waitFor.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.menu_applic_sync);
        assertEquals("Musisz być online...", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the server URL property is pointed at a loopback port where
        // nothing answers, which must end in the connection-error toast.
        System.setProperty("applic.url", "http://127.0.0.1:1");
        shadowOf(main).clickMenuItem(R.id.menu_applic_sync);
        assertTrue(Host.waitFor(() -> "Wystąpił błąd połączenia...".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void aServerMessageIsShownOnceInTheDevicesLanguage() throws Exception {
        Host.launch();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.visibleTexts(dialog.getWindow().getDecorView()).contains("Nowe treningi"));
        // The shown message's date is stored; the second launch below must not show the same
        // message again.
        assertEquals("20261201", stored("LastMessageDate"));

        Host.launch();
        // The condition never holds, so this is a fixed two-second wait.
        Host.waitFor(() -> false, 2000);
        // The latest dialog is still the same object, so no new dialog was created by the second
        // launch.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A value AppLic keeps in its own database. */
    private static String stored(String key) {
        // The database is opened read-only by its path, bypassing the app's helper;
        // try-with-resources closes the cursor before finally closes the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("AppLicPropDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select value from AppLicPropDB where key = ?", new String[] { key })) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }
}
