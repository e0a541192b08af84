/*
 * Shows a location taken from a JSON XurInfo on a zoomable map. onCreate reads the launching
 * Intent, fills the title and instructions, and then loads one of two map sources. Map number 8
 * uses a bundled asset; map number -1 uses a PNG downloaded from mapUrl and cached in the app data
 * directory for a day. When the map view reports ready, zoomInAndOut animates to the stored
 * coordinates and fades in the indicator, and after that the zoom buttons step mZoomLevel between
 * 0 and 2. Banner ads load for non-premium users and fall back to a purchase banner on failure,
 * and the settings screen's result is forwarded to the caller when leaving.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.XurInfo;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class LocationActivity extends AppCompatActivity
{

    private LinearLayout mPremiumBannerLayout;
    private SubsamplingScaleImageView mMapView;
    /**
     * Map point used as the centre of every zoom animation. It is half the JSON coordinates for
     * bundled maps and the full values for map number -1.
     */
    private float mXurLocationXValue, mXurLocationYValue;
    /**
     * Set only in onReady. The zoom buttons ignore taps until it is true, including when the image
     * fails to load.
     */
    private boolean didMapLoadSuccessfully = false;
    private ImageView mXurIndicatorIcon;
    private AdHelper mAdHelper;
    private LinearLayout mAdLayout;
    private ImageView mImageViewAdBorder;
    /**
     * Filled from the settings screen result in onActivityResult and handed back to the caller by
     * finishActivity.
     */
    private boolean shouldReloadBanner = false;
    /**
     * File name of the downloaded map. onCreate, doInBackground and onPostExecute each build the
     * same data-directory path around it, so all three must stay identical.
     */
    public static final String NEW_MAP = "new_map.png";
    private String mMapUrl = "";
    private LinearLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private SharedPreferences mSharedPreferences;
    /**
     * Current zoom step, kept by the buttons within mZoomLowLevel..mZoomHighLevel. zoomInAndOut
     * turns it into scale mZoomLevel * 1.5, so 0, 1 and 2 request 0, 1.5 and 3.0, starting at 1.5.
     */
    private int mZoomLevel = 1;
    private final int mZoomLowLevel = 0;
    private final int mZoomHighLevel = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);

        setStatusAndNavigationBarColors();

        mMapView = findViewById(R.id.xur_location_map_view);

        mXurIndicatorIcon = findViewById(R.id.xur_location_xur_indicator_icon);

        ImageView zoomInButton = findViewById(R.id.location_zoom_in_button);
        ImageView zoomOutButton = findViewById(R.id.location_zoom_out_button);
        TextView locationTextView = findViewById(R.id.location_title_text);
        TextView locationInstructionalTextView = findViewById(R.id.location_location_text);
        ImageView backButton = findViewById(R.id.location_back_icon);
        LinearLayout hintMessageLayout = findViewById(R.id.location_hint_message_layout);
        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
        ImageView settingsIcon = findViewById(R.id.location_settings_icon);

        mProgressLayout = findViewById(R.id.location_progress_bar_layout);
        mProgressBar = findViewById(R.id.location_progress_bar);

        mAdHelper = new AdHelper(this);

        mSharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
        // This single editor is captured by the hint click listener below.
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();

        checkToDisplayBannerAds();

        // Defaults to true, so the hint shows until it is first tapped. The tap writes false with
        // commit, which keeps it hidden on later launches.
        boolean isHintMessageEnabled = mSharedPreferences.getBoolean("is_xur_map_hint_message_enabled", true);

        if (isHintMessageEnabled)
        {
            hintMessageLayout.setVisibility(View.VISIBLE);
        }

        hintMessageLayout.setOnClickListener(v -> {
            mEditor.putBoolean("is_xur_map_hint_message_enabled", false);
            mEditor.commit();
            hintMessageLayout.setVisibility(View.GONE);
        });

        setBackPressListener();

        // Read once here and passed unchanged to SettingsActivity every time settings is opened.
        boolean shouldDisplayConsentOptions = getIntent().getBooleanExtra("should_display_consent_options", false);

        settingsIcon.setOnClickListener(v -> {

            Intent intent = new Intent(LocationActivity.this, SettingsActivity.class);
            intent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            // Request code 2 is the one onActivityResult checks for.
            startActivityForResult(intent, 2);
        });

        backButton.setOnClickListener(v -> finishActivity());

        Typeface grotesk_bold = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface grotesk_regular = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        //set font
        locationTextView.setTypeface(grotesk_bold);
        locationInstructionalTextView.setTypeface(grotesk_regular);

        String xur_data_string = getIntent().getStringExtra("xur_info_as_string");
        Gson gson = new Gson();
        // Expects the extra to hold JSON with location and locationDetails (instructionalText,
        // mapNo, coordinates, mapUrl), all of which the following lines read directly.
        XurInfo mXurInfo = gson.fromJson(xur_data_string, XurInfo.class);

        locationTextView.setText(mXurInfo.location);

        locationInstructionalTextView.setText(mXurInfo.locationDetails.instructionalText);

        String mapAssetName = "";

        int mapNo = mXurInfo.locationDetails.mapNo;

        // Bundled maps use halved coordinates, e.g. valueX 1200 becomes 600.
        mXurLocationXValue = mXurInfo.locationDetails.coordinates.valueX / 2.0f;
        mXurLocationYValue = mXurInfo.locationDetails.coordinates.valueY / 2.0f;

        mMapUrl = mXurInfo.locationDetails.mapUrl;

        // Number 8 selects the bundled asset. -1 marks a map fetched from mMapUrl.
        switch (mapNo)
        {
            case 8:
            {
                mapAssetName = "maps/tower_tfs.png";
                break;
            }
            case -1:
            {
                // Doubling undoes the halving above, so for the downloaded map valueX 1200 stays
                // 1200.
                mXurLocationXValue = mXurLocationXValue * 2;
                mXurLocationYValue = mXurLocationYValue * 2;
                break;
            }
        }

        if (mapNo == -1)
        {
            // The getLong default is compared on the next line to tell whether a download date was
            // ever saved. onPostExecute saves one only after a successful download.
            long unknown_map_download_date = mSharedPreferences.getLong("unknown_map_download_date", -123321);
            if (unknown_map_download_date == -123321)
            {
                downloadUnknownMap();
            } else
            {
                // Check if it's been a day -> 86400 seconds
                if (mAdHelper.secondsPassed(unknown_map_download_date) > 86400)
                {
                    downloadUnknownMap();
                } else
                {
                    // Check if file exists
                    String dirLoc = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName();
                    File fileLoc = new File(dirLoc, NEW_MAP);

                    // A recent date is not enough on its own: the cached file must also exist, or
                    // it is downloaded again.
                    if (fileLoc.exists())
                    {
                        // mapAssetName is ignored here because isDownloadedImage is true.
                        setAndAnimateMap(mapAssetName, true, Uri.fromFile(fileLoc));
                    } else
                    {
                        downloadUnknownMap();
                    }

                }
            }
        } else
        {
            setAndAnimateMap(mapAssetName, false, null);
        }

        zoomOutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (didMapLoadSuccessfully)
                {
                    // The lower-bound check comes before the decrement, so the level never drops
                    // below 0. From level 1, one tap gives scale 0 and further taps do nothing.
                    if (mZoomLevel > mZoomLowLevel)
                    {
                        mZoomLevel = mZoomLevel - 1;
                        // Manual zooms pass false, so the indicator fade is not triggered again.
                        zoomInAndOut(false);
                    }
                }
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (didMapLoadSuccessfully)
                {
                    // Caps the level at 2 (scale 3.0). Taps beyond that are ignored.
                    if (mZoomLevel < mZoomHighLevel)
                    {
                        mZoomLevel = mZoomLevel + 1;
                        zoomInAndOut(false);
                    }
                }
            }
        });

    }

    private void setStatusAndNavigationBarColors()
    {
        // setStatusBarColor and setNavigationBarColor only take effect when this flag is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(LocationActivity.this, R.color.colorNavigationBar));
    }

    /**
     * Both the back icon and the system back callback end here, so the caller receives the banner
     * flag either way. The result is always RESULT_OK.
     */
    private void finishActivity()
    {
        //Tell the calling activity whether it needs to reload the banner ad
        Intent resultIntent = new Intent();
        resultIntent.putExtra("should_reload_banner", shouldReloadBanner);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void checkToDisplayBannerAds()
    {
        //If the user hasn't purchased premium
        if (!mAdHelper.isPremiumUser())
        {
            loadBannerAd();
        }
    }

    private void loadBannerAd()
    {
        // The failure listener is registered before loading starts, so a failed banner falls back
        // to the purchase banner. This method is also called again from onActivityResult.
        mAdHelper.setBannerLoadFailedListener(() -> {
            displayPremiumBanner();
        });

        mAdHelper.loadBannerAd(mAdLayout, true);
    }

    /**
     * Turns off pan and zoom gestures, so the map moves only through zoomInAndOut.
     * PAN_LIMIT_CENTER lets any point of the image be placed at the screen centre, which the
     * centred zoom needs.
     */
    public void setAndAnimateMap(String mapAssetName, boolean isDownloadedImage, Uri downloadedMapURI)
    {
        if (isDownloadedImage)
        {
            mMapView.setImage(ImageSource.uri(downloadedMapURI));
        } else
        {
            mMapView.setImage(ImageSource.asset(mapAssetName));
        }

        mMapView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
        mMapView.setPanEnabled(false);
        mMapView.setZoomEnabled(false);

        mMapView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener()
        {
            @Override
            public void onReady()
            {
                // Once ready, the zoom buttons unlock, the map fades to full opacity over 200 ms,
                // and 200 ms later the first zoom with the indicator fade begins.
                didMapLoadSuccessfully = true;
                mMapView.animate().alpha(1f).setDuration(200);
                Handler handler = new Handler();

                if (isDownloadedImage)
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            zoomInAndOut(true);
                        }
                    };
                    handler.postDelayed(runnable, 200);
                } else
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            zoomInAndOut(true);
                        }
                    };
                    handler.postDelayed(runnable, 200);
                }
            }

            // The remaining events are left empty. After a load error didMapLoadSuccessfully stays
            // false, so the zoom buttons stay inactive.
            @Override
            public void onImageLoaded()
            {

            }

            @Override
            public void onPreviewLoadError(Exception e)
            {

            }

            @Override
            public void onImageLoadError(Exception e)
            {

            }

            @Override
            public void onTileLoadError(Exception e)
            {

            }

            @Override
            public void onPreviewReleased()
            {

            }
        });
    }

    /**
     * Shows the progress layout and runs an AsyncTask on mMapUrl. doInBackground returns null on
     * success and an error text otherwise, and onPostExecute branches on that.
     */
    public void downloadUnknownMap()
    {
        Toast.makeText(LocationActivity.this, "Downloading new Destiny map. Please wait...", Toast.LENGTH_LONG).show();
        mProgressLayout.setVisibility(View.VISIBLE);

        SharedPreferences.Editor mEditor = mSharedPreferences.edit();

        new AsyncTask<String, Integer, String>()
        {
            @Override
            protected void onPreExecute()
            {
                // The bar stays indeterminate until the first percentage is published, and for the
                // whole download when the length is unknown.
                mProgressBar.setIndeterminate(true);
            }

            @Override
            protected void onProgressUpdate(Integer... progress)
            {
                super.onProgressUpdate(progress);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setMax(100);
                // progress[0] is a percentage, hence the maximum of 100.
                mProgressBar.setProgress(progress[0]);
            }

            @Override
            protected String doInBackground(String... sUrl)
            {

                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try
                {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // Must match the path onCreate checks, or the cache would never be found.
                    String dirLoc = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName();
                    File fileLoc = new File(dirLoc, NEW_MAP);

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(fileLoc);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Copies the body in 4096-byte chunks until read returns -1.
                    while ((count = input.read(data)) != -1)
                    {
                        // stop if the task was cancelled
                        if (isCancelled())
                        {
                            input.close();
                            // On cancellation AsyncTask calls onCancelled rather than
                            // onPostExecute, so this null is not taken as success.
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // The exception text becomes the result, which sends onPostExecute down its
                    // failure branch.
                    return e.toString();
                } finally
                {
                    // Closing errors are only logged, so connection.disconnect below still runs.
                    try
                    {
                        if (output != null)
                        {
                            output.close();
                        }
                        if (input != null)
                        {
                            input.close();
                        }

                    } catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }

                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                // A non-null result is either an HTTP status text or exception text. The partial
                // or empty file is deleted so onCreate's exists check won't show it, and no date
                // is saved, so the next launch tries again.
                if (result != null)
                {
                    mProgressLayout.setVisibility(View.GONE);

                    Toast.makeText(LocationActivity.this, "Failed to receive map info due to internet connection. Please try again.", Toast.LENGTH_LONG).show();

                    String dirLoc = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName();
                    File fileLoc = new File(dirLoc, NEW_MAP);

                    try
                    {
                        fileLoc.delete();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    mProgressLayout.setVisibility(View.GONE);

                    String dirLoc = Environment.getDataDirectory() + "/data/" + getApplication().getPackageName();
                    File fileLoc = new File(dirLoc, NEW_MAP);

                    Date currentDate = new Date(System.currentTimeMillis());
                    long downloadDate = currentDate.getTime();

                    // Saved only on success. commit writes synchronously, so the next onCreate can
                    // use the cached file for a day.
                    mEditor.putLong("unknown_map_download_date", downloadDate);
                    mEditor.commit();

                    // NEW_MAP is passed as the asset name but is unused, because isDownloadedImage
                    // is true.
                    setAndAnimateMap(NEW_MAP, true, Uri.fromFile(fileLoc));
                }
            }
        }.execute(mMapUrl);
    }

    /**
     * Animates over 1000 ms to scale mZoomLevel * 1.5, centred on the stored coordinates. The
     * animation cannot be interrupted, so touches don't cut it short. At 800 ms the indicator
     * fades in, but only when enableBlinking is true, which only onReady passes.
     */
    public void zoomInAndOut(final boolean enableBlinking)
    {
        mMapView.animateScaleAndCenter(mZoomLevel * 1.5f, new PointF(mXurLocationXValue, mXurLocationYValue)).withDuration(1000).withEasing(SubsamplingScaleImageView.EASE_OUT_QUAD).withInterruptible(false).start();

        Handler handler = new Handler();

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (enableBlinking)
                {
                    mXurIndicatorIcon.animate().alpha(1f).setDuration(200);
                }
            }
        };
        handler.postDelayed(runnable, 800);
    }

    /**
     * Reached only through the banner-failure listener. The header shows the stored
     * "in_app_price", or "-" when none is stored, e.g. "REMOVE ADS: -".
     */
    private void displayPremiumBanner()
    {
        TextView headerTextView = findViewById(R.id.text_view_premium_banner_header);
        TextView bodyTextView = findViewById(R.id.text_view_premium_banner_body);
        TextView purchaseTextView = findViewById(R.id.text_view_purchase_button);

        Typeface grotesk_bold = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface grotesk_regular = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        headerTextView.setTypeface(grotesk_bold);
        bodyTextView.setTypeface(grotesk_regular);
        purchaseTextView.setTypeface(grotesk_bold);

        headerTextView.setText("REMOVE ADS: " + mSharedPreferences.getString("in_app_price", "-"));
        bodyTextView.setText("Lifetime removal of ads with one-time purchase.");
        purchaseTextView.setText("BUY");

        mPremiumBannerLayout.setOnClickListener(v -> launchPurchaseFlow());

        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the helper held by the BillingManager singleton, which checkBillingManager recreates on
     * each resume when it is missing. When a purchase completes, the ad layout and its border are
     * hidden.
     */
    private void launchPurchaseFlow()
    {

        InAppPurchaseHelper mInAppPurchaseHelper = BillingManager.getInstance().getInAppPurchaseHelper();

        //Launch purchase flow
        mInAppPurchaseHelper.launchPurchaseFlow();

        //Listen for user purchase
        mInAppPurchaseHelper.setPurchaseListener(() -> hideBannerAdLayout());
    }

    private void hideBannerAdLayout() {
        //Hide the ad layout/remove it
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    /**
     * Only request code 2 (settings) is handled, and data is read only with RESULT_OK. A true flag
     * hides the purchase banner and starts a fresh banner load, and the flag is also kept for
     * finishActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                shouldReloadBanner = data.getBooleanExtra("should_reload_banner", false);
                if (shouldReloadBanner)
                {
                    mPremiumBannerLayout.setVisibility(View.GONE);
                    loadBannerAd();
                }
            }
        }
    }

    /**
     * Every resume hides ads if the user has become premium and makes sure a billing helper exists
     * before any purchase flow is launched.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManager();
    }

    private void checkForPremium() {
        //If user becomes premium, remove the ads
        if (mAdHelper.isPremiumUser() && mAdLayout.getVisibility() == View.VISIBLE) {
            hideBannerAdLayout();
        }
    }

    private void checkBillingManager()
    {
        BillingManager mBillingManager = BillingManager.getInstance();
        if (mBillingManager.getInAppPurchaseHelper() == null) { //If Billing Manager was destroyed
            // A new helper gets its billing client set up and is stored in the singleton, so
            // launchPurchaseFlow finds one.
            InAppPurchaseHelper mInAppPurchaseHelper = new InAppPurchaseHelper(this);
            mInAppPurchaseHelper.setUpBillingClient();
            mBillingManager.setInAppPurchaseHelper(mInAppPurchaseHelper);
        }
    }

    private void setBackPressListener()
    {
        // Enabled from creation, so system back goes through finishActivity and sets the result
        // instead of simply finishing.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishActivity();
            }
        };

        getOnBackPressedDispatcher().addCallback(LocationActivity.this, onBackPressedCallback);
    }
}
