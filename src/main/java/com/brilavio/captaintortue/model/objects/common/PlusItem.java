/*
 * Builds the list of title and link pairs from two string-array resources matched by index, and
 * skips any pair where either side is empty. onUpgrade returns no statements, so this class needs
 * no database changes.
 */
package com.brilavio.captaintortue.model.objects.common;

import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;

import java.util.ArrayList;

public class PlusItem {
    // region Members
    public String title = "";
    public String url = "";
    // endregion

    // region Static
    public static ArrayList<PlusItem> getAllItems() {
        ArrayList<PlusItem> list = new ArrayList<>();
        // The links array must have at least as many entries as titles, because the same index is
        // used for both.
        String[] titles = MainApplication.context().getResources().getStringArray(R.array.plus_titles);
        String[] links = MainApplication.context().getResources().getStringArray(R.array.plus_links);
        for (int i = 0; i < titles.length; i++) {
            if (TextUtils.isEmpty(titles[i]) || TextUtils.isEmpty(links[i])) {
                continue;
            }
            list.add(new PlusItem(titles[i], links[i]));
        }
        return list;
    }

    public static ArrayList<String> onUpgrade(int oldVersion) {
        return new ArrayList<>();
    }
    // endregion

    // region Constructors
    public PlusItem(String title, String url) {
        this.title = title;
        this.url = url;
    }
    // endregion
}
