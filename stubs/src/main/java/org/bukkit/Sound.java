// Stand-in for Bukkit's Sound, with the sound the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
