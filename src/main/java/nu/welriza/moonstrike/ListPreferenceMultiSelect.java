/*
 * Lets a ListPreference hold several checked entries. The dialog's checks start from the stored
 * string and are updated in place as the user taps, and the chosen values are joined and stored
 * only when the dialog closes with a positive result.
 */
package nu.welriza.moonstrike;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference that lets several entries be checked; the chosen values are stored in one
 * string, joined by SEPARATOR in the order of the entries.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	private static final String SEPARATOR = ",";

	private boolean[] mClickedDialogEntryIndices;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		// One flag per entry value, all unchecked, then set from the stored string.
		mClickedDialogEntryIndices = new boolean[entryValues.length];
		String[] values = parseStoredValue(getValue());
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				// A stored value with no matching entry is skipped.
				int index = findIndexOfValue(values[i]);
				if (index >= 0) {
					mClickedDialogEntryIndices[index] = true;
				}
			}
		}

		// The dialog starts from this same array, and the listener keeps it current.
		builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mClickedDialogEntryIndices[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();
		// Any other close keeps the stored value unchanged.
		if (positiveResult && entryValues != null && mClickedDialogEntryIndices != null) {
			StringBuilder value = new StringBuilder();
			// Values are joined in entry order, not click order. Example: values a, b, c with c
			// then a checked give "a,c".
			for (int i = 0; i < entryValues.length; i++) {
				if (mClickedDialogEntryIndices[i]) {
					if (value.length() > 0) {
						value.append(SEPARATOR);
					}
					value.append(entryValues[i]);
				}
			}
			String val = value.toString();
			// The value is stored only if the change listener accepts it.
			if (callChangeListener(val)) {
				setValue(val);
			}
		}
	}

	/**
	 * The chosen values of a stored string, or null when nothing is chosen.
	 */
	public static String[] parseStoredValue(String val) {
		if (val == null || "".equals(val)) {
			return null;
		}
		return val.split(SEPARATOR);
	}
}
