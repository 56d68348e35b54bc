/*
 * Shows a titled list of choices and hands the tapped entry's text, plus a tag given at creation,
 * to the host's ListChoiceDialogListener. The tag lets one host route answers from several lists
 * through the same callback.
 */
package com.allelor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ListChoiceDialogFragment extends DialogFragment {
    public interface ListChoiceDialogListener {
        void onItemClickDialog(CharSequence text, String tag);
    }

    private ListChoiceDialogListener listener;

    public static ListChoiceDialogFragment newInstance(String title, CharSequence[] items, String tag) {
        ListChoiceDialogFragment fragment = new ListChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequenceArray("items", items);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host context implements ListChoiceDialogListener.
        listener = (ListChoiceDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] items = getArguments().getCharSequenceArray("items");
        return new AlertDialog.Builder(requireContext())
                .setTitle(getArguments().getString("title"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index into items, e.g. tapping the second row
                        // passes items[1]; the tag is read from the arguments at click time.
                        listener.onItemClickDialog(items[which], getArguments().getString("tag"));
                    }
                })
                .create();
    }
}
