/*
 * Checks MainActivity's start-up state, what each side-menu row opens, that leaving screens stops
 * their timer threads, and that a map link opens the web map. setUp resets the device and grants
 * permissions before every test. shownFragment and tapMenuRow are package-level helpers that the
 * other test classes also use to read the content frame and drive the menu.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.cells.CellListFragment;
import app.tower.FrequencyCalculatorFragment;
import app.tower.LoginDialog;
import app.tower.PremiumFragment;
import teldetix.net.teldetix.teldetix.net.teldetix.views.CarModeActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
    }

    static Fragment shownFragment(MainActivity activity) {
        // The fragment currently in content_frame, or null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a row of the side menu; row 0 is the header. */
    static void tapMenuRow(MainActivity activity, int row) throws Exception {
        RecyclerView menu = activity.findViewById(R.id.navigation_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // bound rows can be tapped. The 100 ms run afterwards lets the resulting fragment change
        // or activity start settle before the caller asserts.
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        Device.run(100);
    }

    @Test
    public void startsOnTheCellsScreenWithToolbarAndSideMenu() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(100);

        assertTrue(shownFragment(activity) instanceof CellListFragment);
        assertEquals("Cells", activity.getSupportActionBar().getTitle().toString());
        // Thirteen adapter items: the header at row 0 plus twelve menu rows.
        assertEquals(13, ((RecyclerView) activity.findViewById(R.id.navigation_list)).getAdapter().getItemCount());
        // getNextStartedService takes the oldest queued service start, so this is the first
        // service the activity started.
        assertEquals(BackgroundService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(AppGlobals.startedFromService);
        assertNotNull(activity.bannerView);
    }

    @Test
    public void eachMenuRowOpensItsScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removes the service start from the queue without checking it; this test only looks at
        // fragments and started activities.
        shadowOf(Device.app()).getNextStartedService();

        tapMenuRow(activity, 0);
        assertTrue(shownFragment(activity) instanceof CellListFragment);
        // Index 0 is unused; indices 1 and 2 tap rows 2 and 3 and expect the map and upload
        // screens.
        Class<?>[] fragments = {null, MapFragment.class, UploadFragment.class};
        for (int index = 1; index <= 2; index++) {
            tapMenuRow(activity, index + 1);
            assertTrue(fragments[index].isInstance(shownFragment(activity)));
        }
        tapMenuRow(activity, 4);
        // Row 4 adds the login dialog under the tag "bottom_sheet" rather than replacing the
        // content fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet") instanceof LoginDialog);
        tapMenuRow(activity, 5);
        // Rows 5 and 6 start activities with a web page as data instead of changing the shown
        // fragment.
        assertEquals(Uri.parse("https://www.teldetix.net/help"), shadowOf(Device.app()).getNextStartedActivity().getData());
        tapMenuRow(activity, 6);
        assertEquals(Uri.parse("https://www.teldetix.net/privacy"), shadowOf(Device.app()).getNextStartedActivity().getData());
        Class<?>[] activities = {SettingsScreen.class, BlankScreen.class, CarModeActivity.class};
        // Indices 6 to 8 tap rows 7 to 9; index - 6 maps them to positions 0 to 2 of activities.
        for (int index = 6; index <= 8; index++) {
            tapMenuRow(activity, index + 1);
            Intent started = shadowOf(Device.app()).getNextStartedActivity();
            assertEquals(activities[index - 6].getName(), started.getComponent().getClassName());
        }
        tapMenuRow(activity, 10);
        assertTrue(shownFragment(activity) instanceof FrequencyCalculatorFragment);
        tapMenuRow(activity, 11);
        assertTrue(shownFragment(activity) instanceof PremiumFragment);
        // Row 1 leads back to the cells list, like the header row 0 did at the start.
        tapMenuRow(activity, 1);
        assertTrue(shownFragment(activity) instanceof CellListFragment);
    }

    /** The timer threads that are running. */
    static long timerThreads() {
        // Counts live threads whose names start with "Timer-", the default naming of unnamed
        // java.util.Timer threads. Timers given their own names are not counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void screensLeftStopTheirTimers() throws Exception {
        // The controller is kept so newIntent can deliver the map link to the running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.teldetix.net/map?MCC=262&MNC=1"));
        long timers = 0;
        // The baseline is taken after round 0, so timers the app starts once and keeps do not
        // count. Any later round that left a timer running would raise the final count above the
        // baseline.
        for (int round = 0; round < 4; round++) {
            tapMenuRow(activity, 2);
            // Delivered while the map row is shown, the link brings up the web map, so each round
            // leaves the cells screen, the map and the web map.
            controller.newIntent(link);
            Device.run(100);
            tapMenuRow(activity, 1);
            Device.run(200);
            if (round == 0) timers = timerThreads();
        }
        assertEquals("Cells, map and web map each stop theirs", timers, timerThreads());
    }

    @Test
    public void mapLinkOpensTheWebMap() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.teldetix.net/map?MCC=262&MNC=1"));
        // The link is the launch intent here. The class is written in full because MapFragment on
        // its own refers to this package's native map screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Device.run(100);
        assertTrue(shownFragment(activity) instanceof app.tower.MapFragment);
    }
}
