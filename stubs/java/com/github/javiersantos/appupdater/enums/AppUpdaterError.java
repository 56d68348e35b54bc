// Stand-in for com.github.javiersantos.appupdater (not served): why the update check failed.
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    NETWORK_NOT_AVAILABLE, JSON_ERROR
}
