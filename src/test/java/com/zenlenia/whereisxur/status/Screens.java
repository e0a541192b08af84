package com.zenlenia.whereisxur.status;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the status-area tests do to the app from outside: the data, the display, the user leaving. */
final class Screens {

    private Screens() {}

    /** The vendor's node in the app's Realtime Database (the sample data until a test writes it). */
    static DatabaseReference inventory() {
        return FirebaseDatabase.getInstance().getReference().child("inventory");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The display draws a frame of the screen (Robolectric draws none by itself). */
    static void drawFrame(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The user leaves the screen (another screen or app comes to the front) and comes back. */
    static void leaveAndReturn(Activity screen) {
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
    }

    /** Forgets the screens started so far, so the next one started is the next click's. */
    static void forgetStartedScreens(Activity screen) {
        while (shadowOf(screen).getNextStartedActivityForResult() != null) { }
        while (shadowOf(screen).getNextStartedActivity() != null) { }
    }

    static ShadowActivity.IntentForResult nextStarted(Activity screen) {
        return shadowOf(screen).getNextStartedActivityForResult();
    }
}
