package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.StandInServer;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        StandInServer server = StandInServer.start();
        server.addAccount("alice", "secret");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.toolbar);
        LoginManager.getInstance().login("alice", "secret", null);
        for (int i = 0; i < 100 && LoginManager.getInstance().getState() != LoginManager.LoginState.LOGIN_OK; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(LoginManager.LoginState.LOGIN_OK, LoginManager.getInstance().getState());
    }
}
