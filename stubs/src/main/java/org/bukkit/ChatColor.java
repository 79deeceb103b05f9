// Stand-in for Bukkit's ChatColor: each colour is its § code in a chat text.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f'), GOLD('6'), GRAY('7'), BOLD('l');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    public static String stripColor(String text) { return text.replaceAll("§.", ""); }
}
