/*
 * Drives the InterestVault plug-in through a test server the way a console would. Each test crafts
 * and places vaults, moves items, runs commands and advances ticks. It then checks barrel
 * contents, holograms, printed lines and the files in the plug-in's data folder. The ServerHarness
 * helpers do the setup, and vaults sit in one row at y 64, z 0, told apart by x, with 24000 ticks
 * to a day.
 */
package com.torvelix.interestvault;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** One test for each job the plug-in offers, driven the way the stand-in server's console drives it. */
class JobsTest extends ServerHarness {

    /**
     * Finds the text display whose block x matches and returns its plain text, or null when there
     * is none. This works because each test puts its vaults at different x on one row.
     */
    private String hologram(int x) {
        for (TextDisplay td : server.world.getEntitiesByClass(TextDisplay.class)) {
            if (td.getLocation().getBlockX() == x) return ItemStack.plain(td.text());
        }
        return null;
    }

    @Test
    void enableReadsTheConfigAndDisableStopsTheTimerDropsRecipesAndSaves() throws Exception {
        // Enabling writes a default config.yml holding the growable-materials key, and logs the
        // mode, the vault count and the savings rate.
        assertTrue(Files.readString(data("config.yml")).contains("growable-materials:"));
        assertTrue(printed("[InterestVault] INFO: InterestVault enabled [mode: fun]. Tracking 0 vault(s). Savings +6%/day"));
        vault(OAK_SLAB, DIAMOND, 2);
        deposit(2, DIAMOND, 40);
        // Deleting the registry file first proves that stopping writes it afresh rather than
        // leaving the earlier copy.
        Files.delete(data("vaults.yml"));
        server.stop();
        assertEquals("vaults:\n- world:2:64:0\n", Files.readString(data("vaults.yml")));
        // With the server stopped, a full day passes without growth: the 40 diamonds stay 40 and
        // the recipe is gone.
        server.waitTicks(24000);
        assertEquals(40, held(2, DIAMOND));
        assertNull(craft(OAK_SLAB, DIAMOND));
        // A fresh server on the same folder reads the saved registry back, so one vault is
        // tracked.
        server = new StandInServer(folder.toFile());
        assertTrue(printed("Tracking 1 vault(s)"));
    }

    @Test
    void craftingBindsEachTrimsVaultToTheCentreItem() {
        Material[] trims = {OAK_SLAB, GOLD_INGOT, GOLD_BLOCK};
        // The three trims map in order onto VaultType.values(): the slab to index 0, the gold
        // ingot to the stock type at 1 and the gold block to index 2.
        for (int i = 0; i < 3; i++) {
            ItemStack item = craft(trims[i], EMERALD);
            assertEquals(EMERALD, plugin().manager().vaultItemMaterial(item));
            assertEquals(VaultType.values()[i], plugin().manager().vaultItemType(item));
            if (i == 1) {
                assertEquals("Stock Vault (Emerald)", ItemStack.plain(item.getItemMeta().displayName()));
                assertEquals("Variable market: -12% to +28% per day (avg +8%).", ItemStack.plain(item.getItemMeta().lore().get(0)));
            }
        }
        // A gold block is no growable centre, so nothing is crafted. The 6 planks given for this
        // attempt are the only ones left, since each earlier craft used up its own 6.
        assertNull(craft(OAK_SLAB, GOLD_BLOCK));
        assertEquals(6, count(server.player("Alex").getInventory(), P));
    }

    @Test
    void placingAVaultTagsRegistersAndLabelsItButAPlainBarrelStaysPlain() throws Exception {
        Block block = vault(GOLD_INGOT, DIAMOND, 2);
        assertTrue(plugin().manager().isVaultBlock(block));
        assertEquals(VaultType.STOCK, plugin().manager().typeOf(block));
        assertEquals(DIAMOND, plugin().manager().boundMaterialOf(block));
        // A placed vault is saved to vaults.yml at once as world:x:y:z.
        assertTrue(Files.readString(data("vaults.yml")).contains("world:2:64:0"));
        assertTrue(hologram(2).startsWith("Stock (Diamond)"));
        // An uncrafted barrel gets no vault tag, no registry entry and no hologram.
        server.give("Alex", BARREL, 1);
        assertFalse(plugin().manager().isVaultBlock(server.place("Alex", 4, 64, 0)));
        assertEquals(1, plugin().manager().registrySize());
        assertNull(hologram(4));
    }

    @Test
    void depositsGrowWithdrawalsComeOffAndForeignItemsGoBack() {
        vault(OAK_SLAB, DIAMOND, 2);
        deposit(2, DIAMOND, 40);
        server.give("Alex", COAL, 3);
        // Opening the vault shows its holding and rate on the action bar.
        server.open("Alex", 2, 64, 0);
        assertTrue(printed("[Alex] (action bar) Holding: 40  Rate: +6%/day (safe)"));
        // Coal is not the bound material, so on close it goes back to Alex: 3 in his inventory and
        // 0 in the barrel, while 40 - 10 = 30 diamonds stay.
        server.put("Alex", COAL, 3);
        server.take("Alex", DIAMOND, 10);
        server.close("Alex");
        assertEquals(0, held(2, COAL));
        assertEquals(3, count(server.player("Alex").getInventory(), COAL));
        assertEquals(30, held(2, DIAMOND));
        // A day is 24000 ticks at 20 per second, so a deposit made at tick 0 is 1200 s, shown as
        // 20m 0s, from maturing.
        assertEquals("§71 deposit working. Next matures in §f20m 0s§7.",
                plugin().manager().statusLines(server.world.getBlockAt(2, 64, 0)).get(2));
    }

    @Test
    void savingsGrowByTheRateEveryWholeDay() {
        vault(OAK_SLAB, DIAMOND, 2);
        deposit(2, DIAMOND, 40);
        // Just short of a day nothing grows. At tick 24000 and again at 48000 the 6% is applied
        // and rounded down: 40 becomes 42.4, kept as 42, then 44.52, kept as 44.
        server.waitTicks(23999);
        assertEquals(40, held(2, DIAMOND));
        server.waitTicks(24001);
        assertEquals(44, held(2, DIAMOND));
    }

    @Test
    void stockFollowsTheSeededDailyMarketReturn() {
        vault(GOLD_INGOT, EMERALD, 2);
        deposit(2, EMERALD, 50);
        // The expected amount repeats the vault's sum through marketReturn for days 1 to 3,
        // flooring each day. The check against 50 makes sure the market moved at all.
        server.waitTicks(3 * 24000);
        long expected = 50;
        for (int day = 1; day <= 3; day++) {
            expected = (long) Math.floor(expected * (1 + plugin().manager().marketReturn(day, EMERALD)));
        }
        assertNotEquals(50, expected);
        assertEquals(expected, held(2, EMERALD));
    }

    @Test
    void hotTipGrowsUntilACollapseWipesItAndTellsPlayersNearby() throws Exception {
        // A collapse chance of 0 first lets one day of +50% growth show: 20 times 1.5 is 30.
        config("mode: custom", "ponzi-collapse-chance: 0.0");
        Block block = vault(GOLD_BLOCK, EMERALD, 2);
        deposit(2, EMERALD, 20);
        server.waitTicks(24000);
        assertEquals(30, held(2, EMERALD));
        server.join("Bob", false);
        // Bob stays where he joined while Carl is moved to x 60, and only Bob must get the
        // collapse message.
        server.join("Carl", false).teleport(new Location(server.world, 60, 64, 0));
        config("ponzi-collapse-chance: 1.0");
        server.waitTicks(24000);
        assertEquals(0, held(2, EMERALD));
        // The collapse empties the barrel and raises the ponzi epoch kept in the barrel's data
        // container to 1.
        assertEquals(1, ((Barrel) block.getState()).getPersistentDataContainer().get(plugin().keyPonziEpoch, InterestVaultPlugin.INT));
        assertTrue(printed("[sound] ENTITY_WITHER_DEATH"));
        assertTrue(printed("[Bob] SCAM COLLAPSED! The Emerald \"hot tip\" vanished."));
        assertFalse(printed("[Carl] SCAM"));
    }

    @Test
    void theTimerSettlesRegisteredVaultsAndForgetsGoneOnes() {
        vault(OAK_SLAB, DIAMOND, 2);
        vault(OAK_SLAB, DIAMOND, 4);
        // The block at x 4 is turned to air without a break event, so only the timer can notice.
        // Both entries remain at tick 199, and the run at tick 200 drops the gone one.
        server.setBlock(4, 64, 0, AIR);
        server.waitTicks(199);
        assertEquals(2, plugin().manager().registrySize());
        server.waitTicks(1);
        assertEquals(1, plugin().manager().registrySize());
    }

    @Test
    void hologramsShowTypeHoldingAndRateAndFollowEachSettle() {
        vault(OAK_SLAB, DIAMOND, 2);
        vault(GOLD_INGOT, EMERALD, 4);
        deposit(2, DIAMOND, 40);
        assertEquals("Savings (Diamond)\n40  +6%/day", hologram(2));
        // A stock rate varies by day, so only the form of its line is checked.
        assertTrue(hologram(4).matches("Stock \\(Emerald\\)\n0  [+-][0-9.]+%"));
        server.waitTicks(24000);
        // After one day 40 grows by 6% to 42.4, shown as 42, and the rate is unchanged.
        assertEquals("Savings (Diamond)\n42  +6%/day", hologram(2));
    }

    @Test
    void breakingAVaultDropsItsContentsAndTheVault() throws Exception {
        vault(GOLD_INGOT, EMERALD, 2);
        deposit(2, EMERALD, 30);
        server.breakBlock("Alex", 2, 64, 0);
        // This is the world's own list, so it also reflects any drop made later in the test.
        List<ItemStack> ground = server.world.getGroundItems();
        // Two drops come in order: the 30 emeralds, then the vault item still bound to its type
        // and material.
        assertEquals(2, ground.size());
        assertEquals(30, ground.get(0).getAmount());
        assertEquals(VaultType.STOCK, plugin().manager().vaultItemType(ground.get(1)));
        assertEquals(EMERALD, plugin().manager().vaultItemMaterial(ground.get(1)));
        assertNull(hologram(2));
        assertEquals("vaults: []\n", Files.readString(data("vaults.yml")));

        vault(GOLD_INGOT, EMERALD, 4);
        deposit(4, EMERALD, 30);
        // A listener that cancels every break leaves the vault, its contents, its hologram and its
        // registry entry in place. It also adds nothing to the ground list, which stays at 2.
        server.getPluginManager().registerEvents(new Protection(), plugin());
        server.breakBlock("Alex", 4, 64, 0);
        assertEquals(2, ground.size());
        assertEquals(30, held(4, EMERALD));
        assertNotNull(hologram(4));
        assertEquals("vaults:\n- world:4:64:0\n", Files.readString(data("vaults.yml")));
    }

    /** Another plug-in's listener that refuses every break, as a protection plug-in does. */
    public static class Protection implements Listener {
        @EventHandler
        public void refuse(BlockBreakEvent event) { event.setCancelled(true); }
    }

    @Test
    void hoppersAreKeptAwayFromVaultsUnlessAllowed() throws Exception {
        vault(OAK_SLAB, DIAMOND, 2);
        deposit(2, DIAMOND, 10);
        // With either flag value the hopper moves 0 of 5 diamonds at a vault, while the plain
        // barrel at x 4 takes all 5.
        assertEquals(0, server.hopper(true, 2, 64, 0, DIAMOND, 5));
        assertEquals(0, server.hopper(false, 2, 64, 0, DIAMOND, 5));
        server.setBlock(4, 64, 0, BARREL);
        assertEquals(5, server.hopper(true, 4, 64, 0, DIAMOND, 5));
        // allow-hoppers lifts the block once config() has reloaded it.
        config("allow-hoppers: true");
        assertEquals(5, server.hopper(false, 2, 64, 0, DIAMOND, 5));
    }

    @Test
    void theHandbookComesOnceOnFirstJoin() {
        // Alex already joined in setup, so this is a second join, and there is still one book and
        // one welcome.
        server.join("Alex", true);
        assertEquals(1, count(server.player("Alex").getInventory(), WRITTEN_BOOK));
        assertEquals(1, countPrinted("[Alex] Welcome!"));
        ItemStack book = server.player("Alex").getInventory().getContents()[0];
        assertEquals("Vault Investor's Handbook", ItemStack.plain(((BookMeta) book.getItemMeta()).title()));
    }

    @Test
    void guideGivesAPlayerTheHandbookAndSendsTheConsoleInGame() {
        server.command("Alex", "ibvault", "guide");
        // The book from Alex's first join plus this one make 2.
        assertEquals(2, count(server.player("Alex").getInventory(), WRITTEN_BOOK));
        assertTrue(printed("[Alex] Here's your Vault Investor's Handbook."));
        server.command("console", "ibvault", "guide");
        assertTrue(printed("[console] Run this in-game to get the guide book."));
    }

    @Test
    void infoShowsTheVaultLookedAtWithinSixBlocks() {
        vault(OAK_SLAB, DIAMOND, 2);
        deposit(2, DIAMOND, 40);
        server.look("Alex", 2, 64, 0);
        server.command("Alex", "ibvault", "info");
        assertTrue(printed("[Alex] Savings Vault (Diamond)"));
        assertTrue(printed("[Alex] Holding: 40  Rate: +6%/day (safe)"));
        // A vault at x 7 is 7 blocks from Alex at x 0, past the 6-block reach. So both this look
        // and the look up at empty air give the refusal.
        vault(OAK_SLAB, DIAMOND, 7);
        server.look("Alex", 7, 64, 0);
        server.command("Alex", "ibvault", "info");
        server.look("Alex", 0, 70, 0);
        server.command("Alex", "ibvault", "info");
        assertEquals(2, countPrinted("[Alex] Look directly at a vault (within 6 blocks)."));
        server.command("console", "ibvault", "info");
        assertTrue(printed("[console] Run this in-game while looking at a vault."));
    }

    @Test
    void modeIsShownToAnyoneAndSetByAnAdminAtOnce() throws Exception {
        // The custom rate is read but not used while the mode is still fun, so Bob sees +6%.
        config("savings-rate: 0.29");
        server.join("Bob", false);
        server.command("Bob", "ibvault", "mode");
        assertTrue(printed("[Bob] Current mode: fun (savings +6%, stock avg +8%, hot tip +50%)"));
        server.command("Bob", "ibvault", "mode", "crazy");
        assertTrue(printed("[Bob] You don't have permission."));
        server.command("Alex", "ibvault", "mode", "bogus");
        assertTrue(printed("[Alex] Unknown mode."));
        // Setting the mode switches to the custom rates at once and writes mode: custom into
        // config.yml, which a restart then reads back.
        server.command("Alex", "ibvault", "mode", "custom");
        assertTrue(printed("[Alex] Mode set to custom. Savings +29%/day, Stock avg +8%/day, Hot Tip +50%/day."));
        assertTrue(Files.readString(data("config.yml")).contains("\nmode: custom\n"));
        server.command("Bob", "ibvault", "mode");
        assertTrue(printed("[Bob] Current mode: custom (savings +29%"));
        server.stop();
        server = new StandInServer(folder.toFile());
        assertTrue(printed("InterestVault enabled [mode: custom]. Tracking 0 vault(s). Savings +29%/day"));
    }

    @Test
    void reloadRereadsTheConfigRebuildsRecipesAndRestartsTheTimer() throws Exception {
        config("stock-frame-material: IRON_INGOT", "settle-interval-ticks: 48000");
        // config() appends the lines and reloads, and the reload is confirmed to Alex.
        assertTrue(printed("[Alex] InterestVault config reloaded."));
        assertNull(craft(GOLD_INGOT, DIAMOND));
        assertEquals(VaultType.STOCK, plugin().manager().typeOf(vault(IRON_INGOT, DIAMOND, 2)));
        config("mode: custom", "stock-mean: 0.5", "stock-swing: 0.0", "stock-crash-chance: 0.0");
        deposit(2, DIAMOND, 40);
        // With the interval at 48000 nothing settles at tick 24000. The settle at 48000 applies
        // both days at +50%: 40 becomes 60, then 90.
        server.waitTicks(24000);
        assertEquals(40, held(2, DIAMOND));
        server.waitTicks(24000);
        assertEquals(90, held(2, DIAMOND));
    }

    @Test
    void cleanupRemovesHologramsNoRegisteredVaultRefersTo() {
        vault(OAK_SLAB, DIAMOND, 2);
        vault(OAK_SLAB, DIAMOND, 4);
        server.setBlock(4, 64, 0, AIR);
        server.command("Alex", "ibvault", "cleanup");
        // The hologram of the vault turned to air is the one orphan, and the live vault keeps its
        // own.
        assertTrue(printed("[Alex] Removed 1 orphaned hologram(s)."));
        assertNotNull(hologram(2));
        assertNull(hologram(4));
    }

    @Test
    void noOrAnUnknownSubcommandListsTheSubcommands() {
        server.command("Alex", "ibvault");
        server.command("Alex", "ibvault", "nope");
        assertEquals(2, countPrinted("[Alex] /ibvault guide - get the handbook"));
        assertEquals(2, countPrinted("[Alex] /ibvault cleanup - remove stray holograms (op)"));
    }
}
