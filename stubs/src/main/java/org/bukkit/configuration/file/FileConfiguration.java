// Stand-in für die Paper-API: eine Konfiguration, die aus einer Datei kommt.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public class FileConfiguration extends ConfigurationSection {}
