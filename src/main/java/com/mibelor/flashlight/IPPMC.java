/*
 * A list preference that shows its choices as rows with an icon, a label and a radio button, and
 * stores the chosen drawable name under scolor_mc in the default shared preferences. When the
 * dialog is prepared, entries and entryValues become IconItem objects, and the one matching the
 * stored value is marked selected. Tapping a row marks only that item and dismisses the dialog.
 * onDialogClosed then saves the selected item and refreshes the icon and summary views that
 * onBindView found.
 */
package com.mibelor.flashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPPMC extends ListPreference {
    private Context context;
    private Resources resources;
    /**
     * Default shared preferences; the chosen icon is kept under scolor_mc.
     */
    private SharedPreferences preferences;
    /**
     * Read from the first attribute of IconAttributes.attrs_icon; onBindView uses it when nothing
     * is stored.
     */
    private String defaultIcon;
    private String selectedIconFile;
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private ImageView iconView;
    private TextView summaryView;
    /**
     * Null until the dialog is first prepared, so onDialogClosed does nothing before then.
     */
    private List<IconItem> iconItems;
    /**
     * Keeps a row's views in its tag so recycled rows skip the findViewById lookups.
     */
    private static class IconViewHolder {
        protected TextView iconName;
        protected RadioButton iconRadio;
        protected ImageView iconImage;
    }
    private static class IconItem {
        private String label;
        private String iconFile;
        private boolean selected;
        public IconItem(String label, String iconFile, boolean selected) {
            this.label = label;
            this.iconFile = iconFile;
            this.selected = selected;
        }
        /**
         * Lets dialog setup pass the CharSequence entries directly; both values are converted with
         * toString.
         */
        public IconItem(CharSequence label, CharSequence iconFile, boolean selected) {
            this(label.toString(), iconFile.toString(), selected);
        }
    }
    private class IconAdapter extends ArrayAdapter<IconItem> {
        private Context context;
        private int layoutId;
        private List<IconItem> items;
        public IconAdapter(Context ctx, int viewResourceId, List<IconItem> items) {
            super(ctx, viewResourceId, items);
            context = ctx;
            layoutId = viewResourceId;
            this.items = items;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates and tags a new holder only when the list offers no view to reuse.
            View row = convertView;
            IconViewHolder holder;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutId, parent, false);
                holder = new IconViewHolder();
                holder.iconImage = row.findViewById(R.id.iconImage);
                holder.iconName = row.findViewById(R.id.iconName);
                holder.iconRadio = row.findViewById(R.id.iconRadio);
                row.setTag(holder);
            } else {
                holder = (IconViewHolder) row.getTag();
            }
            holder.iconName.setText(items.get(position).label);
            // Resolves the drawable by its name in this package; getIdentifier returns 0 when no
            // drawable has that name.
            int resId = context.getResources().getIdentifier(items.get(position).iconFile, "drawable", context.getPackageName());
            holder.iconImage.setImageResource(resId);
            holder.iconRadio.setChecked(items.get(position).selected);
            // Each bind sets a new listener that captures this row's position. A tap marks only
            // that item selected, clears the others and dismisses the dialog, which leads to
            // onDialogClosed.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i=0; i<items.size(); i++) {
                        if (i == position) {
                            items.get(i).selected = true;
                        } else {
                            items.get(i).selected = false;
                        }
                    }
                    getDialog().dismiss();
                }
            });
            return row;
        }
    }
    public IPPMC(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = context.getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the default icon attribute; recycle runs in finally so the TypedArray is returned
        // even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, IconAttributes.attrs_icon, 0, 0);
        try {
            defaultIcon = a.getString(0);
        } finally {
            a.recycle();
        }
    }
    /**
     * Maps a drawable name to its label by position in the parallel arrays iconFile and iconName.
     * If the name is absent, indexOf gives -1 and the array read throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getIconName(String icon) {
        String[] iconName = resources.getStringArray(R.array.iconName);
        String[] iconFile = resources.getStringArray(R.array.iconFile);
        List<String> iconFileList = Arrays.asList(iconFile);
        int index = iconFileList.indexOf(icon);
        return iconName[index];
    }
    private void updateIconView() {
        // The tag records the file name currently shown.
        int resId = resources.getIdentifier(selectedIconFile, "drawable", context.getPackageName());
        iconView.setImageResource(resId);
        iconView.setTag(selectedIconFile);
    }
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Falls back to defaultIcon from the attribute, whereas dialog setup falls back to the
        // icon_default string.
        selectedIconFile = preferences.getString("scolor_mc", defaultIcon);
        iconView = view.findViewById(R.id.iconSelected);
        updateIconView();
        summaryView = view.findViewById(android.R.id.summary);
        summaryView.setText(getIconName(selectedIconFile));
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (iconItems != null) {
            // Saves the first selected item and stops. Cancel closes without changing the items,
            // so the item marked when the dialog was built is written again; if no item is marked,
            // nothing is saved. This relies on summaryView having been set by onBindView.
            for (int i=0; i<entries.length; i++) {
                IconItem item = iconItems.get(i);
                if (item.selected) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("scolor_mc", item.iconFile);
                    edit.commit();
                    selectedIconFile = item.iconFile;
                    updateIconView();
                    summaryView.setText(item.label);
                    break;
                }
            }
        }
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Removes the OK button, so a row tap is the only way to choose; Cancel closes the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton(null, null);

        entries = getEntries();
        entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // An entry is preselected when its value equals the stored one; when nothing is stored,
        // the icon_default string decides.
        String selectedValue = preferences.getString("scolor_mc", resources.getString(R.string.icon_default));
        iconItems = new ArrayList<IconItem>();
        for (int i = 0; i < entries.length; i++) {
            boolean selected = selectedValue.equals(entryValues[i]);
            IconItem item = new IconItem(entries[i], entryValues[i], selected);
            iconItems.add(item);
        }
        IconAdapter adapter = new IconAdapter(context, R.layout.ip, iconItems);
        // No click listener is given to the builder because the rows handle taps themselves in
        // IconAdapter.
        builder.setAdapter(adapter, null);
    }
}
