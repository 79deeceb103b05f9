// Stand-in for Bukkit's World: it keeps the stacks dropped on the ground by where they lie.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.inventory.ItemStack;

public class World {
    public final Map<Location, List<ItemStack>> drops = new ConcurrentHashMap<>();

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.computeIfAbsent(location, at -> new CopyOnWriteArrayList<>()).add(item.clone());
    }
}
