/*
 * Builds a modal about dialog from an inflated layout. Its message is a format string filled with
 * the app name, a version read from the fragment arguments and a fixed blog address, and its title
 * is formatted with the app name. The positive button only closes the dialog. The negative button
 * closes it and then asks the system to open a developer page on Google Play.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.lanvefen.android.subwayforseoul.R;

public class AboutDialogFragment extends DialogFragment {

    private Activity mActivity;

    /**
     * Needs an attached activity and non-null arguments; if the version key is absent, the value
     * is null and String.format prints it as the text "null".
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated without a parent because the AlertDialog attaches it once the
        // dialog is built.
        View dialogView = inflater.inflate(R.layout.fragment_dialog_about, null);
        TextView mTextView = dialogView.findViewById(R.id.message);
        builder.setView(dialogView);
        // About text with the app name, the version passed in the arguments and the blog address
        mTextView.setText(
                String.format(
                getString(R.string.dialog_message_help),
                getString(R.string.app_name),
                getArguments().getString("BUNDLE_ARGS_KYE_APP_VERSION"),
                "http://developer-blog.example")
        );

        builder.setTitle(String.format(
                mActivity.getString(R.string.setting_about_info),
                getString(R.string.app_name)));


        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // "More apps" button: opens the developer page on Google Play, failures are ignored
        builder.setNegativeButton(R.string.dialog_button_moreapp, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing first means the dialog closes even when the launch below fails.
                dialog.dismiss();
                try{
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                    marketLaunch.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                    // FLAG_ACTIVITY_NO_HISTORY means the launched screen is not kept in the
                    // history once the user navigates away from it.
                    marketLaunch.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(marketLaunch);
                }catch(Exception e){
                }
            }
        });

        // Create the AlertDialog
        return builder.create();
    }
}
