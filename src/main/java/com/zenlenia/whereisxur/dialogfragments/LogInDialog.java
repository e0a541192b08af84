/*
 * Runs an email and password sign-in or account-creation dialog backed by FirebaseAuth, with the
 * mode taken from the "is_create_account_button" argument read in onViewCreated. setDialogLayout
 * labels the form and attaches a click handler that checks the input locally before calling
 * FirebaseAuth. Account creation writes the stored "user_unique_id" preference under
 * loggedInUsers/<uid> in the Realtime Database, and sign-in later reads that node back through
 * linkUsers. Both success paths set "is_logged_in_user", tell the optional AuthenticationListener
 * whether the account is new, and dismiss; failures re-enable the button and show a message chosen
 * by a catchException method. onCreateView must run first because it caches the Context used for
 * fonts, preferences and toasts.
 */
package com.zenlenia.whereisxur.dialogfragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlenia.whereisxur.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LogInDialog extends DialogFragment {

    /**
     * Cached in onCreateView and used later, including inside the asynchronous FirebaseAuth and
     * database callbacks, for toasts, fonts and preferences.
     */
    private Context mContext;
    private FirebaseAuth mAuth;
    /**
     * Opened in onViewCreated; holds "user_unique_id", which account creation reads and sign-in
     * overwrites, plus the "is_logged_in_user" flag that both success paths set.
     */
    private SharedPreferences mSharedPreferences;
    private AuthenticationListener mAuthenticationListener;

    /**
     * Implemented by the host; isNewAccount is true after account creation and false after
     * sign-in, and the method is not called on any failure path.
     */
    public interface AuthenticationListener {
        void onAuthenticationFinished(boolean isNewAccount);
    }

    /**
     * Optional: when no listener is set, the success paths still save preferences and dismiss, but
     * nothing is notified.
     */
    public void setAuthenticationListener(AuthenticationListener authenticationListener) {
        mAuthenticationListener = authenticationListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requestFeature has to happen before the window gets content, so it comes before the
        // layout is inflated; it removes the default title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mContext = getContext();
        return inflater.inflate(R.layout.fragment_log_in_detail_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mAuth = FirebaseAuth.getInstance();
        // A missing key reads as false, which puts the dialog in sign-in mode.
        boolean isCreateAccountButton = getArguments().getBoolean("is_create_account_button");
        mSharedPreferences = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        setDialogLayout(view, isCreateAccountButton);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Relies on mContext already being set by onCreateView, because the fonts are loaded from its
     * assets.
     */
    public void setDialogLayout(View view, final boolean isCreateAccount) {
        final TextView title = view.findViewById(R.id.fragment_log_in_title);
        final TextView emailText = view.findViewById(R.id.fragment_log_in_email_text);
        final TextView password1Text = view.findViewById(R.id.fragment_log_in_password1_text);
        final TextView password2Text = view.findViewById(R.id.fragment_log_in_password2_text);
        final EditText emailEntry = view.findViewById(R.id.fragment_log_in_email_entry);
        final EditText password1Entry = view.findViewById(R.id.fragment_log_in_password1_entry);
        final EditText password2Entry = view.findViewById(R.id.fragment_log_in_password2_entry);
        final TextView confirmButton = view.findViewById(R.id.fragment_log_in_confirm_button);
        Typeface boldTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regularTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_regular.ttf");
        title.setTypeface(boldTypeFace);
        emailText.setTypeface(regularTypeFace);
        password1Text.setTypeface(regularTypeFace);
        password2Text.setTypeface(regularTypeFace);

        if(isCreateAccount) {
            title.setText("CREATE ACCOUNT");
            confirmButton.setText("CREATE ACCOUNT");
        } else {
            title.setText("LOG IN");
            confirmButton.setText("LOG IN");
            // Sign-in needs only one password, and the sign-in branch of the click handler never
            // reads the second field.
            password2Text.setVisibility(View.GONE);
            password2Entry.setVisibility(View.GONE);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is captured as a final parameter, so the click behaviour always matches
                // the labels set above.
                if(isCreateAccount) {
                    String eMail = emailEntry.getText().toString(),
                            password1 = password1Entry.getText().toString(),
                            password2 = password2Entry.getText().toString();

                    // The checks run in order and stop at the first failure, so only one problem
                    // is shown at a time; for example "a b@c" passes the "@" check but fails the
                    // space check.
                    if(!eMail.contains("@")) {
                        emailEntry.setError("Please enter a valid e-mail.");
                        return;
                    } else if(eMail.contains(" ")) {
                        emailEntry.setError("E-mail cannot contain spaces.");
                        return;
                    } else if(password1.length() < 6 || password2.length() < 6) {
                        password1Entry.setError("Passwords must be at least 6 characters.");
                        password2Entry.setError("Passwords must be at least 6 characters.");
                        return;
                    } else if(password1.contains(" ") || password2.contains(" ")) {
                        password1Entry.setError("Passwords cannot contain spaces.");
                        password2Entry.setError("Passwords cannot contain spaces.");
                        return;
                    } else if(!password1.equals(password2)) {
                        password1Entry.setError("Passwords should be identical");
                        password2Entry.setError("Passwords should be identical");
                        return;
                    }

                    // The new account is linked to this stored id, so an empty or absent value
                    // stops creation before any account is made.
                    final String uniqueId = mSharedPreferences.getString("user_unique_id", "");

                    if(uniqueId.equals("")) {
                        Toast.makeText(mContext, "An error has occurred. Please relaunch Xur Alert and try again.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Earlier error markers are cleared only after every check has passed.
                    emailEntry.setError(null);
                    password1Entry.setError(null);
                    password2Entry.setError(null);
                    Toast.makeText(mContext, "Please wait...", Toast.LENGTH_LONG).show();
                    // Disabled so a second tap cannot send a second request; only the failure path
                    // turns it back on, because success dismisses the dialog.
                    confirmButton.setEnabled(false);
                    mAuth.createUserWithEmailAndPassword(eMail, password1)
                            .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if(task.isSuccessful()) {
                                String userId = task.getResult().getUser().getUid();
                                // Maps the FirebaseAuth uid to the stored unique id so that
                                // linkUsers can restore it on a later sign-in; the result of this
                                // write is not checked.
                                FirebaseDatabase.getInstance().getReference().child("loggedInUsers").child(userId).setValue(uniqueId);
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.putBoolean("is_logged_in_user", true);
                                // commit writes synchronously, so the flag is stored before the
                                // listener runs and the dialog closes.
                                editor.commit();
                                Toast.makeText(mContext, "Account created successfully.", Toast.LENGTH_SHORT).show();
                                if(mAuthenticationListener != null) mAuthenticationListener.onAuthenticationFinished(true);
                                LogInDialog.this.dismiss();
                            } else {
                                confirmButton.setEnabled(true);
                                catchExceptionAccCreation(task);
                            }
                        }
                    });
                } else {
                    String eMail = emailEntry.getText().toString(),
                            password1 = password1Entry.getText().toString();

                    // Sign-in only rejects empty fields; a badly formed email or a wrong password
                    // comes back from FirebaseAuth and is reported through catchExceptionLogIn.
                    if(eMail.length() != 0 && password1.length() != 0) {
                        Toast.makeText(mContext, "Please wait...", Toast.LENGTH_SHORT).show();
                        confirmButton.setEnabled(false);
                        mAuth.signInWithEmailAndPassword(eMail, password1)
                                .addOnCompleteListener(getActivity(), task -> {
                            if(task.isSuccessful()) {
                                // Instead of reading the user from the task result, this waits for
                                // an auth state callback; FirebaseAuth invokes a newly registered
                                // listener with the current state, which by now is the signed-in
                                // user.
                                FirebaseAuth.AuthStateListener authStateListener = new FirebaseAuth.AuthStateListener() {
                                    @Override
                                    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                                        FirebaseUser user = firebaseAuth.getCurrentUser();
                                        if(user != null) {
                                            String userId = user.getUid();
                                            linkUsers(userId, confirmButton);
                                        }
                                        // The listener removes itself after its first call, so
                                        // linkUsers runs at most once per sign-in and is skipped
                                        // when no user is present.
                                        mAuth.removeAuthStateListener(this);
                                    }
                                };
                                mAuth.addAuthStateListener(authStateListener);
                            } else {
                                confirmButton.setEnabled(true);
                                catchExceptionLogIn(task);
                            }
                        });
                    } else {
                        Toast.makeText(mContext, "E-mail or password cannot be empty.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Reads loggedInUsers/<uuid> once, where uuid is the FirebaseAuth uid, and on a non-empty
     * value stores it locally and finishes the sign-in.
     */
    private void linkUsers(final String uuid, final TextView confirmButton) {
        FirebaseDatabase.getInstance().getReference()
                .child("loggedInUsers").child(uuid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node makes getValue() return null, so toString throws, the exception
                // is swallowed and value stays empty, which is treated as "no user found".
                String value = "";
                try {
                    value = dataSnapshot.getValue().toString();
                } catch (Exception e) {
                }

                // The linked id replaces this device's "user_unique_id", so later code sees the
                // same id that was stored when the account was created.
                if(!value.equals("")) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("user_unique_id", value);
                    editor.putBoolean("is_logged_in_user", true);
                    editor.commit();
                    Toast.makeText(mContext, "Logged in successfully.", Toast.LENGTH_SHORT).show();
                    if(mAuthenticationListener != null) mAuthenticationListener.onAuthenticationFinished(false);
                    LogInDialog.this.dismiss();
                }
                else {
                    confirmButton.setEnabled(true);
                    Toast.makeText(mContext, "No user was found with the given credentials.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                confirmButton.setEnabled(true);
                Toast.makeText(mContext, "Log in failed.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rethrows the task's exception so that the catch clauses choose a message by type. The order
     * matters: FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException,
     * and both come before FirebaseAuthException and Exception. A null exception would be thrown
     * as a NullPointerException and reach the generic clause.
     */
    public void catchExceptionLogIn(Task<AuthResult> task) {
        try {
            throw task.getException();
        } catch(FirebaseAuthWeakPasswordException weakPassword) {
            Toast.makeText(getActivity(), "Please use a more complex password.", Toast.LENGTH_LONG).show();
        }  catch(FirebaseAuthInvalidCredentialsException invalidCredentials) {
            Toast.makeText(getActivity(), "Cannot find given account.", Toast.LENGTH_LONG).show();
        } catch(FirebaseAuthUserCollisionException userExists) {
            Toast.makeText(getActivity(), "A user with this e-mail address already exists.", Toast.LENGTH_LONG).show();
        } catch(FirebaseAuthRecentLoginRequiredException notRecentLogin) {
        } catch(FirebaseAuthInvalidUserException invalidUser) {
            Toast.makeText(getActivity(), "Cannot find given account.", Toast.LENGTH_LONG).show();
        } catch(FirebaseAuthException authException) {
            authException.printStackTrace();
            Toast.makeText(getActivity(), "Log in failed.", Toast.LENGTH_LONG).show();
        } catch(Exception generic) {
            generic.printStackTrace();
            Toast.makeText(getActivity(), "Log in failed.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same rethrow-and-catch dispatch as catchExceptionLogIn, but a user collision opens
     * an AlertDialog instead of a toast, and recent-login errors show nothing.
     */
    public void catchExceptionAccCreation(Task<AuthResult> task) {
        try {
            throw task.getException();
        } catch(FirebaseAuthWeakPasswordException weakPassword) {
            Toast.makeText(getActivity(), "Please use a more complex password.", Toast.LENGTH_LONG).show();
        }   catch(FirebaseAuthInvalidCredentialsException invalidCredentials) {
            Toast.makeText(getActivity(), "Account creation failed.", Toast.LENGTH_LONG).show();
        } catch(FirebaseAuthUserCollisionException userExists) {
            // The positive button's handler is empty; pressing it only closes the alert, which
            // AlertDialog buttons do by default.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Important Info");
            builder.setMessage("A user with this e-mail address already exists.\n\n" +
                    "If you never created an account with this e-mail address; but receive this error, please reach us at support@mail.example for assistance.\n\n" +
                    "Please remember to share the e-mail address you want to create the account with.").setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            final AlertDialog dialogNotification = builder.create();
            // The buttons can only be fetched once the dialog is showing, so their colours are set
            // in the show callback rather than right after create().
            dialogNotification.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dialogNotification.getButton(AlertDialog.BUTTON_POSITIVE).
                            setTextColor(getResources().getColor(R.color.dialog_fragment_background));
                    dialogNotification.getButton(AlertDialog.BUTTON_NEGATIVE).
                            setTextColor(getResources().getColor(R.color.dialog_fragment_background));
                }
            });
            dialogNotification.show();
        } catch(FirebaseAuthRecentLoginRequiredException notRecentLogin) {
        } catch(FirebaseAuthException authException) {
            authException.printStackTrace();
            Toast.makeText(getActivity(), "Account creation failed.", Toast.LENGTH_LONG).show();
        }  catch(Exception generic) {
            generic.printStackTrace();
            Toast.makeText(getActivity(), "Account creation failed.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        // Make the dialog span the full screen width
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The window size is changed after the dialog exists; the height wraps the content, and
        // the width fills the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        // Call super onResume after sizing
        super.onResume();
    }

}
