/*
 * Asks the user, before the next screen, whether they want a notification about an arrival, and
 * asks them to tap "ALLOW" if so. All text is set in code, with the quoted word made bold through
 * a span. The single button calls the optional listener and then dismisses. onStart widens the
 * window after the dialog has been shown.
 */
package com.zenlenia.whereisxur.dialogfragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenlenia.whereisxur.R;

public class NotificationsInfoDialog extends DialogFragment {

    /**
     * Optional; when it is unset, the button only dismisses the dialog.
     */
    private NotificationButtonListener mNotificationButtonListener;

    public interface NotificationButtonListener {
        void onNotificationButtonTapped();
    }

    public void setNotificationButtonListener(NotificationButtonListener notificationButtonListener) {
        mNotificationButtonListener = notificationButtonListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_notifications_info_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        displayTitleAndMessage(view);
        setButton(view);
    }

    private void displayTitleAndMessage(View view) {
        TextView title = view.findViewById(R.id.text_view_notifications_dialog_title);
        TextView message1 = view.findViewById(R.id.text_view_notifications_dialog_message_1);
        TextView message2 = view.findViewById(R.id.text_view_notifications_dialog_message_2);

        title.setText("Get Notified");
        message1.setText("Would you like to receive a notification when Xur arrives?");
        message2.setText(new SpannableString("If yes, please tap "));
        SpannableString allowWord = new SpannableString("\"ALLOW\"");
        // The span covers all seven characters, including the quotes, and its exclusive bounds
        // keep the text appended after it from turning bold.
        allowWord.setSpan(new StyleSpan(Typeface.BOLD), 0, allowWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message2.append(allowWord);
        message2.append(" on the next screen.\n\nYou can always turn the notifications off on the Settings page of Xur Alert.");
    }

    private void setButton(View view) {
        Button button = view.findViewById(R.id.button_notifications_dialog_positive);
        button.setText("Got it!");
        button.setOnClickListener(v -> {
            // The listener runs before dismiss, so the host acts on the tap while the dialog is
            // still attached.
            if(mNotificationButtonListener != null) mNotificationButtonListener.onNotificationButtonTapped();
            NotificationsInfoDialog.this.dismiss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized after super.onStart, which shows the dialog; at that point the window attributes
        // can be changed to fill the width and wrap the height.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

}
