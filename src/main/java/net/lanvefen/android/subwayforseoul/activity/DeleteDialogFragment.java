/*
 * Builds a confirm dialog whose text comes from its arguments. The listener is taken from the
 * target fragment in onCreate, and it is null when that fragment does not implement
 * DeleteDialogListener. OK first deletes the history row when the delete type matches, then tells
 * the listener, then dismisses. Cancel only tells the listener and dismisses.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.common.AppUtils;

/**
 * Asks before deleting. Title and message come from the arguments; for the history delete type
 * (10020) OK deletes the row whose _id is BUNDLE_ARGS_KEY_COLUMN_ID. Both buttons report to the
 * target fragment.
 */
public class DeleteDialogFragment extends DialogFragment {

    /**
     * Null when there is no target fragment or the target does not implement the interface. Both
     * buttons check for this before calling it.
     */
    private DeleteDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing key gives an empty title or message instead of null.
        builder.setTitle(bundle.getString("BUNDLE_ARGS_KEY_COMMON_TITLE", ""));
        builder.setMessage(bundle.getString("BUNDLE_ARGS_KEY_COMMON_MESSAGE", ""));

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // getInt returns 0 for a missing key, so without a type nothing is deleted, though
                // the listener is still told the result was positive.
                if (bundle.getInt("BUNDLE_ARGS_KEY_DELETE_TYPE") == 10020) {
                    // The column id is bound to the single ? placeholder, so exactly one row with
                    // that _id is matched.
                    AppUtils.deleteAppHistory(getActivity(), "_id = ?", new String[]{bundle.getString("BUNDLE_ARGS_KEY_COLUMN_ID")});
                }
                if (null != listener) {
                    listener.onDialogPositiveClick(DeleteDialogFragment.this);
                }
                // Dismisses only after the listener has run, so the listener sees the dialog still
                // shown.
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (null != listener) {
                    listener.onDialogNegativeClick(DeleteDialogFragment.this);
                }
                dialogInterface.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A null target casts without error, so listener is also null in that case. The catch
            // handles a target that does not implement the interface.
            listener = (DeleteDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            listener = null;
        }
    }

    public interface DeleteDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }
}
