/*
 * Stand-in arithmetic of the registration server and authority (see RegistrationServer): init
 * codes, registration codes turned back into the secret's parts, activation numbers and the
 * check of a one-time password. It uses the project's own otputils classes.
 */
package stubs.registration;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import otputils.sdk.cr.token.MathLIB;
import otputils.sdk.cr.token.OTPTGL;
import otputils.sdk.cr.token.UTF8Utilities;

final class RegistrationCodes {

    private static final int CODE_LENGTH_64 = 19;
    private static final int CODE_LENGTH_128 = 42;
    private static final long TIME_BIAS = 1L << 31;

    private final byte[] systemKey;
    private final SecureRandom random = new SecureRandom();

    RegistrationCodes(byte[] systemKey) {
        this.systemKey = systemKey.clone();
    }

    /** A 12-digit serial that passes its EAN check, 4 random digits and their 2 check digits. */
    String newInitCode() {
        int[] serial = new int[12];
        int odd = 0;
        int even = 0;
        for (int i = 0; i < 11; i++) {
            serial[i] = random.nextInt(10);
            if (i % 2 == 0) {
                odd += serial[i];
            } else {
                even += serial[i];
            }
        }
        serial[11] = (10 - (3 * odd + even) % 10) % 10;
        StringBuilder code = new StringBuilder();
        for (int digit : serial) {
            code.append(digit);
        }
        String pin = String.format("%04d", random.nextInt(10000));
        long check = UTF8Utilities.hexToDec(MathLIB.sha1Pin(ascii(code.toString()), ascii(pin), systemKey)) % 100;
        return code.append(pin).append(String.format("%02d", check)).toString();
    }

    /**
     * Turns a registration code (19 or 42 digits) back into the secret's parts with the init code
     * it was made with; null when its length or its check digits are wrong.
     */
    Parts decode(String initCode, String registrationCode) {
        if (!registrationCode.matches("[0-9]+")) {
            return null;
        }
        byte[] key = ascii(initCode.substring(12, 18) + initCode.substring(0, 6) + initCode.substring(6, 12));
        if (registrationCode.length() == CODE_LENGTH_64) {
            String hex = hex(registrationCode, 0, 10, 8) + hex(registrationCode, 10, 19, 7);
            if (hex.length() != 15) {
                return null;
            }
            long sum = 0;
            for (int i = 0; i < 14; i++) {
                sum += UTF8Utilities.hexToDec((byte) hex.charAt(i));
            }
            if (sum % 16 != UTF8Utilities.hexToDec((byte) hex.charAt(14))) {
                return null;
            }
            return new Parts(false, xor(hex.substring(0, 14), key), initCode);
        }
        if (registrationCode.length() == CODE_LENGTH_128) {
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 40; i += 10) {
                hex.append(hex(registrationCode, i, i + 10, 8));
            }
            hex.append(hex(registrationCode, 40, 42, 1));
            if (hex.length() != 33) {
                return null;
            }
            String control = new String(MathLIB.sha1Padding(ascii("0" + hex.substring(0, 29))), StandardCharsets.US_ASCII);
            if (!control.substring(0, 4).equalsIgnoreCase(hex.substring(29))) {
                return null;
            }
            return new Parts(true, xor(hex.substring(0, 29), key), initCode);
        }
        return null;
    }

    /** The decimal digits from..to as hexadecimal, at least the given width. */
    private static String hex(String decimal, int from, int to, int width) {
        return new String(UTF8Utilities.decToHex(Long.parseLong(decimal.substring(from, to)), width), StandardCharsets.US_ASCII);
    }

    /** Each hex digit xor the hash of key and system key, as the app hides the parts. */
    private String xor(String hex, byte[] key) {
        byte[] hash = MathLIB.sha1Padding(UTF8Utilities.concat(key, systemKey));
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            long value = UTF8Utilities.hexToDec((byte) hex.charAt(i)) ^ UTF8Utilities.hexToDec(hash[i]);
            result.append(new String(UTF8Utilities.decToHex(value), StandardCharsets.US_ASCII));
        }
        return result.toString();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The secret's parts carried by one registration code. */
    static final class Parts {
        private final boolean is128bits;
        private final String data;
        private final String initCode;

        private Parts(boolean is128bits, String data, String initCode) {
            this.is128bits = is128bits;
            this.data = data;
            this.initCode = initCode;
        }

        /** The number the app checks: the first hash byte of the parts (of the id alone for 128 bits). */
        long activationNumber() {
            String hashed = is128bits ? data.substring(0, 8) : data;
            return UTF8Utilities.hexToDec(MathLIB.sha1Padding(ascii(hashed)), 0, 2);
        }

        /**
         * The secret laid out as the app made it. A 128-bit code carries the absolute time of
         * its instrument, which becomes an offset from the server's clock at this moment.
         */
        String secret(long nowSeconds) {
            String instId = data.substring(0, 8);
            if (!is128bits) {
                String reversed = new StringBuilder(instId).reverse().toString();
                return instId + "80" + data.substring(8, 14) + instId + reversed;
            }
            long instTime = UTF8Utilities.hexToDec(ascii(data.substring(8, 16)));
            String offset = new String(UTF8Utilities.decToHex(instTime - nowSeconds + TIME_BIAS, 8), StandardCharsets.US_ASCII);
            long initPin = UTF8Utilities.toDecimal(ascii(initCode.substring(12, 18)), 0, 4, 10);
            String initPinHex = new String(UTF8Utilities.decToHex(initPin, 4), StandardCharsets.US_ASCII).substring(1, 4);
            return instId + offset + data.substring(16, 29) + initPinHex;
        }
    }

    /** Whether the password is the decimal one-time password of the secret within slack seconds of now. */
    static boolean otpMatches(String secret, String otp, int length, long nowSeconds, int slackSeconds) {
        OTPTGL generator = new OTPTGL();
        for (long t = nowSeconds - slackSeconds; t <= nowSeconds + slackSeconds; t++) {
            if (generator.createOTP(secret, length, false, "", OTPTGL.CHARSET_DECIMAL, t).equals(otp)) {
                return true;
            }
        }
        return false;
    }
}
