// Stand-in for Bukkit's Inventory, which here also holds the title of the window it is shown in.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() { return title; }

    public int getSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) { items[slot] = item == null ? null : item.clone(); }

    /** The first slot without a stack, or -1. */
    public int firstEmpty() {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) return slot;
        }
        return -1;
    }

    /** Puts the stack into the first empty slot; the plug-in checks firstEmpty before. */
    public void addItem(ItemStack item) {
        int slot = firstEmpty();
        if (slot >= 0) setItem(slot, item);
    }
}
