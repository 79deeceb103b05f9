// Stand-in for Bukkit's BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Scheduling twice is allowed here, while Bukkit's runnable throws.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public void runTaskAsynchronously(JavaPlugin plugin) { Bukkit.getScheduler().runTaskAsynchronously(plugin, this); }
}
