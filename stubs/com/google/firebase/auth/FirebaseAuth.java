// Stands in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth, not
// served): anonymous and e-mail/password sign-in over an in-memory account list that lasts as
// long as the app process. Tasks and listeners complete on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth sInstance;

    private final Object mApplication;
    // e-mail (lower case) -> {password, uid}
    private final Map<String, String[]> mAccounts = new HashMap<>();
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    private FirebaseAuth(Object application) {
        mApplication = application;
    }

    /** One sign-in state per app process: a new Application object starts signed out. */
    public static synchronized FirebaseAuth getInstance() {
        Object application;
        try {
            // Reads the running Application through ActivityThread.currentApplication(), so a new
            // process gets a fresh, signed-out instance; the real SDK keeps the signed-in user on
            // the device across process restarts.
            application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseAuth(application);
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Keeps a signed-in anonymous user; otherwise signs in a new anonymous one. */
    public Task<AuthResult> signInAnonymously() {
        return complete(() -> {
            if (mCurrentUser == null || !mCurrentUser.isAnonymous()) {
                signIn(new FirebaseUser(newUid(), true));
            }
            return new AuthResult(mCurrentUser);
        });
    }

    /** Makes the account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return complete(() -> {
            String key = checkEmail(email);
            if (password.length() < 6) {
                throw new FirebaseAuthWeakPasswordException("The given password is invalid. [ Password should be at least 6 characters ]");
            }
            if (mAccounts.containsKey(key)) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
            }
            String uid = newUid();
            mAccounts.put(key, new String[]{password, uid});
            signIn(new FirebaseUser(uid, false));
            return new AuthResult(mCurrentUser);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return complete(() -> {
            String[] account = mAccounts.get(checkEmail(email));
            if (account == null) {
                throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            if (!account[0].equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
            }
            signIn(new FirebaseUser(account[1], false));
            return new AuthResult(mCurrentUser);
        });
    }

    public void signOut() {
        if (mCurrentUser != null) signIn(null);
    }

    /** The listener is told the current state now, and again whenever the user changes. */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private void signIn(FirebaseUser user) {
        mCurrentUser = user;
        for (AuthStateListener listener : new ArrayList<>(mListeners)) tell(listener);
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    /**
     * An empty e-mail fails this pattern and so fails the task, whereas the real SDK throws
     * IllegalArgumentException at once for an empty e-mail or password.
     */
    private static String checkEmail(String email) throws FirebaseAuthException {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
        return email.toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private interface Outcome {
        AuthResult get() throws FirebaseAuthException;
    }

    /** Runs the sign-in step on the main thread, as the service's answer would arrive there. */
    private static Task<AuthResult> complete(Outcome outcome) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(outcome.get());
            } catch (FirebaseAuthException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
