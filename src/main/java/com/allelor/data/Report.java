/*
 * Mutable report record: an int id, the date, remarks and coordinates as text, the reporting user,
 * the spot and a list of users. Setters assign references directly, so the list given to
 * setUserList stays shared with the caller.
 */
package com.allelor.data;

import java.util.List;

public class Report {
    private int report_id;
    /**
     * Date and coordinates are strings, so no format or numeric range is enforced here.
     */
    private String report_date, remarks, latitude, longitude;
    private User user;
    private Spot spot;
    private List<User> userList;

    public int getReport_id() {
        return report_id;
    }

    public void setReport_id(int report_id) {
        this.report_id = report_id;
    }

    public String getReport_date() {
        return report_date;
    }

    public void setReport_date(String report_date) {
        this.report_date = report_date;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Spot getSpot() {
        return spot;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }
}
