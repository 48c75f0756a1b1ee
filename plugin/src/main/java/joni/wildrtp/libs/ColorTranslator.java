package joni.wildrtp.libs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Turns '&' colour codes and '&#RRGGBB' hex colours into the game's '§' codes.
 */
public final class ColorTranslator {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private ColorTranslator() {
    }

    public static String translateColor(String text) {
        if (text == null) {
            return null;
        }
        // Hex first, so its '&' is not taken for a plain colour code.
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            StringBuilder hex = new StringBuilder("§x");
            for (char c : m.group(1).toLowerCase().toCharArray()) {
                hex.append('§').append(c);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }
}
