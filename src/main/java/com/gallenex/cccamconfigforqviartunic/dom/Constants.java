package com.gallenex.cccamconfigforqviartunic.dom;

public final class Constants {

    /* Number of server positions of the receiver's server list */
    public static final int NUM_MAX_CCCAM_TO_SEND = 5;

    /* Port of the receiver's web server */
    public static final Integer QVIART_UNIC_DEFAULT_PORT = 8080;

    private Constants() {
    }
}
