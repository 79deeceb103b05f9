// Stand-in for Bukkit's JavaPlugin: the plug-in's logger, server, data folder, config.yml and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private Server server;
    private Logger logger;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the loader with plugin.yml's contents before the plug-in is enabled. */
    @SuppressWarnings("unchecked")
    public void init(Server server, Map<String, Object> description, File dataFolder) {
        this.server = server;
        this.logger = Logger.getLogger((String) description.get("name"));
        this.dataFolder = dataFolder;
        for (Object name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put((String) name, new Command());
        }
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public Logger getLogger() { return logger; }

    public Server getServer() { return server; }

    /** Copies config.yml out of the plug-in jar into the data folder unless it is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "config.yml konnte nicht gespeichert werden", e);
        }
    }

    public void reloadConfig() { config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** The command declared in plugin.yml, or null. */
    public Command getCommand(String name) { return commands.get(name); }
}
