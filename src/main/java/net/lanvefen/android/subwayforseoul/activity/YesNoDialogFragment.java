/*
 * Builds a two-button confirmation dialog whose title and message come from its arguments, and
 * reports which button was pressed to the fragment set as its target. onCreate resolves that
 * target as a YesNoDialogListener. If the target is not a listener, the cast fails and both
 * buttons only dismiss the dialog.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.lanvefen.android.subwayforseoul.R;

public class YesNoDialogFragment extends DialogFragment {

    private YesNoDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Arguments must be set before the dialog is shown; a missing title or message key shows
        // an empty string.
        String title = bundle.getString("BUNDLE_ARGS_YESNO_TITLE", "");
        String message = bundle.getString("BUNDLE_ARGS_YESNO_MESSAGE", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (null != listener) {
                    // The callback runs before dismiss, so the listener can still read this
                    // dialog's arguments.
                    listener.onPositiveClick(YesNoDialogFragment.this);
                }
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (null != listener) {
                    listener.onNegativeClick(YesNoDialogFragment.this);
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
            // A null target gives a null listener, and a target that does not implement the
            // interface is caught and also gives null.
            listener = (YesNoDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            listener = null;
        }
    }

    public interface YesNoDialogListener {
        void onPositiveClick(DialogFragment dialog);
        void onNegativeClick(DialogFragment dialog);
    }
}
