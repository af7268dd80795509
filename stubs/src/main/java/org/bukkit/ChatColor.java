// Stand-in for Bukkit's chat colours: the section-sign codes, their & form and their removal.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    public static final char COLOR_CHAR = '\u00A7';
    public static final ChatColor RED = new ChatColor('c');
    private static final String CODES = "[0-9a-fk-or]";
    private static final Pattern COLOR = Pattern.compile(COLOR_CHAR + CODES, Pattern.CASE_INSENSITIVE);

    private final char code;

    private ChatColor(char code) {
        this.code = code;
    }

    /**
     * This keeps each code's case and skips x, whereas Bukkit lower-cases the code and accepts x.
     */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "(?=" + CODES + ")", Pattern.CASE_INSENSITIVE)
                .matcher(text).replaceAll(String.valueOf(COLOR_CHAR));
    }

    public static String stripColor(String text) {
        return text == null ? null : COLOR.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }
}
