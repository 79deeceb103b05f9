// Stand-in for Bukkit's Player: what the plug-in shows a player is printed as [NAME] text and kept.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player implements CommandSender {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final String name;
    private final UUID uuid;
    private final Location location;
    private final Inventory inventory = new Inventory(36, "Inventar");
    private volatile Inventory openInventory;

    public Player(String name, Location location) {
        this.name = name;
        // The id an offline-mode server gives a name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    public Location getLocation() { return location; }

    public World getWorld() { return Bukkit.getServer().world; }

    public Inventory getInventory() { return inventory; }

    /**
     * Null when no window is open, whereas Bukkit then returns the player's own inventory view.
     */
    public Inventory getOpenInventory() { return openInventory; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        print(message);
    }

    /**
     * Replaces an open window without firing a close event for it, unlike Bukkit, which closes the
     * old window first and fires that event.
     */
    public void openInventory(Inventory window) {
        openInventory = window;
        print("Fenster: " + window.getTitle());
        for (int slot = 0; slot < window.getSize(); slot++) {
            if (window.getItem(slot) != null) print("  " + slot + ": " + window.getItem(slot));
        }
    }

    /** Closes the open window, if any, and tells the listeners, as the server does. */
    public void closeInventory() {
        Inventory window = openInventory;
        openInventory = null;
        if (window != null) Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(window, this));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) { print("Sound: " + sound); }

    private void print(String text) { System.out.println("[" + name + "] " + ChatColor.stripColor(text)); }
}
