/*
 * A spinner that shows a multi-choice dialog of TeachingLevelResponse entries in place of a
 * dropdown, and displays the checked entries' labels joined by commas as its only row. setItems
 * must run before performClick, setSelection or getSelectedItems, because it creates the boolean
 * array that parallels the item list. Each entry's label is its name, or its discipline when the
 * name is null, and the same rule drives the dialog text, selection matching and the summary.
 * Dialog toggles come back through onClick, which updates the array and rebuilds the summary row.
 */
package org.weltebex.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.TeachingLevelResponse;

public class MultiSelectionSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener {
    /**
     * selection[i] tells whether items.get(i) is checked; both stay null until setItems is called.
     */
    List<TeachingLevelResponse> items = null;
    boolean[] selection = null;
    /**
     * Holds at most one string, the comma-joined summary, so the spinner never lists the items
     * themselves.
     */
    ArrayAdapter adapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        adapter = new ArrayAdapter<>(context, R.layout.spinner_item_selected);
        // Calls the superclass method directly because this class's own setAdapter override always
        // throws.
        super.setAdapter(adapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, R.layout.spinner_item_selected);
        super.setAdapter(adapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        // which is the row index the dialog reports, so it must fall inside the array sized by
        // setItems.
        if (selection == null || which >= selection.length) {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }
        selection[which] = isChecked;

        // Rebuilds the row on each toggle; with items A, B, C and A already checked, checking B
        // shows "A, B".
        adapter.clear();
        adapter.add(buildSelectedItemString());
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Builds dialog labels in list order so dialog row i maps to selection[i].
        String[] itemNames = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            TeachingLevelResponse response = items.get(i);
            if (response.getName() == null) {
                itemNames[i] = response.getDiscipline();
            } else {
                itemNames[i] = response.getName();
            }
        }

        // The dialog's initial checked states come from selection, and each toggle calls onClick
        // on this spinner.
        builder.setMultiChoiceItems(itemNames, selection, this);
        builder.setTitle("Select from the required disciplines:");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing but close the dialog
                    }
                });

        builder.show();
        // super.performClick is not called, so the standard dropdown never opens; returning true
        // reports the click as handled.
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Replacing the adapter would drop the summary adapter that onClick and setSelection write
        // to.
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    public void setItems(List<TeachingLevelResponse> items) {
        this.items = items;
        // A fresh array clears earlier choices, and the single empty row makes the spinner show
        // blank until something is checked.
        this.selection = new boolean[this.items.size()];
        adapter.clear();
        adapter.add("");
        Arrays.fill(selection, false);
    }

    /**
     * Clears every flag, then checks each list item whose label field equals that of some entry in
     * selectedItems. Entries that match nothing are ignored, and several list items sharing a
     * label are all checked.
     */
    public void setSelection(ArrayList<TeachingLevelResponse> selectedItems) {
        for (int i = 0; i < selection.length; i++) {
            selection[i] = false;
        }
        for (TeachingLevelResponse selectedItem : selectedItems) {
            for (int j = 0; j < items.size(); ++j) {
                TeachingLevelResponse response = items.get(j);
                if (response.getName() == null) {
                    // The list item's own null name decides the key, so a nameless item is matched
                    // by discipline even if selectedItem has a name.
                    if (response.getDiscipline().equals(selectedItem.getDiscipline())) {
                        selection[j] = true;
                    }
                } else {
                    if (response.getName().equals(selectedItem.getName())) {
                        selection[j] = true;
                    }
                }
            }
        }

        adapter.clear();
        adapter.add(buildSelectedItemString());
    }

    /**
     * With items A, B, C and selection [true, false, true] this returns "A, C"; with nothing
     * checked it returns "".
     */
    private String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;
        for (int i = 0; i < items.size(); ++i) {
            if (selection[i]) {
                if (foundOne) {
                    sb.append(", ");
                }
                foundOne = true;
                TeachingLevelResponse response = items.get(i);
                if (response.getName() == null) {
                    sb.append(response.getDiscipline());
                } else {
                    sb.append(response.getName());
                }
            }
        }
        return sb.toString();
    }

    public ArrayList<TeachingLevelResponse> getSelectedItems() {
        // The local list shadows the field, hence this.selection below; results keep the item
        // list's order.
        ArrayList<TeachingLevelResponse> selection = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            if (this.selection[i]) {
                selection.add(items.get(i));
            }
        }
        return selection;
    }
}
