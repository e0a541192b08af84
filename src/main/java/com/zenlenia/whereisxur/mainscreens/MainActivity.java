/*
 * Runs the launch screen: it prepares local state, signs the user in, reads the remote inventory,
 * makes sure the local database matches the remote manifest, and then opens XurStatusActivity with
 * the inventory as a JSON extra. onCreate handles setup: bar colours, ad consent for non-premium
 * users, billing, the notification channel, the local database check, and copying Remote Config
 * into preferences. The first onStart attaches a one-shot auth listener that leads to
 * getXurInfoAsDatabase, either directly or through an anonymous sign-in. From there, checkManifest
 * either continues at once or downloads and unzips a new database with two chained AsyncTasks
 * before continuing. Every step shares the user_preferences file, and its is_autoupdate_successful
 * flag stays false while an update is in progress, so the next launch can wipe a half-written
 * database folder.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.AssetHelper;
import com.zenlenia.whereisxur.databaseobjects.WishListHelper;
import com.zenlenia.whereisxur.datamodels.XurInfo;
import com.zenlenia.whereisxur.misc.APICall;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.zenlenia.whereisxur.monetization.AdsInitManager;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Guards onStart so the auth listener is attached only on this instance's first start. Later
     * starts, such as returning from another screen, do not read the inventory again.
     */
    private boolean isFirstTime = true;
    /**
     * Shared by the download task and the chained unzip task. Both update and dismiss the same
     * dialog on the UI thread.
     */
    private ProgressDialog mProgressDialog;

    private FirebaseAuth mAuth;
    /**
     * Points at the "inventory" node. getXurInfoAsDatabase reads it once per call.
     */
    private DatabaseReference mDatabase;
    /**
     * Key looked up in the inventory's forceUpdateInfo map. A true value there blocks this build
     * behind the update dialog.
     */
    private final String mVersionCode = "v26";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setStatusAndNavigationBarColors();
        // Consent and the first interstitial are requested before billing and the database check.
        // Premium users skip this entirely.
        requestConsentInfoUpdate();
        setUpBilling();
        setNotificationChannel();
        // Runs before any later step reads the local database. A wipe after an interrupted update
        // therefore happens before the database is opened again.
        checkDatabase();

        // mAuth must be set here because onStart, which always follows onCreate, adds a listener
        // to it.
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference().child("inventory");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        getRemoteConfig();
        setActivityLayout();

        // Only raises a preference flag. Nothing in this method subscribes to topics itself.
        checkTopicSubscriptionAge();
    }

    private void setStatusAndNavigationBarColors() {
        // The platform applies setStatusBarColor and setNavigationBarColor only while the window
        // draws the system bar backgrounds, so this flag comes first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    private void showFCMToken() {
        // Fetches the current messaging token and only logs it. On failure it logs a warning with
        // the exception and returns without a token.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Xur Alert", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.d("Xur Alert", "FCM Token: "+token);
                    }
                });
    }

    private void getRemoteConfig() {
        try {

            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(1200)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            // Until a fetch succeeds, or for any key the server does not set, the getters return
            // the values from this XML resource.
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {

                    // On success the six values are copied into preferences, so other screens read
                    // them without touching Remote Config. On failure the previously stored copies
                    // stay in place.
                    if (task.isSuccessful()) {
                        boolean isAnnouncing = firebaseRemoteConfig.getBoolean("android_is_announcing");
                        boolean isAnnouncementCritical= firebaseRemoteConfig.getBoolean("android_is_announcement_critical");
                        long interstitialFrequency = firebaseRemoteConfig.getLong("android_interstitial_frequency");
                        String wishListURL = firebaseRemoteConfig.getString("android_wish_list_url");
                        long wishListVersion = firebaseRemoteConfig.getLong("android_wish_list_version");
                        long traitMapVersion = firebaseRemoteConfig.getLong("android_enhanced_trait_map_version");

                        // Every screen shares the same user_preferences file.
                        SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putBoolean("android_is_announcing", isAnnouncing);
                        editor.putBoolean("android_is_announcement_critical", isAnnouncementCritical);
                        editor.putLong("android_interstitial_frequency", interstitialFrequency);
                        editor.putString("android_wish_list_url", wishListURL);
                        editor.putLong("android_wish_list_version", wishListVersion);
                        editor.putLong("android_enhanced_trait_map_version", traitMapVersion);

                        // commit writes synchronously, so the values are on disk before the
                        // callback returns.
                        editor.commit();

                    } else {
                        Log.d("Xur Alert", "Remote config fetch failed.");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestConsentInfoUpdate() {
        AdHelper helper = new AdHelper(this);
        if (!helper.isPremiumUser()) {
            // The consent request waits until the ad SDK reports it is initialised. The two lines
            // after this block run at once, without waiting.
            AdsInitManager.whenReady(() -> {
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
                ConsentRequestParameters params = helper.getConsentParams(this);
                consentInformation.requestConsentInfoUpdate(this, params,
                        () -> {
                            // An interstitial is cleared and reloaded only when consent allows ad
                            // requests. Any form error is ignored, and no ad is loaded in that
                            // case.
                            if (consentInformation.canRequestAds()) {
                                helper.clearInterstitialAd();
                                helper.loadInterstitialAd();
                            }
                        },
                        (FormError formError) -> {
                        });
            });

            AdManager.getInstance().setDestroyed(false);
            helper.saveInterstitialRequestDate();
        }
    }

    public void setUpBilling() {
        // Premium Billing
        BillingManager manager = BillingManager.getInstance();
        // A previous helper's billing connection is ended before a new helper replaces it. A
        // relaunch of this activity, such as after "Try Again", therefore does not keep the old
        // client connected.
        InAppPurchaseHelper helperRef = manager.getInAppPurchaseHelper();
        if (helperRef != null)
            helperRef.endBillingClientConnection();
        InAppPurchaseHelper helper = new InAppPurchaseHelper(this);
        helper.setUpBillingClient();
        manager.setInAppPurchaseHelper(helper);
    }

    private void setNotificationChannel() {
        // Notification channels exist only from API 26 up. On older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "xur_alert_notification_channel";
            CharSequence channelName = "Xur Alert Notification Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription("Default Notification");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second channel, so calling
            // this on every launch is allowed.
            notificationManager.createNotificationChannel(notificationChannel);

        }
    }

    public void checkDatabase() {
        // Check Manifest Code

        SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The same databases folder path is rebuilt in the download and unzip tasks. The zip and
        // the unzipped file must land where AssetHelper opens its database.
        String databasePath = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/databases/";
        File dbFolder = new File(databasePath);

        // The default is true, so a fresh install is not treated as an interrupted update.
        boolean is_autoupdate_successful = preferences.getBoolean("is_autoupdate_successful", true);

        // A false value means a download or unzip started but never recorded success. The whole
        // databases folder is deleted and manifest_code is reset to the bundled value, so the next
        // open starts from an empty folder.
        if (!is_autoupdate_successful) {
            deleteRecursive(dbFolder);
            editor.putBoolean("is_autoupdate_successful", true);
            editor.putString("manifest_code", "236941.25.09.18.2000-1-bnet.61941/common/destiny2_content/sqlite/en/world_sql_content_a6270fe920582c8c8f7f73f3ccd77856.content");
            editor.commit();
        }

        AssetHelper assetHelper = new AssetHelper(this);
        // Opening the helper here gives it the chance to create the database before any screen
        // reads it.
        assetHelper.getReadableDatabase();

        // Only on API 28 is the helper closed right after opening. Every other version leaves it
        // open.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            assetHelper.close();
        }

        String manifest_code = preferences.getString("manifest_code", "no_manifest_code");
        int database_code = preferences.getInt("database_code", 0);

        // On the first run no manifest_code exists yet, so the bundled code and database_code 26
        // are stored together.
        if (manifest_code.equals("no_manifest_code")) {
            editor.putString("manifest_code", "236941.25.09.18.2000-1-bnet.61941/common/destiny2_content/sqlite/en/world_sql_content_a6270fe920582c8c8f7f73f3ccd77856.content");
            editor.putInt("database_code", 26);
            editor.commit();
        } else {
            // For an existing install whose stored database_code is not 26, the manifest code is
            // reset and the cache folder is cleared. For example, a stored 25 becomes 26 with the
            // cache emptied, while a stored 26 skips this branch.
            if (database_code != 26) {
                editor.putString("manifest_code", "236941.25.09.18.2000-1-bnet.61941/common/destiny2_content/sqlite/en/world_sql_content_a6270fe920582c8c8f7f73f3ccd77856.content");
                editor.putInt("database_code", 26);
                editor.commit();
                trimCache(this);
            }
        }

    }

    public void signInAsAnonymous() {
        // On success the uid is stored and the inventory read starts. On failure only a toast is
        // shown, and no further startup step runs from here.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, store the user's id
                            Log.d("Xur Alert", "signInAnonymously: success");

                            SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // getCurrentUser is read right after a successful sign-in, when a user
                            // is present.
                            editor.putString("user_unique_id", mAuth.getCurrentUser().getUid());
                            editor.commit();

                            getXurInfoAsDatabase();

                        } else {
                            // If sign in fails, display a message to the user.
                            Log.d("Xur Alert", "signInAnonymously: failure", task.getException());
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void checkIfUserIdIsEmpty() {
        SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Acts only when no id has been stored yet. The listener is called with the current auth
        // state and then removes itself, so it stores the uid at most once.
        String user_unique_id = preferences.getString("user_unique_id", "");
        if (user_unique_id.equals("")) {
            FirebaseAuth.AuthStateListener mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // User is signed in
                        editor.putString("user_unique_id", user.getUid());
                        editor.commit();
                    }
                    mAuth.removeAuthStateListener(this);
                }
            };
            mAuth.addAuthStateListener(mAuthListener);
        }
    }

    public void getXurInfoAsDatabase() {
        // These three preference steps run before the read starts. Because setDefaultValues stores
        // fcm_should_resubscribe_after_new_wish_list as false on a first launch, the resubscribe
        // check after it leaves a first launch unchanged.
        checkIfUserIdIsEmpty();
        setDefaultValues();
        checkToResubscribeAfterNewWishList();

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                try {
                    // Maps the whole inventory node onto XurInfo. A missing node gives null, and
                    // nothing happens then.
                    XurInfo currentInventory = dataSnapshot.getValue(XurInfo.class);

                    if (currentInventory != null) {
                        // A false value for this build's key lets startup continue. A true value
                        // shows the update dialog instead.
                        if (!currentInventory.forceUpdateInfo.get(mVersionCode)) {

                            // The inventory is serialized to a JSON string so it can travel to
                            // XurStatusActivity as an Intent extra.
                            String inventoryAsJSON = (new Gson()).toJson(currentInventory);

                            SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);

                            checkManifest(inventoryAsJSON, preferences);

                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("New Version Available");
                            builder.setMessage("This version of Xur Alert is no longer supported.\n\nPlease update Xur Alert to continue using it.")
                                    .setPositiveButton("Update Now", (dialog, id) -> {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=com.zenlenia.whereisxur"));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    })
                                    .setNegativeButton("Quit Xur Alert", (dialog, id) -> {
                                        finish();
                                    });

                            AlertDialog alertDialog = builder.create();

                            // Dialog buttons exist only once the dialog is shown, so their colours
                            // are set in the show listener.
                            alertDialog.setOnShowListener(dialog -> {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.dialog_fragment_background));
                                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.dialog_fragment_background));
                            });

                            alertDialog.show();

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
            }
        };
        // Reads the node once. The listener does not stay attached after the first delivery.
        mDatabase.addListenerForSingleValueEvent(postListener);
    }

    public void checkManifest(String inventoryAsJSON, SharedPreferences preferences) {
        // Check manifest and then go
        APICall apiCall = new APICall(this);
        apiCall.getD2ManifestInfo();

        apiCall.setManifestListener((versionCode, manifestUrl) -> {
            String manifestCode = preferences.getString("manifest_code", "no_manifest_code");
            // When both values are "failed", the manifest lookup did not succeed, so startup
            // continues with whatever database is already installed.
            if (versionCode.equals("failed") && manifestUrl.equals("failed")) {
                Intent intent = new Intent(MainActivity.this, XurStatusActivity.class);
                intent.putExtra("xur_info_as_string", inventoryAsJSON);
                startActivity(intent);
            } else if (!manifestCode.equals(versionCode + manifestUrl)) {

                WishListHelper dataHelper = new WishListHelper();
                long freeSpace = dataHelper.getAvailableDataSpace();
                // The threshold is 350, the same number of MB the dialog message asks for. For
                // example, 349 shows the dialog and 350 starts the download.
                if (freeSpace >= 350) {
                    downloadNewDatabaseForPreAndroidP(manifestUrl, versionCode, inventoryAsJSON);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Insufficient Space for Database Update");
                    builder.setMessage("Database update for Destiny 2 is detected. You need the latest Destiny 2 database to use Xur Alert; however you have insufficient space.\n\n" +
                            "You currently have " + Long.valueOf(freeSpace).toString() + " MB of free space. Please make sure you have at least 350 MB of free space and try again.")
                            .setNegativeButton("Quit Xur Alert", (dialog, id) -> {
                                finish();
                            });

                    // This dialog offers only the quit button, and quitting finishes the activity.
                    AlertDialog alertDialog = builder.create();

                    alertDialog.setOnShowListener(dialog -> {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(MainActivity.this.getResources().getColor(R.color.dialog_fragment_background));
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(MainActivity.this.getResources().getColor(R.color.dialog_fragment_background));
                    });

                    alertDialog.show();
                }

            } else {
                // Go
                Intent intent = new Intent(MainActivity.this, XurStatusActivity.class);
                intent.putExtra("xur_info_as_string", inventoryAsJSON);
                startActivity(intent);

            }
        });
    }

    public void downloadNewDatabaseForPreAndroidP(String manifestUrl, String versionCode, String inventoryAsJSON) {

        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                // The dialog starts indeterminate and cannot be cancelled. It switches to a
                // percentage only once the server reports a content length.
                mProgressDialog = new ProgressDialog(MainActivity.this);
                mProgressDialog.setMessage("Downloading new Destiny 2 database...\n\nPlease wait and do not quit Xur Alert.");

                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressNumberFormat(null);

                mProgressDialog.show();

                SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // The flag is set to false before any byte is written. If the process dies
                // mid-download, checkDatabase on the next launch sees false and wipes the
                // databases folder.
                editor.putBoolean("is_autoupdate_successful", false);
                editor.commit();
            }

            @Override
            protected String doInBackground(String... sUrl) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    // sUrl[0] is the API host joined with the manifest path passed to execute.
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();

                    String databasePath = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/databases/";
                    // The zip is written into the databases folder next to the database it will
                    // replace. The unzip step deletes it afterwards.
                    File zipFile = new File(databasePath, "newdestiny2database.zip");

                    output = new FileOutputStream(zipFile);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // stop if the task was cancelled
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (connection != null)
                        connection.disconnect();
                }
                // A null result tells onPostExecute the download completed.
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);

                // if we get here, length is known, now set indeterminate to false
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(progress[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // On a download error, the partial zip is deleted and the flag is set back to
                // true, so the next launch does not wipe the existing database. The user then
                // continues with the old database.
                if (result != null) {// download error
                    mProgressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "Database update failed due to internet connection. Please try again later.", Toast.LENGTH_LONG).show();

                    String databasePath = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/databases/";
                    File dbFile = new File(databasePath, "newdestiny2database.zip");
                    try {
                        dbFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("is_autoupdate_successful", true);
                    editor.commit();

                    // Go to the Xur status screen
                    Intent intent = new Intent(MainActivity.this, XurStatusActivity.class);
                    intent.putExtra("xur_info_as_string", inventoryAsJSON);
                    MainActivity.this.startActivity(intent);

                    return;
                }

                // unzip
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        mProgressDialog.setMessage("Database downloaded. Unzipping...\n\nPlease wait and do not quit Xur Alert.");
                        mProgressDialog.setIndeterminate(true);
                        // A null percent format hides the percentage text while the dialog is
                        // indeterminate.
                        mProgressDialog.setProgressPercentFormat(null);
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        String databasePath = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/databases/";
                        File dbFile = new File(databasePath, "newdestiny2database.zip");
                        File dbUnzipped = new File(databasePath, "destiny2db");
                        ZipInputStream zis = null;
                        FileOutputStream fout = null;
                        try {

                            FileInputStream fis = new FileInputStream(dbFile);

                            zis = new ZipInputStream(fis);
                            ZipEntry ze;

                            // Each zip entry's bytes are copied into the fixed unzipped file in
                            // 8192-byte chunks. Its buffered stream is closed before the next
                            // entry is read.
                            while ((ze = zis.getNextEntry()) != null) {
                                Log.d("Unzip", "Unzipping " + ze.getName() + "");

                                fout = new FileOutputStream(dbUnzipped);
                                BufferedOutputStream bufout = new BufferedOutputStream(fout);
                                byte[] buffer = new byte[8192];
                                int read = 0;
                                while ((read = zis.read(buffer)) != -1) {
                                    bufout.write(buffer, 0, read);
                                }
                                zis.closeEntry();
                                bufout.close();
                                fout.close();
                            }

                            zis.close();
                            // The zip is deleted only after every entry has been extracted without
                            // an exception.
                            dbFile.delete();

                            Log.d("Unzip", "Unzipping complete & file deleted.");

                            return true;

                        } catch (Exception e) {
                            Log.d("Unzip", "Unzipping failed");
                            e.printStackTrace();
                            return false;
                        } finally {
                            // Closes what a failure left open; closing again is harmless.
                            try {
                                if (fout != null)
                                    fout.close();
                                if (zis != null)
                                    zis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        // On success the new versionCode plus manifestUrl is stored as
                        // manifest_code, so the next checkManifest finds a match. The in-progress
                        // flag is then cleared.
                        if (result) {

                            mProgressDialog.dismiss();

                            // Update Status of successful update
                            SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("manifest_code", versionCode + manifestUrl);
                            editor.putBoolean("is_autoupdate_successful", true);
                            editor.commit();

                            // Go to the Xur status screen
                            Intent intent = new Intent(MainActivity.this, XurStatusActivity.class);
                            intent.putExtra("xur_info_as_string", inventoryAsJSON);
                            MainActivity.this.startActivity(intent);

                        } else {

                            mProgressDialog.dismiss();

                            String databasePath = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/databases/";
                            File dbFile = new File(databasePath, "newdestiny2database.zip");
                            if (dbFile.exists()) {
                                dbFile.delete();
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Database Update Failed");
                            builder.setMessage("Database update has failed. You need the latest Destiny 2 database to use Xur Alert.\n\n" +
                                    "Please make sure you have at least 350 MB of free space and try again.")
                                    .setNegativeButton("Quit Xur Alert", (dialog, id) -> {
                                        finish();
                                    }).setPositiveButton("Try Again", (dialog, id) -> {
                                        // "Try Again" starts a new instance of this activity,
                                        // which runs onCreate and the whole startup sequence
                                        // again.
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        MainActivity.this.startActivity(intent);
                                    });

                            AlertDialog alertDialog = builder.create();

                            alertDialog.setOnShowListener(dialog -> {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.dialog_fragment_background));
                                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.dialog_fragment_background));
                            });

                            alertDialog.show();
                        }

                    }
                }.execute();

            }

        };
        // manifestUrl is a path on the game API host (APICall.getApiHost()) and arrives in
        // doInBackground as sUrl[0].
        task.execute(APICall.getApiHost() + manifestUrl);
    }

    void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their directory, depth first, because a directory that still
        // has entries cannot be deleted.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses through the tree and stops at the first child that cannot be deleted, returning
     * false. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public void setActivityLayout() {
        TextView appName = findViewById(R.id.main_text_app_name);

        // The font is loaded from the app's assets on each call and applied to the app-name label
        // only.
        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/grotesk_regular.ttf");
        appName.setTypeface(myTypeface);

        appName.setText("LOCATING\nXUR");

    }

    private void checkTopicSubscriptionAge() {
        SharedPreferences sharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
        String token = sharedPreferences.getString("fcm_token_value", "");
        long subscriptionDate = sharedPreferences.getLong("fcm_topic_subscription_date", -1);

        // One month is taken as 30 days: 30 × 24 × 3600 = 2,592,000 seconds.
        long month = 2592000;

        // All three conditions must hold: a saved token, a saved subscription date, and more than
        // 2,592,000 seconds since that date. Only then is the resubscribe flag raised.
        if (!token.equals("") && subscriptionDate != -1 && secondsPassed(subscriptionDate) > month) {
            Log.d("Xur Alert", "FCM - 1 month has passed since topic subscriptions.");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("fcm_should_subscribe", true);
            editor.commit();
        }

    }

    /**
     * Takes a time in milliseconds and returns whole seconds since then, truncated. For example, a
     * stored 1,000 ms with now at 2,592,002,500 ms gives 2,592,001,500 / 1000 = 2,592,001, which
     * is just over a month.
     */
    private long secondsPassed(long previousTimeInMilliseconds) {
        long nowTimeInMilliseconds = (new Date(System.currentTimeMillis())).getTime();
        long diff = (nowTimeInMilliseconds - previousTimeInMilliseconds);
        return diff / 1000;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the listener is added, so a second onStart on the same
        // instance never adds another listener.
        if (isFirstTime) {
            isFirstTime = false;
            // The listener fires with the current auth state and then removes itself. A signed-in
            // user goes straight to the inventory read, and otherwise an anonymous sign-in runs
            // first and then leads to the same read.
            FirebaseAuth.AuthStateListener mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // User is signed in
                        Log.d("Xur Alert", "User is signed in.");

                        getXurInfoAsDatabase();
                    } else {
                        // User is signed out
                        Log.d("Xur Alert", "User is not signed in");
                        signInAsAnonymous();
                    }
                    mAuth.removeAuthStateListener(this);
                }
            };
            mAuth.addAuthStateListener(mAuthListener);
        }
    }

    public void setDefaultValues() {
        SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);

        // The default is true, so the defaults below are written only once, on the first launch
        // whose preferences lack this key.
        boolean is_very_first_launch_of_the_app = preferences.getBoolean("is_very_first_launch_of_the_app", true);

        if (is_very_first_launch_of_the_app) {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("is_very_first_launch_of_the_app", false);

            // The ad timer and the first log-in date both store this same current time in
            // milliseconds.
            long currentTime = (new Date(System.currentTimeMillis())).getTime();
            editor.putLong("interstitial_ad_show_time", currentTime);

            //Default Notification Preferences

            editor.putBoolean("is_xur_arrival_switch_enabled", true);
            editor.putBoolean("is_xur_departure_switch_enabled", false);
            editor.putBoolean("is_wishlist_switch_enabled", true);
            editor.putBoolean("is_sounds_switch_enabled", false);

            editor.putString("current_user_username", "Anonymous_Guardian");

            editor.putBoolean("did_see_item_details_first_time", false);

            // Set the first log in time of the app
            editor.putLong("very_first_log_in_date_for_app", currentTime);

            editor.putBoolean("has_the_user_rated_yet", false);

            editor.putBoolean("fcm_should_subscribe", true);
            // Storing false here stops checkToResubscribeAfterNewWishList, which runs right after
            // this method, from resetting the switches on the first launch.
            editor.putBoolean("fcm_should_resubscribe_after_new_wish_list", false);

            editor.commit();

        }
    }

    private void checkToResubscribeAfterNewWishList() {
        SharedPreferences preferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
        // A missing key counts as true. The arrival and wish list switches are re-enabled, a
        // subscription is requested, and the flag is cleared so this runs once per request.
        boolean should_subscribe = preferences.getBoolean("fcm_should_resubscribe_after_new_wish_list", true);
        if (should_subscribe) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("fcm_should_resubscribe_after_new_wish_list", false);
            editor.putBoolean("is_xur_arrival_switch_enabled", true);
            editor.putBoolean("is_wishlist_switch_enabled", true);
            editor.putBoolean("fcm_should_subscribe", true);
            editor.commit();
        }
    }

}
