/*
 * Turns exceptions and free text into short strings that can go into logs. redact masks profile
 * links, secret parameters, secret JSON fields and UUIDs. It then replaces every character outside
 * a small allowed set with an underscore, cuts the result to 240 characters, and returns a fixed
 * code when nothing visible is left.
 */
package app.vpn.ui;

import java.util.regex.Pattern;

public abstract class LogRedactor {
    public static final Pattern PROFILE_URL_PATTERN = Pattern.compile("(?i)\\b(?:vless|trojan)://[^\\s]+");
    public static final Pattern PARAM_SECRET_PATTERN = Pattern.compile("(?i)\\b(?:id|pbk|sid|publickey|privatekey|password|token)=([^&\\s,}]+)");
    public static final Pattern JSON_SECRET_PATTERN = Pattern.compile("(?i)(\\\"(?:id|publickey|shortid|privatekey|password|token)\\\"\\s*:\\s*\\\")[^\\\"]*(\\\")");
    public static final Pattern UUID_PATTERN = Pattern.compile("(?i)\\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\\b");
    public static final Pattern UNSAFE_CHAR_PATTERN = Pattern.compile("[^A-Za-z0-9 .,:;_()\\[\\]{}=\\-]");

    public static String describeException(Exception e) {
        String value;
        String rawMessage = e.getMessage();

        if (rawMessage == null) {
            value = "";
        } else {
            value = e.getMessage();
        }

        // A null or empty message yields just the simple class name, such as IOException, with no
        // colon.
        String message = e.getClass().getSimpleName() + (!value.isEmpty() ? ": " + value : "");

        return redact(message);
    }

    public static String redact(String input) {
        // Whole links are replaced first, so the later patterns never see their pieces. The
        // parameter pattern replaces the key as well, so token=abc becomes redacted.
        String result = PROFILE_URL_PATTERN.matcher(input).replaceAll("profile_redacted");
        result = PARAM_SECRET_PATTERN.matcher(result).replaceAll("redacted");
        result = JSON_SECRET_PATTERN.matcher(result).replaceAll("$1redacted$2");
        result = UUID_PATTERN.matcher(result).replaceAll("uuid_redacted");
        result = UNSAFE_CHAR_PATTERN.matcher(result).replaceAll("_");

        if (result.length() > 240) {
            result = result.substring(0, 240);
        }

        return result.trim().isEmpty() ? "xray_startup_failed" : result;
    }

    public static String describeWithDetail(Exception e, String detail) {
        String message = describeException(e);
        // The message is already redacted, but it is redacted again with the detail appended, so
        // the joined text is also cut to 240 characters.
        return detail != null && !detail.trim().isEmpty() ? redact(message + "; " + detail) : message;
    }
}
