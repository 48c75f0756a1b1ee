/*
 * Loads config.yml and the chosen language file from the plugin data folder and keeps them, plus
 * values derived from them, for the rest of the plugin. The constructor first runs one-way
 * upgrades on the raw file: it moves the old teleport layout into the new one, then steps
 * config-version 14 to 15 and 15 to 16. Only then does it open the file as a YamlDocument that is
 * auto-updated against the bundled default. reload re-reads that document, resets the debug
 * switch, reopens the language file and rebuilds the cached settings. Lang reads the documents
 * through this manager, so it sees each reload.
 */
package joni.wildrtp.utils.config;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import joni.wildrtp.libs.boostedyaml.YamlDocument;
import joni.wildrtp.libs.boostedyaml.dvs.versioning.BasicVersioning;
import joni.wildrtp.libs.boostedyaml.settings.dumper.DumperSettings;
import joni.wildrtp.libs.boostedyaml.settings.general.GeneralSettings;
import joni.wildrtp.libs.boostedyaml.settings.loader.LoaderSettings;
import joni.wildrtp.libs.boostedyaml.settings.updater.UpdaterSettings;
import joni.wildrtp.performance.PerformanceSettings;
import joni.wildrtp.utils.Debug;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin pl;
    private final Logger logger;

    /**
     * If the constructor fails before migration assigns this field, it returns early, so the field
     * can stay null while the plugin is being disabled.
     */
    private YamlDocument configDocument;
    private YamlDocument langDocument;
    private Lang lang;

    // Values read from configDocument that are needed frequently at runtime.
    // Populated by reloadCachedValues(), which is called from the constructor and reload().
    private RtpDestinationRegistry rtpDestinationRegistry;
    private PerformanceSettings performanceSettings = PerformanceSettings.DEFAULT;
    private boolean forceCloseInventories = true;
    private boolean preventSpam = true;

    public ConfigManager(JavaPlugin pl) {
        this.pl = pl;
        this.logger = pl.getLogger();

        try {
            // The V2 migration runs first and loads the file itself. The file is loaded again
            // below, so the version steps see whatever the migration wrote.
            migrateToNewConfigFromV2();

            File configFile = new File(pl.getDataFolder(), "config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

            // Both steps share one in-memory config, and the 14 to 15 step sets the version to 15.
            // A version-14 file therefore passes through both steps in a single start.
            updateV14_to_V15(config, configFile);
            updateV15_to_V16(config, configFile);
        } catch (IOException ex) {
            logger.severe("Disabling plugin...");
            logger.severe("IOException while loading config.yml");
            logger.log(Level.SEVERE, "Stacktrace:", ex);
            Bukkit.getPluginManager().disablePlugin(pl);
            return;
        } catch (Exception ex) {
            logger.severe("Disabling plugin...");
            logger.severe("Exception while loading config.yml, check if your config is valid and accessible!");
            logger.severe("If you think this is an error, please report it to the developer");
            logger.log(Level.SEVERE, "Unknown error:", ex);
            Bukkit.getPluginManager().disablePlugin(pl);
            return;
        }

        // These calls are outside the try block, so their unchecked exceptions propagate from the
        // constructor. The document is opened only after the raw-file upgrades, so its auto-update
        // works on the upgraded file.
        configDocument = createUserConfig();
        langDocument = createLangConfig(configDocument.getString("lang"));
        // The cached values and the language document are ready before Lang is built; Lang keeps
        // only this manager and fetches the documents on every call.
        reloadCachedValues();
        lang = new Lang(this);
    }

    public YamlDocument getConfigDocument() {
        return configDocument;
    }

    public YamlDocument getLangDocument() {
        return langDocument;
    }

    public Lang getLang() {
        return lang;
    }

    public RtpDestinationRegistry getRtpDestinationRegistry() {
        return rtpDestinationRegistry;
    }

    public PerformanceSettings getPerformanceSettings() {
        return performanceSettings;
    }

    /**
     * The config document is reloaded in place, so existing references to it see the new values.
     * The language document is replaced by a new object. If the config reload throws IOException,
     * it propagates before anything else changes.
     */
    public void reload() throws IOException {
        configDocument.reload();
        // Only reload updates the debug switch here; the constructor leaves it as it was.
        Debug.setEnabled(configDocument.getBoolean("debug", false));
        langDocument = createLangConfig(configDocument.getString("lang"));
        reloadCachedValues();
    }

    public boolean isForceCloseInventories() {
        return forceCloseInventories;
    }

    public boolean isPreventSpam() {
        return preventSpam;
    }

    /**
     * Each call replaces all four cached values from the current configDocument. Missing keys fall
     * back to the given defaults; for example, an absent performance.sample-capacity uses
     * PerformanceSettings.DEFAULT.sampleCapacity().
     */
    private void reloadCachedValues() {
        forceCloseInventories = configDocument.getBoolean("force-close-inventories", true);
        preventSpam = configDocument.getBoolean("prevent-spam", true);
        rtpDestinationRegistry = RtpDestinationRegistry.load(configDocument, logger);
        performanceSettings = new PerformanceSettings(
                configDocument.getBoolean("performance.enabled", PerformanceSettings.DEFAULT.enabled()),
                configDocument.getInt("performance.sample-capacity", PerformanceSettings.DEFAULT.sampleCapacity()),
                configDocument.getInt("performance.max-profiles", PerformanceSettings.DEFAULT.maxProfiles()));
    }

    /**
     * A null or empty lang falls back to en, and the warning prints the rejected value. A failure
     * loading any language file becomes an unchecked RuntimeException.
     */
    private YamlDocument createLangConfig(String lang) {
        if (lang == null || lang.isEmpty()) {
            logger.warning(lang + " is not a valid language!");
            logger.warning("Defaulting to English (en)");
            lang = "en";
        }
        try {
            Debug.log("Loading lang/" + lang + ".yml...");
            // Ensure the folder exists
            File langDir = new File(pl.getDataFolder(), "lang");
            if (!langDir.exists())
                langDir.mkdirs();

            // Load other languages so they will get added when reloaded
            final String[] langs = new String[] { "en", "de", "ru" };
            // Every bundled language except the chosen one is created or updated on disk first.
            // For lang de this handles en.yml and ru.yml, and then de.yml is returned.
            for (String l : langs) {
                if (!l.equalsIgnoreCase(lang)) {
                    Debug.log("Loading lang/" + l + ".yml...");
                    createDocument(langDir, l + ".yml", "lang/" + l + ".yml");
                }
            }

            // ...and then return the language choosen by the user
            return createDocument(langDir, lang + ".yml", "lang/" + lang + ".yml");
        } catch (IOException ex) {
            logger.severe("Failed to load language file: lang/" + lang + ".yml");
            throw new RuntimeException(ex);
        }
    }

    /**
     * The IOException is rethrown unchecked, so the constructor's earlier try block does not catch
     * it.
     */
    private YamlDocument createUserConfig() {
        try {
            Debug.log("Loading config.yml...");
            return createDocument(pl.getDataFolder(), "config.yml", "config.yml");
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Opens folder/child with the bundled resource as its defaults. On load, the document is
     * auto-updated by config-version while keeping every user key. Because setUseDefaults is
     * false, getters do not fall back to bundled values, which is why callers pass their own
     * defaults.
     */
    private YamlDocument createDocument(File folder, String child, String resource)
            throws IOException {
        return YamlDocument.create(
                new File(folder, child),
                pl.getResource(resource),
                GeneralSettings.builder()
                        .setUseDefaults(false)
                        .build(),
                LoaderSettings.builder()
                        .setAutoUpdate(true)
                        .build(),
                DumperSettings.DEFAULT,
                UpdaterSettings.builder()
                        .setKeepAll(true)
                        .setVersioning(new BasicVersioning("config-version"))
                        .build());
    }

    /**
     * Acts only on a file whose version is exactly 14. The old boolean at auto-rtp.ondeath is
     * replaced by a section whose enabled key holds that value. Then the version is raised to 15
     * and the file is saved.
     */
    private void updateV14_to_V15(YamlConfiguration config, File configFile) throws IOException {
        if (config.getString("config-version") == null || !config.getString("config-version").equalsIgnoreCase("14")) {
            return;
        }

        boolean ondeath = config.getBoolean("auto-rtp.ondeath");
        config.set("auto-rtp.ondeath.enabled", ondeath);
        config.set("config-version", "15");
        config.save(configFile);
    }

    /**
     * Acts only at version 15. Each listed hook section is reduced to its enabled flag, so
     * hooks.towny.enabled: true becomes hooks.towny: true. A hook that is absent is added as
     * false, and one that is already a plain value is left as it is.
     */
    private void updateV15_to_V16(YamlConfiguration config, File configFile) throws IOException {
        if (config.getString("config-version") == null || !config.getString("config-version").equalsIgnoreCase("15")) {
            return;
        }

        final String[] hookNames = new String[]{"worldguard", "protectionstones", "towny", "residence", "griefdefender", "griefprevention", "lands"};

        for (String hookName : hookNames) {
            final String hookPath = "hooks." + hookName;
            if (config.isConfigurationSection(hookPath)) {
                boolean enabled = config.getBoolean(hookPath + ".enabled", false);
                // Overwrite the section with a boolean
                config.set(hookPath, null);
                config.set(hookPath, enabled);
            } else if (!config.contains(hookPath)) {
                config.set(hookPath, false);
            }
        }

        config.set("config-version", "16");
        config.save(configFile);
    }

    /**
     * Runs when the file still has a top-level teleport section or declares config-version 2. All
     * old values are read before anything changes, because the file is then renamed to
     * config.yml.old. A fresh config.yml is created from the bundled default, and the old values
     * are written into the new global, auto-rtp and list keys.
     */
    private void migrateToNewConfigFromV2() throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(pl.getDataFolder(), "config.yml"));
        String configVersion = config.getString("config-version");
        if (configVersion == null) {
            configVersion = "";
        }
        // A missing version becomes an empty string so the comparison cannot throw. A missing file
        // has no teleport section, so it skips migration.
        if (!config.contains("teleport") && !configVersion.equalsIgnoreCase("2")) {
            Debug.log("No migration needed for config.yml!");
            return;
        }

        logger.info("Migrating config.yml to new format...");

        // Get the old values
        int rtp_min = config.getInt("teleport.min");
        int rtp_max = config.getInt("teleport.max");
        int rtp_center_x = config.getInt("teleport.center.x");
        int rtp_center_z = config.getInt("teleport.center.z");
        boolean rtp_center_player = config.getBoolean("teleport.center.player");

        boolean autortp_onfirstjoin = config.getBoolean("auto.onfirstjoin");
        boolean autortp_onjoin = config.getBoolean("auto.onjoin");
        boolean autortp_ondeath = config.getBoolean("auto.ondeath");

        List<?> blacklist = config.getList("blacklist");
        List<?> whitelist = config.getList("whitelist");
        boolean whitelist_enabled = config.getBoolean("whitelist-enabled");

        boolean titles_start_enabled = config.getBoolean("titles.start.enabled");
        boolean titles_end_enabled = config.getBoolean("titles.end.enabled");
        String titles_start_fadeIn = config.getString("titles.start.fadeIn");
        String titles_start_stay = config.getString("titles.start.stay");
        String titles_start_fadeOut = config.getString("titles.start.fadeOut");
        String titles_end_fadeIn = config.getString("titles.end.fadeIn");
        String titles_end_stay = config.getString("titles.end.stay");
        String titles_end_fadeOut = config.getString("titles.end.fadeOut");
        boolean msg_start = config.getBoolean("messages.start");
        boolean msg_end = config.getBoolean("messages.end");

        boolean cooldown_enabled = config.getBoolean("cooldown.enabled");
        int cooldown_time = config.getInt("cooldown.time");
        boolean movetimer_enabled = config.getBoolean("movetimer.enabled");
        int movetimer_time = config.getInt("movetimer.time");

        String prefix = config.getString("prefix");

        boolean notify_updates_on_join = config.getBoolean("notify-updates-on-join");

        // Rename old config.yml and save it as config.yml.old
        File oldFile = new File(pl.getDataFolder(), "config.yml.old");
        File newFile = new File(pl.getDataFolder(), "config.yml");

        // Nothing has been written yet at this point; the IOException makes the constructor
        // disable the plugin.
        if (!newFile.renameTo(oldFile)) {
            logger.severe("Failed to rename config.yml to config.yml.old");
            throw new IOException();
        }

        // Create new config.yml
        configDocument = createDocument(pl.getDataFolder(), "config.yml", "config.yml");
        YamlDocument nconfig = this.configDocument;

        // Set the values
        nconfig.set("global.min", rtp_min);
        nconfig.set("global.max", rtp_max);
        nconfig.set("global.center.x", rtp_center_x);
        nconfig.set("global.center.z", rtp_center_z);
        nconfig.set("global.center.player", rtp_center_player);

        nconfig.set("auto-rtp.onfirstjoin", autortp_onfirstjoin);
        nconfig.set("auto-rtp.onjoin", autortp_onjoin);
        nconfig.set("auto-rtp.ondeath.enabled", autortp_ondeath);

        // Only the list that was active is carried over, and the list key records which one
        // applies.
        if (whitelist_enabled) {
            nconfig.set("list", "whitelist");
            nconfig.set("whitelist", whitelist);
        } else {
            nconfig.set("list", "blacklist");
            nconfig.set("blacklist", blacklist);
        }

        nconfig.set("global.titles.start.enabled", titles_start_enabled);
        nconfig.set("global.titles.end.enabled", titles_end_enabled);

        // Timings were stored as strings and are written as floats. A missing timing keeps the
        // bundled value, and a non-numeric one throws NumberFormatException, which the constructor
        // treats as a load failure.
        if (titles_start_fadeIn != null)
            nconfig.set("global.titles.start.fadeIn", Float.parseFloat(titles_start_fadeIn));
        if (titles_start_stay != null)
            nconfig.set("global.titles.start.stay", Float.parseFloat(titles_start_stay));
        if (titles_start_fadeOut != null)
            nconfig.set("global.titles.start.fadeOut", Float.parseFloat(titles_start_fadeOut));
        if (titles_end_fadeIn != null)
            nconfig.set("global.titles.end.fadeIn", Float.parseFloat(titles_end_fadeIn));
        if (titles_end_stay != null)
            nconfig.set("global.titles.end.stay", Float.parseFloat(titles_end_stay));
        if (titles_end_fadeOut != null)
            nconfig.set("global.titles.end.fadeOut", Float.parseFloat(titles_end_fadeOut));

        nconfig.set("global.messages.start", msg_start);
        nconfig.set("global.messages.end", msg_end);

        nconfig.set("global.cooldown.enabled", cooldown_enabled);
        nconfig.set("global.cooldown.time", cooldown_time);
        nconfig.set("global.movetimer.enabled", movetimer_enabled);
        nconfig.set("global.movetimer.time", movetimer_time);

        nconfig.set("prefix", prefix);

        nconfig.set("notify-updates-on-join", notify_updates_on_join);

        // Save the new config.yml
        nconfig.save();

        // Rename old language files and save them as <lang>.yml.old
        File langDir = new File(pl.getDataFolder(), "lang");
        if (langDir.exists()) {
            // Every .yml file is renamed to .yml.old, so createLangConfig later writes fresh
            // copies from the bundled files. A failed rename is only logged.
            for (File langFile : langDir.listFiles()) {
                if (langFile.isFile() && langFile.getName().endsWith(".yml")) {
                    File oldLangFile = new File(langDir, langFile.getName() + ".old");
                    if (!langFile.renameTo(oldLangFile)) {
                        logger.warning("Failed to rename " + langFile.getName() + " to " + langFile.getName() + ".old");
                    }
                }
            }
        }

        logger.info("Migration complete!");
        logger.info("NOTE: You need to migrate your language files manually if you made changes to them!");
    }
}
