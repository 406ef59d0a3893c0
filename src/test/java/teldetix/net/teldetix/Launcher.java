/*
 * A command-line entry point that runs its own class as a JUnit test, so the app gets a
 * Robolectric environment outside a test run. main passes its "user:password" arguments to the
 * test method through a system property. The test starts StandInServer, registers those accounts,
 * launches MainActivity, and reports a location and two LTE cells. It then runs the device for six
 * seconds and writes two PNG screenshots. The process exit code is 0 only if the JUnit run
 * succeeded.
 */
package teldetix.net.teldetix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

/**
 * The start command: plays the host's part for the app under Robolectric. It starts the server
 * stand-in, launches MainActivity on a phone that reports two LTE cells and a GPS fix, lets it run
 * and saves screenshots of its window in target/. Accounts for the stand-in are given as
 * arguments, "user:password".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Test methods take no parameters, so the arguments travel comma-joined in
        // "launcher.accounts", which run splits again on ",".
        System.setProperty("launcher.accounts", String.join(",", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        // JUnitCore.runClasses attaches no text listener, so failures would be silent without
        // printing each trace here.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        // With no arguments the property is empty and split yields a single empty string, which
        // the ":" check skips.
        for (String account : System.getProperty("launcher.accounts", "").split(",")) {
            // The limit of 2 keeps later colons in the password: "bob:a:b" gives user "bob" and
            // password "a:b".
            if (account.contains(":")) server.addAccount(account.split(":", 2)[0], account.split(":", 2)[1]);
        }
        System.out.println("Server stand-in running on https://api.teldetix.net (this machine)");

        Device.grantPermissions();
        MainActivity activity = Device.launch().get();
        System.out.println("MainActivity started, recording service running");
        Device.reportLocation(52.5200, 13.4050);
        Device.reportCells("26201",
                Device.lteCell(true, "262", "01", 25600513, 101, 4711, 1300, -95),
                Device.lteCell(false, "262", "01", 25600514, 102, 4711, 1300, -105));
        // Gives the app six seconds of device time to take in the fix and cells before the first
        // screenshot is drawn.
        Device.run(6000);

        screenshot(activity, new File("target/screenshot.png"));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The false argument opens the drawer without animation, so a 500 ms run is enough before
        // the menu screenshot.
        drawer.openDrawer(activity.findViewById(R.id.navigation_list), false);
        Device.run(500);
        screenshot(activity, new File("target/screenshot-menu.png"));
        System.out.println("Screenshots: target/screenshot.png (Cells screen), target/screenshot-menu.png (side menu)");
    }

    /**
     * Renders the decor view into an ARGB_8888 bitmap of its current size and writes it as PNG.
     * The view must already be laid out, because a zero width or height makes createBitmap throw.
     * The quality value 100 has no effect on lossless PNG.
     */
    private static void screenshot(MainActivity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
