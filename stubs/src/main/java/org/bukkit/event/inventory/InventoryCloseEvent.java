// Stand-in for Bukkit's InventoryCloseEvent: a player's window closed, by Escape, by the plug-in or on logout.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent {
    private final Inventory view;
    private final Player player;

    public InventoryCloseEvent(Inventory view, Player player) {
        this.view = view;
        this.player = player;
    }

    public Inventory getView() { return view; }

    public Player getPlayer() { return player; }
}
