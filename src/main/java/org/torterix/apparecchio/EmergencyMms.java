/*
 * Encodes a phone number, a transaction id and 3GPP audio into one byte array. It writes fixed
 * header bytes, zero-terminated ASCII strings and variable-length integers, then the part headers
 * and the audio.
 */
package org.torterix.apparecchio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class EmergencyMms {
    private EmergencyMms() {
    }

    // Builds a binary MMS send request carrying a single audio part.
    static byte[] compose(String recipient, String transaction, byte[] audio) {
        // The recipient must be 5–18 digits with an optional leading +. The transaction must be 36
        // characters of lowercase hex or hyphens. The audio must be 1 to 280000 bytes long.
        if (!recipient.matches("\\+?[0-9]{5,18}")
                || !transaction.matches("[a-f0-9-]{36}")
                || audio.length == 0 || audio.length > 280_000) {
            throw new IllegalArgumentException("Allegato MMS non valido.");
        }
        var output = new ByteArrayOutputStream();
        output.write(0x8c);
        output.write(0x80);
        output.write(0x98);
        text(output, transaction);
        output.write(0x8d);
        output.write(0x92);
        output.write(0x89);
        output.write(0x01);
        output.write(0x81);
        output.write(0x97);
        text(output, recipient + "/TYPE=PLMN");
        output.write(0x84);
        output.write(0xa3);
        uintvar(output, 1);

        var mediaHeaders = new ByteArrayOutputStream();
        text(mediaHeaders, "audio/3gpp");
        mediaHeaders.write(0x8e);
        text(mediaHeaders, "emergenza.3gp");
        // The header length and the audio length are written before the header bytes and the audio
        // themselves.
        uintvar(output, mediaHeaders.size());
        uintvar(output, audio.length);
        byte[] headers = mediaHeaders.toByteArray();
        output.write(headers, 0, headers.length);
        output.write(audio, 0, audio.length);
        return output.toByteArray();
    }

    /**
     * Zero-terminated ASCII.
     */
    private static void text(ByteArrayOutputStream output, String value) {
        byte[] encoded = value.getBytes(StandardCharsets.US_ASCII);
        output.write(encoded, 0, encoded.length);
        output.write(0);
    }

    // Variable-length integer: 7 bits per byte, most significant group first.
    private static void uintvar(ByteArrayOutputStream output, int value) {
        // Example: 300 finds shift 7 (300 >>> 14 is 0), writes 0x80|2 = 0x82, then 300 & 0x7f =
        // 0x2c.
        int shift = 0;
        while (value >>> (shift + 7) != 0) shift += 7;
        while (shift > 0) {
            output.write(0x80 | ((value >>> shift) & 0x7f));
            shift -= 7;
        }
        output.write(value & 0x7f);
    }
}
