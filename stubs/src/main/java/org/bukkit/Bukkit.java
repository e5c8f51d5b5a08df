// Stand-in for the Paper server API: static access to the one running server.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Recipe;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server, unlike Bukkit, which throws UnsupportedOperationException once
     * a server is set.
     */
    public static void setServer(Server s) { server = s; }

    public static Entity getEntity(UUID id) {
        for (World w : server.getWorlds()) {
            for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        }
        return null;
    }

    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
}
