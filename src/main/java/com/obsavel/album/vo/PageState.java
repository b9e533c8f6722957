/*
 * Mutable holder for one back-stack entry; arguments stays null until set, and the getter returns
 * the same Bundle object that was stored.
 */
package com.obsavel.album.vo;

import android.os.Bundle;

/**
 * One entry of an activity's page back stack: the page index and its arguments.
 */
public class PageState {

    private int index;
    private Bundle arguments;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }
}
