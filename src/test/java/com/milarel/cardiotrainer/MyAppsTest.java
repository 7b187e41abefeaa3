package com.milarel.cardiotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.myapps.MyAppsLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {
    private static final String OWN_PACKAGE = "com.milarel.cardiotrainer.CardioTrainer";
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void theListShowsTheMakersOtherAppsInTheDevicesLanguageAndATapOpensTheStore() throws Exception {
        Locale.setDefault(new Locale("pl", "PL"));
        Activity main = Host.launch().get();
        View button = main.findViewById(R.id.main_my_apps);
        assertTrue(Host.waitFor(() -> button.getVisibility() == View.VISIBLE, 10000));
        button.performClick();
        Activity list = Robolectric.buildActivity(MyAppsListActivity_.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView listView = (ListView) list.findViewById(R.id.myapps_list);

        assertEquals(3, listView.getAdapter().getCount());
        assertEquals(Arrays.asList("Rozciąganie", "Rozciągaj się po każdym treningu.", "Zdrowie i fitness"),
                Host.visibleTexts(listView.getAdapter().getView(0, null, listView)));
        assertEquals(Arrays.asList("Abs Workout", "Ten minutes a day for a strong core.", "Health & Fitness"),
                Host.visibleTexts(listView.getAdapter().getView(1, null, listView)));

        shadowOf(listView).performItemClick(2);
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.milarel.recipes", store.getDataString());
        shadowOf(list).clickMenuItem(R.id.menu_back);
        assertTrue(list.isFinishing());
    }

    @Test
    public void getNewCountTellsHowManyMoreAppsThanAtTheLastLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MyAppsLoader loader = new MyAppsLoader();
        System.setProperty("myapps.url", appsFile("a").toURI().toString());
        assertTrue(loader.initialize(context, OWN_PACKAGE));
        assertEquals(1, loader.getNewCount());
        System.setProperty("myapps.url", appsFile("a", "b", "c", OWN_PACKAGE).toURI().toString());
        assertTrue(loader.initialize(context, OWN_PACKAGE));
        assertEquals(3, loader.getMyApps().size());
        assertEquals(2, loader.getNewCount());
    }

    @Test
    public void anUnreachableFileLeavesTheButtonHidden() throws Exception {
        System.setProperty("myapps.url", "http://127.0.0.1:1/android_apps.json");
        assertFalse(new MyAppsLoader().initialize(RuntimeEnvironment.getApplication(), OWN_PACKAGE));
        Activity main = Host.launch().get();
        Host.waitFor(() -> false, 1000);
        assertEquals(View.GONE, main.findViewById(R.id.main_my_apps).getVisibility());
    }

    private static File appsFile(String... packages) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String name : packages) {
            json.append(json.length() > 1 ? "," : "").append("{\"package\":\"").append(name)
                    .append("\",\"name\":\"").append(name).append("\",\"desc\":\"\",\"category\":\"\"}");
        }
        File file = File.createTempFile("apps", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.append("]").toString().getBytes("UTF-8"));
        return file;
    }
}
