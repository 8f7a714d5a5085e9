// Stand-in für die Paper-API: Basis eines Plugins; Daten unter plugins/<Name>/ im Server-Ordner.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Liest die plugin.yml des Class-Loaders und erzeugt die Hauptklasse */
    public static JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml fehlt");
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.name       = description.getString("name");
        plugin.dataFolder = new File(Bukkit.getServer().getFolder(), "plugins/" + plugin.name);
        ConfigurationSection cmds = description.getConfigurationSection("commands");
        // Only command names are read; aliases, usage and permission entries from plugin.yml are
        // ignored.
        if (cmds != null) cmds.getKeys(false).forEach(c -> plugin.commands.put(c, new PluginCommand(c)));

        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                Bukkit.getServer().print(r.getLevel() + ": [" + plugin.name + "] " + r.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return plugin;
    }

    public void onEnable()  {}
    public void onDisable() {}

    @Override
    public String getName()                      { return name; }
    public File getDataFolder()                  { return dataFolder; }
    public Logger getLogger()                    { return logger; }
    public Server getServer()                    { return Bukkit.getServer(); }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    /** Kopiert eine Ressource aus dem Plugin in den Datenordner, wenn sie fehlt (oder replace) */
    public void saveResource(String resource, boolean replace) {
        File out = new File(dataFolder, resource);
        if (out.exists() && !replace) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalArgumentException("Ressource fehlt: " + resource);
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads only the data folder's file; Bukkit also sets the jar's config.yml as defaults, so a
     * key missing from the file gives null or the given default here.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
}
