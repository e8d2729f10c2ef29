package ru.galtatra.etp.hsmgui.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Uploaded files and their base64 (or PEM) form
 */
public class DataUtil {
    private static final String PEM_LINE = "-----[A-Z0-9 ]+-----";

    /**
     * Bytes of the file uploaded with the request
     */
    public static byte[] getFileData(MultipartHttpServletRequest request) throws IOException {
        return request.getFileMap().values().iterator().next().getBytes();
    }

    /**
     * Whether the data is base64 text, PEM included
     */
    public static boolean isBase64Format(byte[] data) {
        String text = strip(data);
        return !text.isEmpty() && text.length() % 4 == 0 && text.matches("[A-Za-z0-9+/]+={0,2}");
    }

    /**
     * Decodes base64 text, PEM included
     */
    public static byte[] convertFromBase64(byte[] data) {
        return Base64.getDecoder().decode(strip(data));
    }

    public static byte[] convertCertToBase64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] convertCsrToBase64(byte[] data) {
        return convertCertToBase64(data);
    }

    private static String strip(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1).replaceAll(PEM_LINE, "").replaceAll("\\s", "");
    }
}
