/*
 * One-button message dialog: newInstance stores title and message as arguments, onAttach casts the
 * host context to InfoDialogListener, and tapping OK calls onInfoDialogOkClick. Dismissing it with
 * Back or an outside tap closes it without the callback.
 */
package com.allelor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class InfoDialogFragment extends DialogFragment {
    public interface InfoDialogListener {
        void onInfoDialogOkClick();
    }

    private InfoDialogListener listener;

    public static InfoDialogFragment newInstance(String title, String message) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement InfoDialogListener makes this cast throw
        // ClassCastException when the fragment attaches.
        listener = (InfoDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The AlertDialog dismisses itself after this button callback.
                        listener.onInfoDialogOkClick();
                    }
                })
                .create();
    }
}
