/*
 * Shows a list preference whose rows pair a label with a drawable named by the entry value, and
 * stores the picked value under "scolor_sl" in the default shared preferences.
 * onPrepareDialogBuilder builds one IconItem per entry, marks the saved value as selected and
 * gives the list to IconAdapter. A row tap marks only that item and dismisses the dialog, and
 * onDialogClosed then saves the first selected item and refreshes the icon and summary views kept
 * by onBindView. The adapter and onDialogClosed share iconItems, so it must exist before the
 * dialog closes.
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
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPPSL extends ListPreference{

	private TextView summaryView;
	private ImageView selectedIcon;
	private String selectedValue;
	private String defaultValue;
	private SharedPreferences preferences;
	private Resources resources;
	private Context context;

	private CharSequence[] entries;
	private CharSequence[] entryValues;
	private List<IconItem> iconItems;

	/**
	 * One dialog row: its label, the value that is saved and also names its drawable, and whether
	 * its radio is checked.
	 */
	private static class IconItem {
		public IconItem(String label, String value, boolean selected) {
			this.label = label;
			this.value = value;
			this.selected = selected;
		}

		public IconItem(CharSequence label, CharSequence value, boolean selected){
			this(label.toString(), value.toString(), selected);
		}

		private String label;
		private String value;
		private boolean selected;
	}

	/**
	 * Holds a row's child views in the view tag so recycled rows skip findViewById.
	 */
	private static class IconViewHolder {
		protected ImageView icon;
		protected TextView name;
		protected RadioButton radio;
	}

	private class IconAdapter extends ArrayAdapter<IconItem> {
		private List<IconItem> items;
		private int layoutRes;
		private Context context;

		public IconAdapter(Context context, int layoutRes, List<IconItem> items) {
			super(context, layoutRes, items);

			this.context = context;
			this.layoutRes = layoutRes;
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			IconViewHolder holder;
			if (convertView == null) {
				view = ((LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(this.layoutRes, parent, false);

				holder = new IconViewHolder();
				holder.icon = view.findViewById(R.id.iconImage);
				holder.name = view.findViewById(R.id.iconName);
				holder.radio = view.findViewById(R.id.iconRadio);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (IconViewHolder) view.getTag();
			}

			holder.name.setText(items.get(position).label);
			// The value is resolved as a drawable name in this package, so every entry value needs
			// a matching drawable.
			int drawableResourceId = this.context.getResources().getIdentifier(items.get(position).value, "drawable", this.context.getPackageName());

			holder.icon.setImageResource(drawableResourceId);
			holder.radio.setChecked(items.get(position).selected);

			// Set again on each bind so the listener uses this call's position. Example: with four
			// items, a tap on row 3 leaves only item 3 selected, and the dismiss leads to
			// onDialogClosed, which saves that item's value.
			view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					for(int i = 0; i < items.size(); i++){
						if (i == position){
							items.get(i).selected = true;
						}else{
							items.get(i).selected = false;
						}
					}
					getDialog().dismiss();
				}
			});

			return view;
		}
	}

	/**
	 * The first attribute of IconAttributes.attrs_icon is the fallback when nothing is saved. The
	 * finally block recycles the TypedArray even if getString throws.
	 */
	public IPPSL(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    this.context = context;
	    this.resources = context.getResources();

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

	    final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, IconAttributes.attrs_icon, 0, 0);
	    try {
	      this.defaultValue = a.getString(0);
	    } finally {
	      a.recycle();
	    }
	}
	
	/**
	 * Looks up the name at the same index as the value, so iconFile and iconName must be parallel
	 * and must contain the value. Index 0 in iconFile gives iconName[0].
	 */
	private String getIconName(String iconValue) {
		CharSequence[] entryValues = resources.getStringArray(R.array.iconFile);

		List<CharSequence> entryValueList = Arrays.asList(entryValues);

		int index = entryValueList.indexOf(iconValue);

		CharSequence[] entryNames = resources.getStringArray(R.array.iconName);

		return entryNames[index].toString();
	}
	
	private void updateIcon() {
	    int drawableResourceId = this.resources.getIdentifier(this.selectedValue, "drawable", this.context.getPackageName());
	    
	    this.selectedIcon.setImageResource(drawableResourceId);
	    this.selectedIcon.setTag(this.selectedValue);
	}
	
	@Override
	protected void onBindView(View view) {
	    super.onBindView(view);
	    
	    this.selectedValue = preferences.getString("scolor_sl", this.defaultValue);
	    
	    this.selectedIcon = view.findViewById(R.id.iconSelected);
	    updateIcon();
	    
	    this.summaryView = view.findViewById(android.R.id.summary);
	    this.summaryView.setText(getIconName(this.selectedValue));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Save the selected item's value and show its icon and label
		if (iconItems != null) {
	  	  for (int i = 0; i < entries.length; i++) {
	  		  IconItem item = iconItems.get(i);
	  		  if (item.selected) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("scolor_sl", item.value);
					editor.commit();

					this.selectedValue = item.value;
					updateIcon();
					this.summaryView.setText(item.label);

					break;
	  		  }
	  	  }
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// No positive button; tapping an item closes the dialog
		builder.setNegativeButton("Cancel", null);
		// Without a positive button, positiveResult is false on close, and the save below does not
		// depend on it.
		builder.setPositiveButton(null, null);

		this.entries = getEntries();
		this.entryValues = getEntryValues();

		// Both arrays are paired by index when the items are built, so they must be the same
		// length.
		if (this.entries == null || this.entryValues == null || this.entries.length != entryValues.length) {
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		// The fallback here is icon_default, not the constructor's XML default. When no entry
		// equals the value, all radios start unchecked.
		String savedValue = preferences.getString("scolor_sl", this.resources.getString(R.string.icon_default));
		this.iconItems = new ArrayList<IconItem>();

		for(int i = 0; i < entries.length; i++) {
			final boolean state = savedValue.equals(entryValues[i]);
			IconItem item = new IconItem(entries[i], entryValues[i], state);
			iconItems.add(item);
		}

		ListAdapter adapter = new IconAdapter(this.context, R.layout.ip, iconItems);
		// The null listener leaves clicks to the row views' own listeners.
		builder.setAdapter(adapter, null);
	}

}
