/*
 * Mutable holder for one server line, with its type, address, port, credentials and DES key as
 * strings plus the list position. It stores values as they are set and checks none of them.
 */
package com.gallenex.cccamconfigforqviartunic.dom;

/**
 * One line of the receiver's server list and the position it is set at.
 */
public class CccamData {

    /**
     * A null type takes the Cccam branch of getCccamLine, because only Newcamd is compared there.
     */
    private CccamType cccamType;
    private String ip;
    private String port;
    private String username;
    private String password;
    /**
     * Appended to the line only for Newcamd and ignored for Cccam.
     */
    private String desKey;
    /**
     * Posted as it stands. The receiver in stubs/Receiver.java subtracts 1 and accepts only 1 to
     * 5, so 0 gives 400.
     */
    private int position;

    public CccamType getCccamType() {
        return cccamType;
    }

    public void setCccamType(CccamType cccamType) {
        this.cccamType = cccamType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDesKey() {
        return desKey;
    }

    public void setDesKey(String desKey) {
        this.desKey = desKey;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
