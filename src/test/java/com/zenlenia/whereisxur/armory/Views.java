package com.zenlenia.whereisxur.armory;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenlenia.whereisxur.AppProcess;

import java.util.ArrayList;
import java.util.List;

/** What these screens' tests look at: the texts and views a user sees. */
final class Views {

    private Views() {}

    /** The visible texts under a view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The views with this id under a view, in screen order. */
    static List<View> find(View view, int id) {
        List<View> found = new ArrayList<>();
        collect(view, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** Turns the pager to a tab and returns that tab's view. */
    static View page(Activity screen, ViewPager pager, int index) throws Exception {
        pager.setCurrentItem(index);
        AppProcess.follow(screen, 300);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).requireView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The item name on the detail dialog that is open over the screen. */
    static String dialogTitle(Activity screen, int nameId) {
        Fragment dialog = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("Sample Fragment");
        return text(dialog.requireView(), nameId);
    }
}
