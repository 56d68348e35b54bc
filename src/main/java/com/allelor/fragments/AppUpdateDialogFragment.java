/*
 * Two-button dialog that reports the user's choice to its host: newInstance packs title and
 * message into the arguments bundle, onAttach takes the host context as the listener, and
 * onCreateDialog builds an AlertDialog whose buttons call onUpdateNow or onUpdateLater.
 */
package com.allelor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AppUpdateDialogFragment extends DialogFragment {
    public interface AppUpdateDialogListener {
        void onUpdateNow();

        void onUpdateLater();
    }

    private AppUpdateDialogListener listener;

    public static AppUpdateDialogFragment newInstance(String title, String message, String action, boolean cancelable) {
        AppUpdateDialogFragment fragment = new AppUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        // When cancelable is false, Back and outside taps do not dismiss it, so the user must
        // press one of the two buttons.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement AppUpdateDialogListener; any other host makes this cast
        // throw ClassCastException during attach.
        listener = (AppUpdateDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onUpdateNow();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onUpdateLater();
                    }
                })
                .create();
    }
}
