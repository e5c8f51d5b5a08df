// Stand-in for the Paper server API.
package org.bukkit;

public enum Sound {
    ENTITY_WITHER_DEATH
}
