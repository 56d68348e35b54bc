// Stand-in for com.github.javiersantos.appupdater (not served): where the update manifest comes from (JSON only).
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    JSON
}
