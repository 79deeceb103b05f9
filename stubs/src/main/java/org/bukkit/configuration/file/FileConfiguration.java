// Stand-in for Bukkit's YamlConfiguration: the top-level keys of a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) { this.values = values == null ? Map.of() : values; }

    /** The file's keys; a missing or unreadable file gives none. */
    public static FileConfiguration loadConfiguration(File file) {
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            return new FileConfiguration(null);
        }
    }

    public String getString(String path, String def) {
        // Only top-level keys are looked up here, so a dotted path never reaches a nested value,
        // unlike Bukkit, which resolves such paths.
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) { return values.get(path) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String path, boolean def) { return values.get(path) instanceof Boolean b ? b : def; }
}
