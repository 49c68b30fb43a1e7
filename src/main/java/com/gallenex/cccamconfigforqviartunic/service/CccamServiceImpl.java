package com.gallenex.cccamconfigforqviartunic.service;

import com.gallenex.cccamconfigforqviartunic.dom.CccamData;
import com.gallenex.cccamconfigforqviartunic.dom.CccamType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends server lines to the receiver's web server.
 */
public class CccamServiceImpl {

    private static final int TIMEOUT_MILLIS = 10000;

    private static CccamServiceImpl instance;

    private CccamServiceImpl() {
    }

    public static synchronized CccamServiceImpl getInstance() {
        if (instance == null) {
            instance = new CccamServiceImpl();
        }
        return instance;
    }

    /**
     * Posts the line and its position to http://serverIp:serverPort/ as a form. True only when
     * the receiver answers 200; false when it can't be reached or refuses the line.
     */
    public boolean postManuallyCccamsToDestinationServer(String serverIp, String serverPort, CccamData cccam) {
        HttpURLConnection connection = null;
        try {
            String form = "position=" + cccam.getPosition()
                    + "&line=" + URLEncoder.encode(getCccamLine(cccam), "UTF-8");
            connection = (HttpURLConnection) new URL("http://" + serverIp + ":" + serverPort + "/").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The receiver's config line: "C: server port user password" for Cccam,
     * "N: server port user password deskey" for Newcamd.
     */
    private String getCccamLine(CccamData cccam) {
        String line = cccam.getIp() + " " + cccam.getPort() + " " + cccam.getUsername() + " " + cccam.getPassword();
        if (cccam.getCccamType() == CccamType.Newcamd) {
            return "N: " + line + " " + cccam.getDesKey();
        }
        return "C: " + line;
    }
}
