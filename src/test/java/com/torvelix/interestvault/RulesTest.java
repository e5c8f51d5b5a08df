/*
 * Checks the finer rules behind the jobs: when a deposit starts earning, which lot a withdrawal
 * draws from, the stock floor and a crash day. It also covers how the mode is read from and
 * written to config.yml, who may run admin commands, and what happens when no growable material is
 * valid.
 */
package com.torvelix.interestvault;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules and branches the jobs rest on. */
class RulesTest extends ServerHarness {

    @Test
    void aDepositAfterTheNoonCutOffStartsAtTheNextDay() {
        vault(OAK_SLAB, DIAMOND, 2);
        // The deposit lands at tick 6000, the noon cut-off, so it skips the day ending at 24000
        // and first grows at 48000: 40 becomes 42.
        server.waitTicks(6000);
        deposit(2, DIAMOND, 40);
        server.waitTicks(18000 + 23999);
        assertEquals(40, held(2, DIAMOND));
        server.waitTicks(1);
        assertEquals(42, held(2, DIAMOND));
    }

    @Test
    void withdrawalsComeOffTheNewestLotFirst() {
        vault(OAK_SLAB, DIAMOND, 2);
        deposit(2, DIAMOND, 100);
        // The second lot goes in at tick 5000. At tick 24000 only the first lot has grown, 100 to
        // 106, giving 206.
        server.waitTicks(5000);
        deposit(2, DIAMOND, 100);
        server.waitTicks(19000);
        assertEquals(206, held(2, DIAMOND));
        // Taking 100 empties the newer lot, so after 5200 more ticks, past a day since that lot
        // went in, the 106 left is unchanged.
        withdraw(2, DIAMOND, 100);
        server.waitTicks(5200);
        assertEquals(106, held(2, DIAMOND));
    }

    @Test
    void theStockFloorHoldsTheDepositLeftAfterAWithdrawalAndOnlyWhenOn() throws Exception {
        // With a fixed return of -50% the floor keeps the 20 deposited. After 15 are taken the
        // floor is the 5 left, and once the floor is off 5 halves to 2.5, floored to 2.
        config("mode: custom", "stock-mean: -0.5", "stock-swing: 0.0", "stock-crash-chance: 0.0",
                "stock-protect-principal: true");
        vault(GOLD_INGOT, EMERALD, 2);
        deposit(2, EMERALD, 20);
        server.waitTicks(24000);
        assertEquals(20, held(2, EMERALD));
        withdraw(2, EMERALD, 15);
        server.waitTicks(24000);
        assertEquals(5, held(2, EMERALD));
        config("stock-protect-principal: false");
        server.waitTicks(24000);
        assertEquals(2, held(2, EMERALD));
    }

    @Test
    void aCrashDayHitsEveryMaterial() throws Exception {
        // A crash chance of 1.0 makes every day a crash day at -50% for both materials: 20 becomes
        // 10 and 30 becomes 15.
        config("mode: custom", "stock-crash-chance: 1.0", "stock-crash-return: -0.5");
        vault(GOLD_INGOT, EMERALD, 2);
        vault(GOLD_INGOT, DIAMOND, 4);
        deposit(2, EMERALD, 20);
        deposit(4, DIAMOND, 30);
        server.waitTicks(24000);
        assertEquals(10, held(2, EMERALD));
        assertEquals(15, held(4, DIAMOND));
        assertTrue(plugin().manager().statusLines(server.world.getBlockAt(4, 64, 0)).get(1).endsWith("-50.0% §4§lMARKET CRASH"));
    }

    @Test
    void configuredModesFallBackToFunAndPersistingKeepsTheOtherLines() throws Exception {
        List<String> lines = Files.readAllLines(data("config.yml"));
        // Mode names are lower-cased on reading, and an unknown one falls back to fun with its 6%
        // savings.
        Files.write(data("config.yml"), lines.stream().map(l -> l.replace("mode: fun", "mode: CRAZY")).toList());
        server.command("Alex", "ibvault", "reload");
        assertEquals("crazy", plugin().mode);
        Files.write(data("config.yml"), lines.stream().map(l -> l.replace("mode: fun", "mode: bogus")).toList());
        server.command("Alex", "ibvault", "reload");
        assertEquals("fun", plugin().mode);
        assertEquals(0.06, plugin().savingsRate);

        List<String> others = lines.stream().filter(l -> !l.startsWith("mode:")).toList();
        Files.write(data("config.yml"), others);
        // With no mode line in the file, setting the mode writes it as the first line and keeps
        // every other line as it was.
        server.command("Alex", "ibvault", "mode", "realistic");
        List<String> written = Files.readAllLines(data("config.yml"));
        assertEquals("mode: realistic", written.get(0));
        assertEquals(others, written.subList(1, written.size()));
        assertEquals(0.02, plugin().savingsRate);
    }

    @Test
    void nonAdminsAreRefusedReloadCleanupAndSettingTheMode() {
        server.join("Bob", false);
        server.command("Bob", "ibvault", "reload");
        server.command("Bob", "ibvault", "cleanup");
        server.command("Bob", "ibvault", "mode", "crazy");
        assertEquals(3, countPrinted("[Bob] You don't have permission."));
        assertFalse(printed("config reloaded"));
        assertEquals("fun", plugin().mode);
    }

    @Test
    void noValidGrowableMaterialMeansNoRecipes() throws Exception {
        // With NOPE as the only growable material, a warning is printed and no vault recipe
        // exists.
        config("growable-materials: [NOPE]");
        assertTrue(printed("Unknown growable-material in config: NOPE"));
        assertNull(craft(OAK_SLAB, DIAMOND));
    }
}
