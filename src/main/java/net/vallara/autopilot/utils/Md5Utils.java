/*
 * Computes MD5 digests of files or streams as 32-digit hexadecimal strings. fileMd5 opens the path
 * and hands the stream to streamMd5, which feeds the bytes through a MessageDigest in 8 KB chunks
 * and formats the digest with digestToHex. I/O failures give an empty string.
 */
package net.vallara.autopilot.utils;

import net.vallara.autopilot.core.AutopilotCore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    private static String digestToHex(MessageDigest _digest) {
        // Signum 1 makes BigInteger read the 16 digest bytes as unsigned, and toString(16) drops
        // leading zeros, so a digest whose first byte is 0x0a gives 31 digits and needs one pad
        // character.
        String md5String = new BigInteger(1, _digest.digest()).toString(16);

        // In debuggable builds, a result longer than 32 digits is reported and returned without
        // padding.
        if (AppUtils.isDebuggable(AutopilotCore.getContext()) && md5String.length() > 32) {
            AssertionReporter.reportAssertionWithHint(AutopilotCore.getContext(), "md5's length > 32");
            return md5String;
        } else {
            // Left-pad with zeros up to 32 hex digits
            StringBuilder md5 = new StringBuilder();
            // Appends 32 minus the current length zeros, so a 31-digit string gets one leading
            // '0'.
            for (int i = 0; i < 32 - md5String.length(); i++) {
                md5.append('0');
            }
            md5.append(md5String);
            return md5.toString();
        }
    }

    public static String fileMd5(String _path) {
        try {
            FileInputStream is = new FileInputStream(_path);
            String result = streamMd5(is);
            is.close();
            return result;
        } catch (IOException e) {
            return "";
        }
    }

    public static String streamMd5(InputStream _inStream) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[8192];
            int len = _inStream.read(buffer);
            // read returns -1 at end of stream, which ends the loop; only the first len bytes of
            // the buffer are hashed.
            while (len > 0) {
                digest.update(buffer, 0, len);
                len = _inStream.read(buffer);
            }
            return digestToHex(digest);
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
