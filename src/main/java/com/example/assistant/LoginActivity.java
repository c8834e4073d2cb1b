/*
 * Runs a three-step onboarding and login screen: a welcome step, a city choice loaded from a
 * bundled JSON asset, and a mobile-number step that posts the number, device identifier, city and
 * referral code to a server and acts on the status it returns. State shared across the steps lives
 * in fields. currentStep drives back navigation, and selectedCity is set by the spinner listener
 * and read by both the continue button and the login request. isReturningUser comes from the
 * "user" preferences and jumps straight to step three with the referral and terms controls hidden.
 * An accepted login is written back to those preferences and replaces this screen with the main
 * one, and later launches with logged_in set skip this screen entirely.
 */
package com.example.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * The three step containers; showStep hides all of them and then shows one, so exactly one is
     * visible after each call.
     */
    private View step1, step2, step3;
    private TextView stepLabel;
    /**
     * Progress dots recoloured by updateDots; they are hidden and never updated for returning
     * users.
     */
    private View dot1, dot2, dot3;
    private Spinner citySpinner;
    private EditText mobileInput;
    private EditText referralInput;
    private Button loginBtn;
    private ProgressBar progressBar;
    private TextView statusText;
    private CheckBox tosCheckbox;

    /**
     * Must match the step on screen, because onBackPressed steps back from this value.
     */
    private int currentStep = 1;
    /**
     * Holds a city id from cityIds, not a display label; an empty string means no real city is
     * chosen, and the value is sent as the "city" form field.
     */
    private String selectedCity = "";
    private boolean isReturningUser = false;

    /**
     * Parallel lists: entry i of cityLabels is shown in the spinner and entry i of cityIds is its
     * id, so both must always be appended together. Index 0 is the "Select City" placeholder with
     * an empty id.
     */
    private List<String> cityLabels = new ArrayList<>();
    private List<String> cityIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logged-in check runs before setContentView, so the layout is never inflated; the
        // return keeps the rest of setup from running on a finishing activity.
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        if (prefs.getBoolean("logged_in", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        step3 = findViewById(R.id.step3);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        stepLabel = findViewById(R.id.stepLabel);
        citySpinner = findViewById(R.id.citySpinner);
        mobileInput = findViewById(R.id.mobileInput);
        referralInput = findViewById(R.id.referralInput);
        loginBtn = findViewById(R.id.loginBtn);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        tosCheckbox = findViewById(R.id.tosCheckbox);

        // A launching link with a ref query parameter pre-fills the referral code, uppercased the
        // same way loginUser uppercases it before sending.
        Uri inviteUri = getIntent().getData();
        if (inviteUri != null) {
            String refFromLink = inviteUri.getQueryParameter("ref");
            if (refFromLink != null && !refFromLink.isEmpty() && referralInput != null) {
                referralInput.setText(refFromLink.toUpperCase());
            }
        }
        View telegramLoginBtn = findViewById(R.id.telegramLoginBtn);
        View instagramLoginBtn = findViewById(R.id.instagramLoginBtn);

        if (telegramLoginBtn != null) {
            telegramLoginBtn.setOnClickListener(v -> {
                Intent tg = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://t.me/example_channel"));
                startActivity(tg);
            });
        }

        if (instagramLoginBtn != null) {
            instagramLoginBtn.setOnClickListener(v -> {
                Intent ig = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://instagram.com/example_account"));
                startActivity(ig);
            });
        }

        mobileInput.setTextColor(Color.BLACK);
        mobileInput.setHintTextColor(Color.GRAY);

        // Cities load before the returning-user branch: loadCitiesFromJson may set selectedCity
        // from the saved id, and the branch below then overwrites it with the raw saved value.
        loadCitiesFromJson();

        // onboarding_done is written by every ACTIVE, TRIAL or PENDING login below, so anyone who
        // completed such a login but is not flagged logged_in skips to the number step.
        isReturningUser = prefs.getBoolean("onboarding_done", false);

        // Returning users land directly on step 3; the dots, label, referral field and terms box
        // are hidden because the welcome and city steps are skipped.
        if (isReturningUser) {
            selectedCity = prefs.getString("city", "");
            dot1.setVisibility(View.GONE);
            dot2.setVisibility(View.GONE);
            dot3.setVisibility(View.GONE);
            if (stepLabel != null) {
                stepLabel.setVisibility(View.GONE);
            }
            if (referralInput != null) {
                referralInput.setVisibility(View.GONE);
            }
            if (tosCheckbox != null) {
                tosCheckbox.setVisibility(View.GONE);
            }
            showStep(3);
        } else {
            showStep(1);
        }

        findViewById(R.id.btnStartTrial).setOnClickListener(v -> showStep(2));

     // Step 2 - Continue with validation
findViewById(R.id.btnContinueCity).setOnClickListener(v -> {
    // selectedCity is empty for the placeholder row or when nothing is selected, so this blocks
    // moving on without a real city; the "others" row passes.
    if (selectedCity == null || selectedCity.isEmpty()) {
        Toast.makeText(this, "Please select a city", Toast.LENGTH_SHORT).show();
        return;
    }
    showStep(3);
});

        findViewById(R.id.btnBackStep2).setOnClickListener(v -> showStep(1));

        loginBtn.setOnClickListener(v -> {
            // Terms acceptance is enforced only for new users, since the checkbox is hidden for
            // returning ones.
            if (!isReturningUser && tosCheckbox != null && !tosCheckbox.isChecked()) {
                showStatus("Please agree to Terms of Service", Color.RED);
                return;
            }

            String mobile = mobileInput.getText().toString().trim();
            // The regex on its own already fixes the length at 10 and requires a first digit from
            // 6 to 9: "9876543210" passes, while "5876543210" and "98765" fail. Only CONTINUE in
            // the dialog calls loginUser; EDIT just dismisses it.
            if (mobile.length() == 10 && mobile.matches("[6-9][0-9]{9}")) {
                new AlertDialog.Builder(this)
                        .setTitle("Confirm Number")
                        .setMessage("Login with +91-" + mobile + "?\nThis will lock your account to this phone.")
                        .setPositiveButton("CONTINUE", (dialog, which) -> loginUser(mobile))
                        .setNegativeButton("EDIT", null)
                        .show();
            } else {
                showStatus("Enter valid 10-digit mobile number", Color.RED);
            }
        });

        // Step 2 was never shown to a returning user, so back closes the screen instead of going
        // there.
        findViewById(R.id.btnBackStep3).setOnClickListener(v -> {
            if (isReturningUser) {
                finish();
            } else {
                showStep(2);
            }
        });
    }

    /**
     * Any value other than 1 or 2 shows step3.
     */
    private void showStep(int step) {
        currentStep = step;
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.GONE);
        step3.setVisibility(View.GONE);

        View current = step == 1 ? step1 : (step == 2 ? step2 : step3);
        current.setVisibility(View.VISIBLE);
        current.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));

        // Dots are hidden for returning users, so recolouring them is skipped.
        if (!isReturningUser) {
            updateDots(step);
        }
    }

    /**
     * Exactly one dot gets the dark active colour; for step 2, dot2 is active and dot1 and dot3
     * are inactive.
     */
    private void updateDots(int step) {
        int active = Color.parseColor("#2E7D32");
        int inactive = Color.parseColor("#C8E6C9");
        dot1.setBackgroundColor(step == 1 ? active : inactive);
        dot2.setBackgroundColor(step == 2 ? active : inactive);
        dot3.setBackgroundColor(step == 3 ? active : inactive);
    }

    /**
     * Builds the city rows with the placeholder first, asset entries in file order and "Others"
     * last. Two cities in the asset give four rows with ids "", a, b and "others". Any exception,
     * such as a missing asset, malformed JSON or an entry without label or id, lands in the catch
     * and shows a toast. If it happens before setAdapter, the spinner gets no adapter and no
     * listener.
     */
    private void loadCitiesFromJson() {
        try {
            // Clearing first keeps the two lists aligned if this runs again.
            cityLabels.clear();
            cityIds.clear();

            cityLabels.add("Select City");
            cityIds.add("");

            // Reads the whole asset into one buffer and decodes it as UTF-8 before parsing.
            InputStream is = getAssets().open("cities.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("cities");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject city = arr.getJSONObject(i);
                cityLabels.add(city.getString("label"));
                cityIds.add(city.getString("id"));
            }

            cityLabels.add("Others");
            cityIds.add("others");

            // This adapter forces black text on the closed spinner and black-on-white padded
            // drop-down rows; the casts rely on each row's root view being a TextView.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                cityLabels
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTextColor(Color.BLACK);
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTextColor(Color.BLACK);
                    ((TextView) v).setBackgroundColor(Color.WHITE);
                    ((TextView) v).setPadding(32, 24, 32, 24);
                    return v;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(adapter);

            // Restores the saved city id; an id no longer in the asset leaves the spinner on its
            // default row and selectedCity untouched here.
            SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
            String savedId = prefs.getString("city", "");
            if (!savedId.isEmpty()) {
                int savedIndex = cityIds.indexOf(savedId);
                if (savedIndex >= 0) {
                    citySpinner.setSelection(savedIndex);
                    selectedCity = savedId;
                }
            }

            // The position indexes cityIds directly, so selecting the placeholder at position 0
            // sets selectedCity back to an empty string.
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                    selectedCity = cityIds.get(pos);
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(Color.BLACK);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> p) {
                    selectedCity = "";
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to load cities", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns ANDROID_ID in lower case. It returns "UNKNOWN_DEVICE" when the value is null, four
     * characters or fewer, equal to the one excluded value, or the lookup throws. loginUser treats
     * that sentinel as a hard stop.
     */
    private String getPermanentDeviceId() {
        try {
            String androidId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            if (androidId != null && androidId.length() > 4 && !androidId.equals("9774d56d682e549c")) {
                androidId = androidId.toLowerCase();
                Log.d("DEVICE_ID", "ANDROID_ID: " + androidId);
                return androidId;
            }
        } catch (Exception e) {
            Log.e("DEVICE_ID", "ANDROID_ID failed: " + e.getMessage());
        }

        Log.e("DEVICE_ID", "ANDROID_ID unavailable");
        return "UNKNOWN_DEVICE";
    }

    /**
     * Runs on the main thread, because it touches views before sending. The request is enqueued
     * asynchronously and its callbacks run off the main thread, which is why every UI update below
     * goes through runOnUiThread. Only new users send a referral code; returning users send an
     * empty one.
     */
    private void loginUser(String mobile) {
        showLoading(true);
        hideStatus();

        String deviceId = getPermanentDeviceId();

        if (deviceId.equals("UNKNOWN_DEVICE")) {
            showLoading(false);
            showStatus("Device not supported. Contact admin.", Color.RED);
            return;
        }

        String referredBy = "";
        if (!isReturningUser && referralInput != null) {
            referredBy = referralInput.getText().toString().trim().toUpperCase();
        }

        Log.d(
                "LOGIN_DEBUG",
                "mobile=" + mobile
                        + " device=" + deviceId
                        + " city=" + selectedCity
                        + " version=" + 3
                        + " ref=" + referredBy
                        + " returning=" + isReturningUser
        );

        // A fresh client per attempt with 15-second connect, read and write timeouts; a timeout
        // arrives through onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        RequestBody body = new FormBody.Builder()
                .add("mobile", mobile)
                .add("device_id", deviceId)
                .add("city", selectedCity)
                .add("version_code", String.valueOf(3))
                .add("referred_by", referredBy)
                .build();

        // The base address comes from the "server" preference, with a default, and
        // "/api/login.php" is appended to it.
        Request request = new Request.Builder()
                .url(getSharedPreferences("user", MODE_PRIVATE).getString("server", "https://app.example") + "/api/login.php")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("LOGIN_ERROR", "Network failure: " + e.getMessage());

                runOnUiThread(() -> {
                    showLoading(false);
                    showStatus("Network error. Try again.", Color.RED);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    runOnUiThread(() -> {
                        showLoading(false);
                        showStatus("Empty response. Try again.", Color.RED);
                    });
                    return;
                }

                // Strip leading BOM, zero-width space and non-breaking space
                String res = response.body().string().trim().replaceAll("^[\\uFEFF\\u200B\\u00A0]+", "");
                Log.d("SERVER_RESPONSE", "raw='" + res + "'");

                runOnUiThread(() -> {
                    showLoading(false);

                    if (res.isEmpty()) {
                        showStatus("Server error. Try again.", Color.RED);
                        return;
                    }

                    try {
                        JSONObject obj = new JSONObject(res);
                        // A missing status key defaults to "ERROR", so it reaches the msg branch
                        // rather than the default case.
                        String status = obj.optString("status", "ERROR");

                        Log.d("LOGIN_STATUS", "status=" + status);

                        // ACTIVE, TRIAL and PENDING mark the user logged in and onboarding done,
                        // so later launches skip this screen; every other status leaves
                        // preferences untouched and keeps the user here with a message or dialog.
                        switch (status) {
                            case "ACTIVE":
                            case "TRIAL": {
                                // The server's city wins; the locally chosen id is used only when
                                // the response has no city key.
                                String serverCity = obj.optString("city", selectedCity);

                                getSharedPreferences("user", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("logged_in", true)
                                        .putBoolean("onboarding_done", true)
                                        .putString("user_status", status)
                                        .putString("city", serverCity)
                                        .putString("expiry_date", obj.optString("expiry"))
                                        .putString("mobile", mobile)
                                        .putString("device_id", deviceId)
                                        .putString("referral_code", obj.optString("referral_code", ""))
                                        .apply();

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the task, including this
                                // activity, so back from the main screen cannot return here and no
                                // finish() call is needed.
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                );
                                startActivity(intent);
                                break;
                            }

                            case "PENDING": {
                                // Unlike the ACTIVE and TRIAL branch, an empty server city also
                                // falls back to selectedCity here, and no expiry_date is stored.
                                String pendingCity = obj.optString("city", selectedCity);

                                getSharedPreferences("user", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("logged_in", true)
                                        .putBoolean("onboarding_done", true)
                                        .putString("user_status", "PENDING")
                                        .putString("city", pendingCity.isEmpty() ? selectedCity : pendingCity)
                                        .putString("mobile", mobile)
                                        .putString("device_id", deviceId)
                                        .putString("referral_code", obj.optString("referral_code", ""))
                                        .apply();

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                );
                                startActivity(intent);
                                break;
                            }

                            case "EXPIRED":
                                showStatus("Plan expired. Contact admin.", Color.RED);
                                break;

                            case "BLOCKED":
                                showStatus("Device changed. Contact admin.", Color.RED);
                                break;

                            case "UPDATE_REQUIRED":
                                // The server may supply the download address in "url"; otherwise a
                                // fixed default is opened.
                                String url = obj.optString("url", "https://app.example/download/app.apk");
                                showUpdateDialog(url);
                                break;

                            case "ERROR": {
                                String msg = obj.optString("msg", "Login failed. Try again.");
                                showStatus(msg, Color.RED);
                                break;
                            }

                            default:
                                showStatus("Unexpected error. Try again.", Color.RED);
                                break;
                        }

                    } catch (Exception e) {
                        // Any parse failure, including a body that is not JSON, ends as the
                        // generic server error, with the raw body logged.
                        Log.e("JSON_PARSE", "Error: " + e.getMessage() + " raw: " + res);
                        showStatus("Server error. Try again.", Color.RED);
                    }
                });
            }
        });
    }

    /**
     * Not cancelable, so back or an outside tap cannot dismiss it; UPDATE NOW opens the address
     * with ACTION_VIEW, and the dialog closes while this screen stays.
     */
    private void showUpdateDialog(String downloadUrl) {
        new AlertDialog.Builder(this)
                .setTitle("Update Required")
                .setMessage("A newer version of TripHelper is required.\nPlease update to continue.")
                .setCancelable(false)
                .setPositiveButton("UPDATE NOW", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(intent);
                })
                .show();
    }

    /**
     * Public with a single View parameter, the shape needed to bind it from a layout onClick
     * attribute.
     */
    public void openTos(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
        startActivity(intent);
    }

    /**
     * Disables and dims the login button while a request is in flight, blocking a second
     * submission; every result path in loginUser and its callbacks calls this with false.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        loginBtn.setEnabled(!show);
        loginBtn.setAlpha(show ? 0.6f : 1.0f);
    }

    private void showStatus(String msg, int color) {
        statusText.setText(msg);
        statusText.setTextColor(color);
        statusText.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {
        statusText.setVisibility(View.GONE);
    }

    /**
     * Returning users only ever see step 3, so back leaves the screen. New users step back one
     * screen at a time, 3 to 2 to 1, and leave from step 1.
     */
    @Override
    public void onBackPressed() {
        if (isReturningUser) {
            super.onBackPressed();
        } else if (currentStep > 1) {
            showStep(currentStep - 1);
        } else {
            super.onBackPressed();
        }
    }
}
