// Stand-in for Android-PickerView (com.bigkoo.pickerview): OptionsPickerView with one column. show()
// opens a dialog listing the list's current items (toString()); confirming reports the chosen index.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    // Kept by reference: callers clear and refill it after setPicker.
    private List<? extends T> items;
    private int selected;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPicker(List<? extends T> options1Items) {
        items = options1Items;
        selected = 0;
    }

    public void show() {
        int count = items == null ? 0 : items.size();
        CharSequence[] labels = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // The last confirmed row stays chosen while it still exists, like a wheel left in place.
        selected = count == 0 ? -1 : Math.max(0, Math.min(selected, count - 1));
        AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(context)
                .setSingleChoiceItems(labels, selected, (d, which) -> selected = which)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, which) -> {
                    if (selected >= 0 && listener != null) {
                        listener.onOptionsSelect(selected, 0, 0, dialog[0].getButton(DialogInterface.BUTTON_POSITIVE));
                    }
                })
                .create();
        dialog[0].show();
    }
}
