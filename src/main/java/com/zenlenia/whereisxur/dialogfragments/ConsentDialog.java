/*
 * Shows a consent screen that asks for an ad preference and for acceptance of analytics and
 * content partners, and records the answers in the "user_preferences" store. onViewCreated reads
 * two stored flags to decide which sections to show. It wires the link texts to open
 * PartnersPrivacyDialog, and wires the radio buttons and their labels to the shared
 * isUserSelectionPersonalized field. The accept button reads that field, sets the ad consent
 * status, logs an analytics event, writes the flags and reports through ConsentListener before
 * dismissing. The pending choice survives recreation through onSaveInstanceState.
 */
package com.zenlenia.whereisxur.dialogfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenlenia.whereisxur.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ConsentDialog extends DialogFragment {

    /**
     * Assigned in onViewCreated before any click handler is wired, so the accept handler can use
     * it without a null check.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Optional: both report paths check it for null, so a dialog shown without a listener still
     * stores the choice but notifies no one. It is a plain field and is not written to the saved
     * state bundle.
     */
    private ConsentListener mConsentListener;
    /**
     * Boxed so that it has three states: null means no choice yet and blocks the accept button,
     * true means personalized and false means non-personalized.
     */
    private Boolean isUserSelectionPersonalized = null;

    public void setConsentListener(ConsentListener mConsentListener) {
        this.mConsentListener = mConsentListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the dialog title bar; requestFeature has to run before the window's content is
        // added, which is why it sits here and not in onViewCreated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_consent_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        TextView adMobTextView = view.findViewById(R.id.consent_fragment_admob_text_3);
        TextView adMobPersonalizedTextView = view.findViewById(R.id.consent_fragment_admob_text_personalized);
        TextView adMobNonPersonalizedTextView = view.findViewById(R.id.consent_fragment_admob_text_nonpersonalized);
        TextView otherVendorsTextView = view.findViewById(R.id.consent_fragment_other_vendors_text);
        TextView otherVendorsTextView2 = view.findViewById(R.id.consent_fragment_other_vendors_text2);
        final AppCompatRadioButton admobPersonalizedRadioButton = view.findViewById(R.id.consent_fragment_admob_radiobutton_personalized);
        final AppCompatRadioButton admobNonPersonalizedRadioButton = view.findViewById(R.id.consent_fragment_admob_radiobutton_nonpersonalized);
        Button acceptButton = view.findViewById(R.id.consent_fragment_button_accept);
        // Holds the whole ad preference section, which is hidden as one block once that consent is
        // stored.
        final LinearLayout fragmentAdmobPartLayout = view.findViewById(R.id.consent_fragment_admob_part_layout);
        // A recreated dialog gets its radio buttons back checked, and its choice with them.
        if (savedInstanceState != null && savedInstanceState.containsKey("consent_user_selection_personalized")) {
            // The key is written only when a choice exists, so the containsKey check keeps a
            // never-chosen dialog at null instead of reading a default false.
            isUserSelectionPersonalized = savedInstanceState.getBoolean("consent_user_selection_personalized");
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The editor is created once here and reused by the accept handler, which runs later on
        // click.
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_preferences",  Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Both flags default to false, so a first launch shows every section and the accept button
        // takes its first branch.
        final boolean isAdmobConsentCollected = sharedPreferences.getBoolean("gdpr_is_admob_consent_collected", false);
        final boolean isFirebaseConsentCollected = sharedPreferences.getBoolean("gdpr_is_firebase_consent_collected", false);

        // Example: AdMob flag true and Firebase flag false hides the ad section and keeps only the
        // partner text, and the accept button then takes its second branch.
        if(isAdmobConsentCollected){
            fragmentAdmobPartLayout.setVisibility(View.GONE);
        }
        if(isFirebaseConsentCollected){
            otherVendorsTextView.setVisibility(View.GONE);
            // With the partner paragraph hidden, this second text carries the only remaining
            // request.
            otherVendorsTextView2.setText("We and our partners use technology such as cookies to display ads.\n\nTap the button below to consent to the use of this technology.");
        }

        adMobTextView.setText("You can change your choice anytime under the 'Settings' page. Our ad partners will collect data and use a unique identifier on your device to show you ads. ");
        SpannableString adPartnersDialogString = new SpannableString("Learn more about our ad partners.");
        // Colors the whole link sentence, from 0 to its length, so it stands out; the tap is
        // caught by the whole TextView, not by the span.
        adPartnersDialogString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.item_color_rare)), 0, adPartnersDialogString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        adMobTextView.append(adPartnersDialogString);

        SpannableString otherVenderDialogString = new SpannableString("We and our partners use technology such as cookies on our app to personalize content, provide social features (e.g. item comments and ratings) and analyze our traffic. ");
        otherVendorsTextView.setText(otherVenderDialogString);
        SpannableString otherVendorsTextViewSpan = new SpannableString("Learn more about us and our technology partners.");
        otherVendorsTextViewSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.item_color_rare)), 0, otherVendorsTextViewSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        otherVendorsTextView.append(otherVendorsTextViewSpan);

        // Opens the partners dialog in ad-provider mode. The cast requires the dialog's context to
        // be an AppCompatActivity.
        adMobTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("gdpr_is_ad_partners", true);
                FragmentManager mgr = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                PartnersPrivacyDialog partnersPrivacyDialog = new PartnersPrivacyDialog();
                partnersPrivacyDialog.setArguments(args);
                partnersPrivacyDialog.show(mgr, "Sample Fragment");
            }
        });

        // Same as above, but with the flag false, which makes PartnersPrivacyDialog show its fixed
        // policy list instead of the ad providers.
        otherVendorsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("gdpr_is_ad_partners", false);
                FragmentManager mgr = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                PartnersPrivacyDialog partnersPrivacyDialog = new PartnersPrivacyDialog();
                partnersPrivacyDialog.setArguments(args);
                partnersPrivacyDialog.show(mgr, "Sample Fragment");
            }
        });

        // Each radio button and its label set the field first and then redraw both buttons, so the
        // checked state of the pair always matches the field.
        admobPersonalizedRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserSelectionPersonalized = true;
                checkUncheckRadioButtons(admobPersonalizedRadioButton, admobNonPersonalizedRadioButton);
            }
        });

        // Tapping the label counts the same as tapping its button.
        adMobPersonalizedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserSelectionPersonalized = true;
                checkUncheckRadioButtons(admobPersonalizedRadioButton, admobNonPersonalizedRadioButton);
            }
        });

        admobNonPersonalizedRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserSelectionPersonalized = false;
                checkUncheckRadioButtons(admobPersonalizedRadioButton, admobNonPersonalizedRadioButton);
            }
        });

        adMobNonPersonalizedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserSelectionPersonalized = false;
                checkUncheckRadioButtons(admobPersonalizedRadioButton, admobNonPersonalizedRadioButton);
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs while ad consent is still missing; it needs a choice before it can store
                // anything or close.
                if(isAdmobConsentCollected != true) {
                    if (isUserSelectionPersonalized == null) {
                        // The dialog stays open and nothing is written until a choice exists.
                        Toast.makeText(getContext(), "Please select your ad preference first", Toast.LENGTH_LONG).show();
                    } else {
                        if (isUserSelectionPersonalized) {
                            // The consent SDK gets the choice before the logging step, so a
                            // logging failure cannot keep the status from being set.
                            ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                            try {
                                // Logging errors are caught and printed, so they do not stop the
                                // flags from being stored or the dialog from closing.
                                Bundle params = new Bundle();
                                params.putString("consent_dialog", "personalized_ads");
                                mFirebaseAnalytics.logEvent("android_consent", params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                            try {
                                Bundle params = new Bundle();
                                params.putString("consent_dialog", "non_personalized_ads");
                                mFirebaseAnalytics.logEvent("android_consent", params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Accepting here covers both consents, so both flags are written together.
                        // Example: choosing non-personalized stores Firebase true, AdMob true and
                        // personalized false.
                        editor.putBoolean("gdpr_is_firebase_consent_collected", true);
                        editor.putBoolean("gdpr_is_admob_consent_collected", true);
                        editor.putBoolean("gdpr_did_user_choose_personalized_ads", isUserSelectionPersonalized);
                        // commit writes synchronously, so the flags are stored before the listener
                        // runs and the dialog closes.
                        editor.commit();

                        if (mConsentListener != null) {
                            // A first argument of true tells the listener that ad consent was
                            // collected in this dialog.
                            mConsentListener.onConsentGiven(true, isUserSelectionPersonalized);
                        }
                        dismiss();
                    }
                } else {
                    // Reached when only the partner consent is missing, so no ad choice is
                    // required. When both flags are already set, neither branch writes or
                    // dismisses.
                    if(isFirebaseConsentCollected != true) {
                        editor.putBoolean("gdpr_is_firebase_consent_collected", true);
                        editor.commit();
                        if (mConsentListener != null) {
                            // Reports false for both values because no ad choice was made in this
                            // dialog.
                            mConsentListener.onConsentGiven(false, false);
                        }
                        dismiss();
                    }
                }
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped while null so that the restore check in onViewCreated keeps the no-choice state.
        if (isUserSelectionPersonalized != null) {
            outState.putBoolean("consent_user_selection_personalized", isUserSelectionPersonalized);
        }
    }

    /**
     * Unboxes the field, so it must be non-null when called; every caller sets it just before the
     * call.
     */
    public void checkUncheckRadioButtons(AppCompatRadioButton admobPersonalizedRadioButton, AppCompatRadioButton admobNonPersonalizedRadioButton){
        if(isUserSelectionPersonalized){
            admobPersonalizedRadioButton.setChecked(true);
            admobNonPersonalizedRadioButton.setChecked(false);
        } else {
            admobPersonalizedRadioButton.setChecked(false);
            admobNonPersonalizedRadioButton.setChecked(true);
        }
    }

    @Override
    public void onResume() {
        // Stretch the dialog to full width
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Height wraps the layout, so the dialog is only as tall as its visible sections.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // Call super onResume after sizing
        super.onResume();
    }

    /**
     * Called at most once per accepted dialog, just before it dismisses itself.
     */
    public interface ConsentListener{
        void onConsentGiven(boolean isAdmobConsentCollected, boolean isUserSelectionPersonalized);
    }
}
