/*
 * Tests LoginActivity's three onboarding steps (start trial, pick a city, terms and mobile number)
 * and the form it posts to a MockWebServer, whose address setUp stores as the server pref. Each
 * sign-in test queues one reply body and confirms the dialog. It then checks the status text, the
 * form that was sent and that logged_in stays false. The remaining tests cover stored flags that
 * skip steps and the back key.
 */
package com.example.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** No reply here grants a sign-in: the server's ACTIVE, TRIAL and PENDING are never answered. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final MockWebServer server = new MockWebServer();
    private SharedPreferences user;

    @Before
    public void setUp() throws Exception {
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        user = app.getSharedPreferences("user", Context.MODE_PRIVATE);
        // commit() writes at once, so the activity built later in the test reads this server
        // address.
        user.edit().putString("server", "http://127.0.0.1:" + server.getPort()).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "A1B2C3D4E5F60718");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void click(LoginActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(LoginActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String status(LoginActivity a) {
        return ((TextView) a.findViewById(R.id.statusText)).getText().toString();
    }

    /** Confirms the number in the dialog and waits until the reply has been handled. */
    private static void signIn(LoginActivity a, String mobile) throws InterruptedException {
        ((EditText) a.findViewById(R.id.mobileInput)).setText(mobile);
        click(a, R.id.loginBtn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 200 times at 25 ms, about 5 s, idling the main looper between sleeps, until
        // loginBtn is enabled again, which marks the reply as handled; if that never happens the
        // loop just ends and the asserts after it fail.
        for (int i = 0; i < 200 && !a.findViewById(R.id.loginBtn).isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new user who had picked "pune" before, taken to step 3 with the ToS ticked. */
    private static LoginActivity atStep3() {
        LoginActivity a = open(new Intent());
        click(a, R.id.btnStartTrial);
        // No city is picked on the spinner, so Continue passes only because both callers store
        // city pune first.
        click(a, R.id.btnContinueCity);
        ((CheckBox) a.findViewById(R.id.tosCheckbox)).setChecked(true);
        return a;
    }

    @Test
    public void newUserFromAnInviteIsRefusedAnExpiredPlan() throws Exception {
        // The ref parameter of the opening link is expected upper-cased in the referral field and
        // is later sent as referred_by.
        LoginActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/join?ref=abc12")));
        assertEquals("ABC12", ((EditText) a.findViewById(R.id.referralInput)).getText().toString());
        assertTrue(shown(a, R.id.step1));
        click(a, R.id.btnStartTrial);
        assertTrue(shown(a, R.id.step2));

        click(a, R.id.btnContinueCity);
        assertEquals("Please select a city", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.step2));

        ((Spinner) a.findViewById(R.id.citySpinner)).setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        click(a, R.id.btnContinueCity);
        assertTrue(shown(a, R.id.step3));

        click(a, R.id.loginBtn);
        // Terms are checked before the number; a 10-digit number starting with 5 is refused, while
        // one starting with 9 is sent.
        assertEquals("Please agree to Terms of Service", status(a));
        ((CheckBox) a.findViewById(R.id.tosCheckbox)).setChecked(true);
        ((EditText) a.findViewById(R.id.mobileInput)).setText("5876543210");
        click(a, R.id.loginBtn);
        assertEquals("Enter valid 10-digit mobile number", status(a));

        server.enqueue(new MockResponse().setBody("{\"status\":\"EXPIRED\"}"));
        signIn(a, "9876543210");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/login.php", request.getPath());
        // Field order is mobile, device_id, city, version_code, referred_by, with the device id
        // lower-cased from the value set in setUp.
        assertEquals("mobile=9876543210&device_id=a1b2c3d4e5f60718&city=pune"
                + "&version_code=3&referred_by=ABC12", request.getBody().readUtf8());
        assertEquals("Plan expired. Contact admin.", status(a));
        assertTrue(a.findViewById(R.id.loginBtn).isEnabled());
        assertFalse(user.getBoolean("logged_in", false));
    }

    @Test
    public void otherRepliesAreShownAndNothingIsStored() throws Exception {
        user.edit().putString("city", "pune").commit();
        LoginActivity a = atStep3();

        server.enqueue(new MockResponse().setBody("{\"status\":\"UPDATE_REQUIRED\"}"));
        signIn(a, "9876543210");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", shadowOf(update).getTitle().toString());
        // The update dialog cannot be cancelled, so the test dismisses it itself before the next
        // sign-in.
        assertFalse(shadowOf(update).isCancelable());
        update.dismiss();

        // Each pair is a reply body and the status text expected for it: an ERROR msg is shown as
        // sent, BLOCKED gets a fixed text, and a body that is not JSON gets the generic server
        // error.
        String[][] replies = {
                {"{\"status\":\"ERROR\",\"msg\":\"Number not registered\"}", "Number not registered"},
                {"{\"status\":\"BLOCKED\"}", "Device changed. Contact admin."},
                {"<html>busy</html>", "Server error. Try again."},
        };
        for (String[] reply : replies) {
            server.enqueue(new MockResponse().setBody(reply[0]));
            signIn(a, "9876543210");
            assertEquals(reply[1], status(a));
        }
        assertEquals(4, server.getRequestCount());
        // takeRequest returns the oldest recorded request, the UPDATE_REQUIRED one, so its third
        // field shows that the city came from the stored pref.
        assertEquals("city=pune", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().split("&")[2]);
        assertFalse(user.getBoolean("logged_in", false));

        // With no device id the activity is expected to refuse before sending, so the request
        // count stays at 4.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        signIn(a, "9876543210");
        assertEquals("Device not supported. Contact admin.", status(a));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void pastSignInSkipsTheSteps() {
        user.edit().putBoolean("logged_in", true).commit();
        // Only create() runs: a stored logged_in is expected to start MainActivity and finish
        // within create.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        user.edit().putBoolean("logged_in", false).putBoolean("onboarding_done", true).commit();
        a = open(new Intent());
        // onboarding_done alone opens at step 3 with the dots, label, referral and terms hidden,
        // and the step's back button then finishes the activity.
        assertTrue(shown(a, R.id.step3));
        for (int id : new int[] {R.id.dot1, R.id.dot2, R.id.dot3, R.id.stepLabel, R.id.referralInput, R.id.tosCheckbox}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        click(a, R.id.btnBackStep3);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyStepsANewUserBack() {
        user.edit().putString("city", "pune").commit();
        LoginActivity a = atStep3();
        for (int id : new int[] {R.id.step2, R.id.step1}) {
            // Each pass sends a full down-and-up press, which is expected to go one step back, 3
            // to 2 and then 2 to 1, without finishing.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(shown(a, id));
        }
        assertFalse(a.isFinishing());
    }
}
