package com.telrilor.mtpprinter;

public final class R {

    private R() {
    }
}
