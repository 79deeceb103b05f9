// Stand-in for Bukkit's static access to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    /**
     * Replaces any server already set, whereas Bukkit refuses to redefine it.
     */
    public static void setServer(Server running) { server = running; }

    public static Server getServer() { return server; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Collection<Player> getOnlinePlayers() { return server.players; }

    public static Inventory createInventory(Object holder, int size, String title) { return new Inventory(size, title); }
}
