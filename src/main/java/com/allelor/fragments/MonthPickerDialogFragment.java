/*
 * Month-and-year picker: onCreateDialog fills two NumberPickers from the current Calendar, and the
 * buttons report either the picked values or the current ones to the host's
 * MonthPickerDialogListener, each as a decimal string. Month numbers follow Calendar, so January
 * is 0 and December 11.
 */
package com.allelor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.allelor.others.Utils;
import com.allelor.pfm.R;

import java.util.Calendar;

public class MonthPickerDialogFragment extends DialogFragment {
    /** month is the 0-based month index, year the full year, both as text. */
    public interface MonthPickerDialogListener {
        void onDateSelect(String month, String year);

        void now(String month, String year);
    }

    private MonthPickerDialogListener listener;

    public static MonthPickerDialogFragment newInstance(String title) {
        MonthPickerDialogFragment fragment = new MonthPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host context implements MonthPickerDialogListener.
        listener = (MonthPickerDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured once when the dialog is built; the pickers' starting values and the Now button
        // both use this instant, not the moment of the tap.
        final Calendar calendar = Calendar.getInstance();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_month_picker, null);
        final NumberPicker month_picker = (NumberPicker) view.findViewById(R.id.month_picker);
        final NumberPicker year_picker = (NumberPicker) view.findViewById(R.id.year_picker);
        month_picker.setMinValue(0);
        month_picker.setMaxValue(11);
        // Utils.months has 12 names, one for each value from 0 to 11, so the wheel shows month
        // names while getValue still returns the index.
        month_picker.setDisplayedValues(Utils.months);
        month_picker.setValue(calendar.get(Calendar.MONTH));
        // Years span the current year and the ten before it, eleven values: a current year Y gives
        // Y-10 through Y, so later years cannot be picked.
        year_picker.setMinValue(calendar.get(Calendar.YEAR) - 10);
        year_picker.setMaxValue(calendar.get(Calendar.YEAR));
        year_picker.setValue(calendar.get(Calendar.YEAR));
        return new AlertDialog.Builder(requireContext())
                .setTitle(getArguments().getString("title"))
                .setView(view)
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDateSelect(String.valueOf(month_picker.getValue()), String.valueOf(year_picker.getValue()));
                    }
                })
                .setNeutralButton("Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.now(String.valueOf(calendar.get(Calendar.MONTH)), String.valueOf(calendar.get(Calendar.YEAR)));
                    }
                })
                .create();
    }
}
