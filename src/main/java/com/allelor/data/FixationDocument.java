/*
 * Mutable record of a fixation document's id, title and file path; setters store values as given
 * with no checks, and the path has a getter.
 */
package com.allelor.data;

public class FixationDocument {
    private int document_id;
    private String document_title, document_path;

    public void setDocument_id(int document_id) {
        this.document_id = document_id;
    }

    public void setDocument_title(String document_title) {
        this.document_title = document_title;
    }

    public String getDocument_path() {
        return document_path;
    }

    public void setDocument_path(String document_path) {
        this.document_path = document_path;
    }
}
