package com.torvelix.interestvault;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the plug-in in the stand-in server, in a new server folder, with the op Alex at 0 64 0. */
abstract class ServerHarness {
    static final Material P = Material.OAK_PLANKS;

    @TempDir
    Path folder;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder.toFile());
        server.join("Alex", true);
    }

    InterestVaultPlugin plugin() { return (InterestVaultPlugin) server.plugin; }

    Path data(String file) { return folder.resolve("plugins/InterestVault/" + file); }

    /** Appends lines to config.yml (a later key wins) and has Alex reload it. */
    void config(String... lines) throws IOException {
        Files.write(data("config.yml"), java.util.List.of(lines), StandardOpenOption.APPEND);
        server.command("Alex", "ibvault", "reload");
    }

    /** Alex is given planks, two of the trim and the item, and crafts them planks round the item; null when nothing is crafted. */
    ItemStack craft(Material trim, Material grown) {
        server.give("Alex", P, 6);
        server.give("Alex", trim, 2);
        server.give("Alex", grown, 1);
        return server.craft("Alex", P, trim, P, P, grown, P, P, trim, P);
    }

    /** Alex crafts a vault with this trim round the item and places it at x 64 0. */
    Block vault(Material trim, Material grown, int x) {
        assertNotNull(craft(trim, grown));
        return server.place("Alex", x, 64, 0);
    }

    void deposit(int x, Material material, int amount) {
        server.give("Alex", material, amount);
        server.open("Alex", x, 64, 0);
        server.put("Alex", material, amount);
        server.close("Alex");
    }

    void withdraw(int x, Material material, int amount) {
        server.open("Alex", x, 64, 0);
        server.take("Alex", material, amount);
        server.close("Alex");
    }

    int held(int x, Material material) { return count(((Barrel) server.world.getBlockAt(x, 64, 0).getState()).getInventory(), material); }

    static int count(Inventory inventory, Material material) {
        int n = 0;
        for (ItemStack s : inventory.getContents()) if (s != null && s.getType() == material) n += s.getAmount();
        return n;
    }

    boolean printed(String text) { return server.printed.stream().anyMatch(l -> l.contains(text)); }

    long countPrinted(String text) { return server.printed.stream().filter(l -> l.contains(text)).count(); }
}
