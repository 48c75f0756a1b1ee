/*
 * Turns language and config strings into chat text. get and raw look up a key in the current
 * language document, of and text format a string they are given, and get and of also prepend the
 * configured prefix. Formatting turns literal \n sequences into line breaks and translates colour
 * codes; a missing key yields empty text.
 */
package joni.wildrtp.utils.config;

import joni.wildrtp.libs.ColorTranslator;

/**
 * This is just a convenient non-static getter class for the language file.
 */
public class Lang {

    private final ConfigManager configManager;

    public Lang(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public String get(String string) {
        return getPrefix() + format(configManager.getLangDocument().getString(string));
    }

    public String raw(String string) {
        return format(configManager.getLangDocument().getString(string));
    }

    public String of(String string) {
        return getPrefix() + format(string);
    }

    public String text(String string) {
        return format(string);
    }

    private String format(String string) {
        if (string == null)
            return "";
        return ColorTranslator.translateColor(string.replace("\\n", "\n"));
    }

    private String getPrefix() {
        String prefix = "&8[&2WildRTP&8] &6";
        return ColorTranslator.translateColor(configManager.getConfigDocument().getString("prefix", prefix));
    }
}
