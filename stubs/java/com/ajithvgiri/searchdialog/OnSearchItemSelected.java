// Stand-in for com.ajithvgiri.searchdialog (not served): told which row was tapped.
package com.ajithvgiri.searchdialog;

public interface OnSearchItemSelected {
    void onClick(int position, SearchListItem item);
}
