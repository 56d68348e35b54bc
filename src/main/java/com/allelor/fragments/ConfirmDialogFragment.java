/*
 * Yes/No dialog that returns a caller-chosen action string with the answer, so one host can run
 * several confirmations and tell them apart. Title, message and action travel in the arguments
 * bundle, which the fragment manager restores with the fragment.
 */
package com.allelor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    public interface ConfirmDialogListener {
        void onConfirmYes(String action);

        void onConfirmNo(String action);
    }

    private ConfirmDialogListener listener;

    public static ConfirmDialogFragment newInstance(String title, String message, String action, boolean cancelable) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("action", action);
        fragment.setArguments(args);
        // With cancelable false, Back and outside taps leave the dialog open until Yes or No is
        // pressed.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement ConfirmDialogListener.
        listener = (ConfirmDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once into a final local so both click handlers pass the same action; dismissing a
        // cancelable dialog without a button calls neither.
        final String action = getArguments().getString("action");
        return new AlertDialog.Builder(requireContext())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmYes(action);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmNo(action);
                    }
                })
                .create();
    }
}
