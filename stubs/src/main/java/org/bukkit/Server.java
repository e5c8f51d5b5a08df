// Stand-in for the Paper server API: the server's worlds, players, recipes, plug-in manager and scheduler.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    protected final Map<String, World> worlds = new LinkedHashMap<>();
    protected final Map<String, Player> players = new LinkedHashMap<>();
    protected final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    /** Every line the server has printed, in order. */
    public final List<String> printed = new ArrayList<>();

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public Collection<Player> getOnlinePlayers() { return players.values(); }

    /** False when a recipe with the same key is already registered. */
    public boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(((Keyed) recipe).getKey(), recipe) == null;
    }

    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    /** A line on the server's console. */
    public void print(String line) {
        System.out.println(line);
        printed.add(line);
    }
}
