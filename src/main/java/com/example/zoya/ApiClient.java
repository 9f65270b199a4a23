/*
 * Wraps every backend request the screens make and stores the profile the server returns. Each
 * public call builds a flat JSON body with fields and hands it to post, which runs the request on
 * the shared EXECUTOR, turns the answer or the failure into one message, and passes it to the main
 * Looper. Because callbacks arrive on the main thread, screens can update views in them directly.
 * storeProfile copies a profile object into AppPreferences; fetchUserProfile and the sign-in and
 * profile screens all use it, so stored values always come from the server's answer.
 */
package com.example.zoya;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the lender's backend: every call POSTs a JSON object to BASE_URL + its path off the
 * main thread, and the callback gets the server's JSON answer on the main thread. An HTTP error
 * status reaches onError with the server's message.
 */
public class ApiClient {

    /** Base URL of the backend, ending in "/"; relative image paths are appended to it. */
    public static String BASE_URL = "http://localhost:8080/";

    /**
     * A cached pool makes threads as needed and reuses idle ones, so parallel requests and image
     * downloads do not wait for each other. post and loadProfileImageIntoView both use it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * post calls exactly one of these methods per request, always on the main thread. The message
     * argument is the answer's "message", or "" when there is none.
     */
    public interface ApiCallback {
        void onSuccess(String message, JSONObject json);

        void onError(String errorMessage);
    }

    public static void sendOtp(String email, ApiCallback callback) {
        post("api/send_otp", fields("email", email), false, callback);
    }

    public static void verifyOtp(String email, String otp, ApiCallback callback) {
        post("api/verify_otp", fields("email", email, "otp", otp), false, callback);
    }

    /** Stores the profile the server holds into AppPreferences before calling back. */
    public static void fetchUserProfile(Context context, String email, ApiCallback callback) {
        // The application context is held, not the caller's, so the pending request keeps no
        // Activity alive until the answer arrives.
        Context appContext = context.getApplicationContext();
        // storeProfile runs before the caller's onSuccess, so the caller already finds the new
        // values in AppPreferences. Errors are passed through unchanged.
        post("api/profile", fields("email", email), false, new ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                storeProfile(appContext, json.optJSONObject("data"));
                callback.onSuccess(message, json);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    public static void saveProfile(String email, String fullName, String phone, String fatherName,
                                   String fullAddress, String pincode, String photoBase64, ApiCallback callback) {
        // A null argument, such as a missing photo, reaches the server as "" because fields
        // replaces null values.
        post("api/profile/save", fields("email", email, "full_name", fullName, "phone", phone,
                "father_name", fatherName, "full_address", fullAddress, "pincode", pincode,
                "profile_image", photoBase64), false, callback);
    }

    /** An empty applicationId asks for the user's latest loan. */
    public static void fetchLoanDetails(String applicationId, String email, ApiCallback callback) {
        post("api/loans/details", fields("application_id", applicationId, "email", email), false, callback);
    }

    public static void fetchUserLoans(String email, String filter, ApiCallback callback) {
        post("api/loans", fields("email", email, "filter", filter), false, callback);
    }

    public static void applyForLoan(String email, String fullName, String phone, String fatherName, String address,
                                    String pincode, String aadhaarFront, String aadhaarBack, String pan, String passbook,
                                    String selfie, String amount, int tenureMonths, String emiMonthly, String loanPurpose,
                                    String applicationId, ApiCallback callback) {
        // tenureMonths is turned into a string because fields takes only strings, so every value
        // in this body is a JSON string.
        post("api/loans/apply", fields("email", email, "full_name", fullName, "phone", phone,
                "father_name", fatherName, "address", address, "pincode", pincode,
                "aadhaar_front", aadhaarFront, "aadhaar_back", aadhaarBack, "pan_card", pan,
                "passbook", passbook, "selfie", selfie, "loan_amount", amount,
                "tenure_months", String.valueOf(tenureMonths), "monthly_emi", emiMonthly,
                "loan_purpose", loanPurpose, "application_id", applicationId), false, callback);
    }

    /** The callback gets the account object itself (the answer's "data"). */
    public static void fetchBankAccount(String email, ApiCallback callback) {
        // With answerData set, post hands on "data" when it is an object. Without one, the
        // callback gets the whole answer.
        post("api/bank_account", fields("email", email), true, callback);
    }

    public static void saveBankAccount(String email, String holderName, String accountNumber, String ifscCode,
                                       String passbookBase64, ApiCallback callback) {
        post("api/bank_account/save", fields("email", email, "account_holder_name", holderName,
                "account_number", accountNumber, "ifsc_code", ifscCode, "passbook_image", passbookBase64), false, callback);
    }

    public static void submitRegistrationFeeProof(String applicationId, String email, String utr,
                                                  String screenshotBase64, ApiCallback callback) {
        post("api/loans/fee_proof", fields("application_id", applicationId, "email", email,
                "utr_number", utr, "screenshot", screenshotBase64), false, callback);
    }

    public static void payEmi(String applicationId, String email, List<Integer> installmentNumbers, String amount,
                              ApiCallback callback) {
        // The installments go into the body after it is built, because fields only takes string
        // pairs.
        JSONObject body = fields("application_id", applicationId, "email", email, "amount", amount);
        try {
            // A List of Integers becomes a JSON number array: [3, 4] is sent as
            // "installments":[3,4]. If the put fails, the body is sent without installments.
            body.put("installments", new JSONArray(installmentNumbers));
        } catch (JSONException ignored) {
        }
        post("api/loans/pay_emi", body, false, callback);
    }

    /** Downloads the image off the main thread and shows it; a failed download leaves the view as it is. */
    public static void loadProfileImageIntoView(String url, ImageView imageView) {
        // With no URL or no view nothing starts, so a user without a photo keeps the layout's
        // placeholder.
        if (TextUtils.isEmpty(url) || imageView == null) return;
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The whole body is read into memory first, because decodeByteArray needs the
                // complete bytes.
                byte[] bytes = readAll(connection.getInputStream());
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for data that is not an image, so such a download
                // leaves the view alone.
                if (bitmap != null) {
                    // Views may only be touched on the main thread, so the bitmap is handed to the
                    // main Looper.
                    new Handler(Looper.getMainLooper()).post(() -> imageView.setImageBitmap(bitmap));
                }
            } catch (IOException ignored) {
            }
        });
    }

    /** Saves the fields of a profile object that are present; a relative photo path gets BASE_URL. */
    static void storeProfile(Context context, JSONObject profile) {
        // A missing "data" object stores nothing.
        if (profile == null) return;
        String name = profile.optString("full_name", "");
        String phone = profile.optString("phone", "");
        String fatherName = profile.optString("father_name", "");
        String address = profile.optString("full_address", "");
        String pincode = profile.optString("pincode", "");
        String imageUrl = profile.optString("profile_image_url", "");
        // Empty or absent fields are skipped, so an answer that leaves out a field never clears a
        // value already stored.
        if (!TextUtils.isEmpty(name)) AppPreferences.setUserName(context, name);
        if (!TextUtils.isEmpty(phone)) AppPreferences.setUserPhone(context, phone);
        if (!TextUtils.isEmpty(fatherName)) AppPreferences.setFatherName(context, fatherName);
        if (!TextUtils.isEmpty(address)) AppPreferences.setFullAddress(context, address);
        if (!TextUtils.isEmpty(pincode)) AppPreferences.setPincode(context, pincode);
        if (!TextUtils.isEmpty(imageUrl)) {
            AppPreferences.setProfileImageUrl(context, imageUrl.startsWith("http") ? imageUrl : BASE_URL + imageUrl);
        }
    }

    private static JSONObject fields(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // The arguments are read as key, value pairs. fields("a", "1", "b") gives {"a":"1"},
            // because a trailing key without a value is dropped. fields("a", null) gives {"a":""}.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1] != null ? keysAndValues[i + 1] : "");
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * path is relative and has no leading slash, since it is appended directly to BASE_URL, which
     * ends in "/".
     */
    private static void post(String path, JSONObject body, boolean answerData, ApiCallback callback) {
        EXECUTOR.execute(() -> {
            JSONObject json = null;
            String error;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
                // The connect limit is 15 s and the read limit is 30 s. Going past either throws
                // an IOException, which ends up as "Network error: …".
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The output stream is closed before the response code is read, which completes
                // the request body.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Codes under 400 are read from the normal stream and all others from the error
                // stream. A 404 whose body is {"message":"Not found"} gives onError("Not found");
                // a 404 without a message gives "Request failed (404)".
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                // The body must be a JSON object even on success. Anything else throws a
                // JSONException and is reported as "Network error: …".
                json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                error = code < 400 ? null : json.optString("message", "Request failed (" + code + ")");
            } catch (IOException | JSONException e) {
                error = "Network error: " + e.getMessage();
            }
            // The values are copied into effectively final locals so the main-thread lambda can
            // capture them.
            JSONObject answer = json;
            String errorMessage = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                // error is null only after the answer has parsed, so answer is never null in the
                // else branch.
                if (errorMessage != null) {
                    callback.onError(errorMessage);
                } else {
                    JSONObject data = answer.optJSONObject("data");
                    callback.onSuccess(answer.optString("message", ""), answerData && data != null ? data : answer);
                }
            });
        });
    }

    /**
     * readAll closes the stream it is given, so callers do not close it themselves.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
