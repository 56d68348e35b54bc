/*
 * Dialog that shows only a line of text from the dialog_progress layout, with setProgressText to
 * change it while the dialog is up.
 */
package com.allelor.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.allelor.pfm.R;

public class CustomProgressDialogFragment extends DialogFragment {
    private TextView txt_progress;

    public static CustomProgressDialogFragment newInstance(String text) {
        CustomProgressDialogFragment fragment = new CustomProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    public void setProgressText(String text) {
        // Writing the text into the arguments too means a dialog rebuilt by onCreateDialog shows
        // the latest text, not the first.
        getArguments().putString("text", text);
        // txt_progress stays null until onCreateDialog runs, so earlier calls only update the
        // arguments.
        if (txt_progress != null) {
            txt_progress.setText(text);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        txt_progress = (TextView) view.findViewById(R.id.txt_progress);
        txt_progress.setText(getArguments().getString("text"));
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }
}
