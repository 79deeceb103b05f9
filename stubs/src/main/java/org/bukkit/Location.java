// Stand-in for Bukkit's Location: a block position.
package org.bukkit;

public record Location(double x, double y, double z) {
}
