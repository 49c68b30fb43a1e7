package com.gallenex.cccamconfigforqviartunic.dom;

/**
 * The kinds of server line the receiver takes.
 */
public enum CccamType {
    Cccam,
    Newcamd
}
