// Stand-in for Bukkit's InventoryClickEvent: a click on a raw slot of the window a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent {
    private final Inventory view;
    private final Player whoClicked;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(Inventory view, Player whoClicked, int rawSlot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public Inventory getView() { return view; }

    public Player getWhoClicked() { return whoClicked; }

    public int getRawSlot() { return rawSlot; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
