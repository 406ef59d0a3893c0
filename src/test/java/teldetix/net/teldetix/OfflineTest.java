/*
 * Runs the app without starting any server, so every request fails. It checks that the session
 * check made at launch ends in LOGIN_ERROR with a "Login error: " message. It also checks that
 * uploading one minimal record ends in UPLOAD_ERROR with an "Upload error: " message.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UploadManager;

/** No server answers in this process. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Test
    public void sessionCheckAndUploadReportTheNetworkError() throws Exception {
        Device.reset();
        Device.grantPermissions();
        Device.launch();
        Device.run(1500);
        assertEquals(LoginManager.LoginState.LOGIN_ERROR, LoginManager.getInstance().getState());
        assertTrue(LoginManager.getInstance().getStatusMessage().startsWith("Login error: "));

        // A single object holding only an id is enough, since the request fails before any reply
        // arrives.
        UploadManager.getInstance().postUpload(new JSONArray().put(new JSONObject().put("id", 1)));
        Device.run(1500);
        assertEquals(UploadManager.UploadState.UPLOAD_ERROR, UploadManager.getInstance().getStatus());
        assertTrue(UploadManager.getInstance().getStatusMessage().startsWith("Upload error: "));
    }
}
