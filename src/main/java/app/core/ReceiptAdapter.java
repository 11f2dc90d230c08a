/*
 * Adapter over a list of pairs whose first is a title and whose second is a Receipt or null.
 * getView turns null-receipt entries into styled section headers and the rest into padded rows
 * filled by MainActivity.receiptRow.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Pair;
import cn.valletix.mobile.MainActivity;

// Non-clickable list of receipts: entries without a receipt are section headers.
public final class ReceiptAdapter extends android.widget.BaseAdapter {
    public final java.util.List items;
    public final MainActivity activity;

    public ReceiptAdapter(java.util.ArrayList arrayList, MainActivity mainActivity) {
        this.items = arrayList;
        this.activity = mainActivity;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int i) {
        // Casts to Pair, so every list element must be a Pair or a ClassCastException is thrown.
        return (Pair) items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; every call builds a new header or row view.
        Pair entry = (Pair) items.get(position);
        String title = (String) entry.getFirst();
        Receipt receipt = (Receipt) entry.getSecond();
        MainActivity mainActivity = activity;
        if (receipt == null) {
            TextView header = mainActivity.label(title, 15.0f, mainActivity.green, true);
            header.setPadding(mainActivity.dp(12), mainActivity.dp(16), mainActivity.dp(12), mainActivity.dp(10));
            header.setBackgroundColor(mainActivity.cream);
            return header;
        }
        LinearLayout row = new LinearLayout(mainActivity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(mainActivity.dp(12), 0, mainActivity.dp(12), 0);
        row.setBackgroundColor(UiStyles.colorIvory);
        mainActivity.receiptRow(row, receipt, false);
        return row;
    }

    @Override // android.widget.BaseAdapter, android.widget.ListAdapter
    public final boolean isEnabled(int i) {
        return false;
    }
}
