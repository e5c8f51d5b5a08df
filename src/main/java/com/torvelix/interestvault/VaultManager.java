/*
 * Turns barrels into vaults that grow one bound item type over Minecraft days. A vault item
 * carries three persistent-data keys (marker, bound material, type); onPlace copies them onto the
 * barrel block, spawns a hologram and records the location in a registry mirrored to vaults.yml.
 * settleAllLoaded walks that registry, and settle compares the barrel's contents with the lots
 * stored on the block, grows each lot by whole days, then pushes the new total back into the
 * inventory. Market returns and collapse rolls come from a seeded hash, so settle, the hologram
 * and the status lines all get the same value for a given day.
 */
package com.torvelix.interestvault;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Vault engine. Each barrel stores a set of "lots" (cohorts of deposits made at the
 * same instant grow together; withdrawals take from the newest lots first). Every lot
 * is advanced by its own number of whole days using the type's daily-return function.
 */
public class VaultManager {

    /**
     * Source of every rate, day length, flag and persistent-data key read below.
     */
    private final InterestVaultPlugin plugin;
    /**
     * Location keys in keyOf's "world:x:y:z" form; every add or remove is followed by
     * saveRegistry, which rewrites the whole file.
     */
    private final Set<String> registry = new HashSet<>();
    private final File registryFile;

    /**
     * Only sets the file path; the registry stays empty until loadRegistry is called.
     */
    public VaultManager(InterestVaultPlugin plugin) {
        this.plugin = plugin;
        this.registryFile = new File(plugin.getDataFolder(), "vaults.yml");
    }

    // ===================================================================
    //  Vault item (what you get, shown in inventories)
    // ===================================================================

    public ItemStack createVaultItem(Material bound, VaultType type) {
        // The lore percentages are the configured fractions times 100, rounded, so a savingsRate
        // of 0.05 shows as 5.
        ItemStack item = new ItemStack(Material.BARREL);
        ItemMeta meta = item.getItemMeta();
        String nice = prettyName(bound);

        List<Component> lore = new ArrayList<>();
        switch (type) {
            case PONZI -> {
                int pct = (int) Math.round(plugin.ponziRate * 100);
                meta.displayName(Component.text("★ Hot Tip Vault (" + nice + ") ★")
                        .color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
                lore.add(scam("★ GUARANTEED +" + pct + "% PER DAY ★"));
                lore.add(scam("Get rich quick! It CAN'T lose!"));
                lore.add(gray("...that's what they always say."));
            }
            case STOCK -> {
                int mean = (int) Math.round(plugin.stockMean * 100);
                // With stockMean 0.03 and stockSwing 0.08, lo is -5 and hi is 11; lo is printed
                // with no sign of its own, so a negative value shows its minus and a positive one
                // shows none.
                int lo = (int) Math.round((plugin.stockMean - plugin.stockSwing) * 100);
                int hi = (int) Math.round((plugin.stockMean + plugin.stockSwing) * 100);
                meta.displayName(Component.text("Stock Vault (" + nice + ")")
                        .color(NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
                lore.add(gray("Variable market: " + lo + "% to +" + hi + "% per day (avg +" + mean + "%)."));
                lore.add(gray("Red days remove items. Higher reward, real risk."));
                if (plugin.stockProtectPrincipal) lore.add(gray("Your original deposit is protected."));
            }
            default -> {
                int pct = (int) Math.round(plugin.savingsRate * 100);
                meta.displayName(Component.text("Savings Vault (" + nice + ")")
                        .color(NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false));
                lore.add(gray("Safe: +" + pct + "% every Minecraft day. Never loses."));
            }
        }
        lore.add(gray("Deposit before midday; each deposit grows on its own."));
        meta.lore(lore);

        // The same three keys that onPlace writes onto the block, so the binding and type carry
        // from item to block and back through onBreak.
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(plugin.keyIsVault, InterestVaultPlugin.BYTE, (byte) 1);
        pdc.set(plugin.keyMaterial, InterestVaultPlugin.STR, bound.name());
        pdc.set(plugin.keyType, InterestVaultPlugin.STR, type.name());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Only the presence of the marker key is checked, not its byte value.
     */
    public boolean isVaultItem(ItemStack item) {
        if (item == null || item.getType() != Material.BARREL || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(plugin.keyIsVault, InterestVaultPlugin.BYTE);
    }

    public Material vaultItemMaterial(ItemStack item) {
        // Null for a non-vault item, a missing material key, or a name that matchMaterial cannot
        // resolve.
        if (!isVaultItem(item)) return null;
        String name = item.getItemMeta().getPersistentDataContainer().get(plugin.keyMaterial, InterestVaultPlugin.STR);
        return name == null ? null : Material.matchMaterial(name);
    }

    public VaultType vaultItemType(ItemStack item) {
        // Non-vault items fall back to SAVINGS; a vault item's stored string is handed to
        // VaultType.fromString.
        if (!isVaultItem(item)) return VaultType.SAVINGS;
        return VaultType.fromString(item.getItemMeta().getPersistentDataContainer().get(plugin.keyType, InterestVaultPlugin.STR));
    }

    // ===================================================================
    //  Crafting guide book
    // ===================================================================

    /** Written-book guide explaining the vault types. */
    public ItemStack createGuideBook() {
        // Rounded the same way as the item lore, so the book and the vault items show the same
        // percentages.
        int sav = (int) Math.round(plugin.savingsRate * 100);
        int mean = (int) Math.round(plugin.stockMean * 100);
        int ponzi = (int) Math.round(plugin.ponziRate * 100);

        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta bm = (BookMeta) book.getItemMeta();
        bm.title(Component.text("Vault Investor's Handbook"));
        bm.author(Component.text("The Bank of Home"));

        List<Component> pages = new ArrayList<>();
        // Pages are written with section-sign colour codes and converted by page().
        pages.add(page("§0§lVault Investor's\n§0§lHandbook\n\n§8Three magic boxes that grow your stuff!\n\n"
                + "§8Craft a §0barrel§8 with what you want to grow in the §lMIDDLE§8 slot.\n\n"
                + "§8Difficulty: §2" + plugin.mode));
        pages.add(page("§1§lSavings Vault\n§8(wood slab trim)\n\n§8Safe! Grows §2+" + sav + "%§8 every day"
                + " and §anever loses§8.\n\nSlow but steady. Best for stuff you can't afford to lose.\n\n"
                + "§7Boring? A bit. Reliable? Totally."));
        pages.add(page("§6§lStock Vault\n§8(gold ingot trim)\n\n§8Grows §2+" + mean + "%§8 a day on AVERAGE"
                + "... but some days it goes §cDOWN§8 and loses items!\n\n"
                + "Over time it usually beats Savings - IF you're patient."));
        pages.add(page("§4§lDon't Panic!\n\n§8When your Stock box has a §cred day§8, do NOT yank it out. "
                + "It usually bounces back.\n\n§8Sometimes the WHOLE market §4crashes§8 at once. Scary - but "
                + "it recovers.\n\n§2Time beats timing."));
        pages.add(page("§2§lTwo Smart Habits\n\n§l1.§8 Don't put all your eggs in one box. Mix §asafe§8 and"
                + " §6risky§8.\n\n§l2.§8 Add a little bit OFTEN. Each deposit grows on its own clock - "
                + "smarter than one big dump."));
        pages.add(page("§e§l★ Hot Tip Vault ★\n§8(gold block trim)\n\n§6'GUARANTEED +" + ponzi + "%/DAY!\n"
                + "You CAN'T lose!'\n\n§c§lIT'S A TRAP.§8 It pays for a few days, then §4COLLAPSES§8 and "
                + "steals EVERYTHING."));
        pages.add(page("§4§lThe Big Lesson\n\n§8In real life these are called §4Ponzi schemes§8.\n\n"
                + "§8If ANYONE promises §lguaranteed§8 riches with no risk...\n\n§c§lRUN.§8\n\n"
                + "If it sounds too good to be true, it is."));
        pages.add(page("§0§lGolden Rules\n\n§8• Be patient\n• Don't panic on red days\n• Spread it around"
                + "\n• Invest a bit often\n• Only invest what you can leave alone\n• 'Guaranteed' = §4lie"
                + "\n\n§2Now go grow something!"));

        bm.pages(pages);
        book.setItemMeta(bm);
        return book;
    }

    private static Component page(String legacy) {
        // Parses the section-sign (§) legacy format into an Adventure component.
        return LegacyComponentSerializer.legacySection().deserialize(legacy);
    }

    // ===================================================================
    //  Placement / break
    // ===================================================================

    public void onPlace(Block block, Material bound, VaultType type) {
        // Nothing is written or registered unless the block's state is a barrel.
        if (!(block.getState() instanceof Barrel barrel)) return;

        PersistentDataContainer pdc = barrel.getPersistentDataContainer();
        pdc.set(plugin.keyIsVault, InterestVaultPlugin.BYTE, (byte) 1);
        pdc.set(plugin.keyMaterial, InterestVaultPlugin.STR, bound.name());
        pdc.set(plugin.keyType, InterestVaultPlugin.STR, type.name());
        // Epoch 0 is the first value mixed into the collapse hash. The empty lot arrays mean the
        // first settle treats everything in the barrel as one fresh deposit.
        pdc.set(plugin.keyPonziEpoch, InterestVaultPlugin.INT, 0);
        writeLots(barrel, new ArrayList<>());
        // The state from getState() is a copy. Nothing written to it reaches the block until an
        // update: the first lets the hologram read the keys above, the second stores its UUID.
        barrel.update();
        spawnHologram(block, barrel);
        barrel.update();

        // Registered only after the block data has been stored, so the registry never lists a
        // barrel that lacks the keys.
        registry.add(keyOf(block.getLocation()));
        saveRegistry();
    }

    public boolean isVaultBlock(Block block) {
        // A barrel counts as a vault only if its own persistent data holds the marker.
        if (!(block.getState() instanceof Barrel barrel)) return false;
        return barrel.getPersistentDataContainer().has(plugin.keyIsVault, InterestVaultPlugin.BYTE);
    }

    public Material boundMaterialOf(Block block) {
        // Null for a plain barrel or a material name that can no longer be resolved.
        if (!(block.getState() instanceof Barrel barrel)) return null;
        String name = barrel.getPersistentDataContainer().get(plugin.keyMaterial, InterestVaultPlugin.STR);
        return name == null ? null : Material.matchMaterial(name);
    }

    public VaultType typeOf(Block block) {
        // Plain barrels fall back to SAVINGS, as vaultItemType does for items.
        if (!(block.getState() instanceof Barrel barrel)) return VaultType.SAVINGS;
        return VaultType.fromString(barrel.getPersistentDataContainer().get(plugin.keyType, InterestVaultPlugin.STR));
    }

    public void onBreak(Block block, List<ItemStack> drops) {
        // Appends to the caller's drop list clones of every non-air stack plus a fresh vault item
        // of the same material and type. The lots are not put on the item, so a vault placed again
        // starts with no lots. If the bound material cannot be resolved, no vault item is added.
        if (!(block.getState() instanceof Barrel barrel)) return;
        Material bound = boundMaterialOf(block);

        for (ItemStack content : barrel.getInventory().getContents()) {
            if (content != null && content.getType() != Material.AIR) drops.add(content.clone());
        }
        if (bound != null) drops.add(createVaultItem(bound, typeOf(block)));
        removeHologram(barrel);

        registry.remove(keyOf(block.getLocation()));
        saveRegistry();
    }

    // ===================================================================
    //  Interest engine
    // ===================================================================

    /** Walk every registered vault in a loaded chunk and settle it; drop stale registry entries. */
    public void settleAllLoaded() {
        // Iterates a copy because stale keys are removed from the registry during the loop.
        for (String key : new ArrayList<>(registry)) {
            Location loc = locOf(key);
            // locOf returns null for keys that do not parse and for worlds Bukkit cannot find, so
            // both kinds of entry are dropped here.
            if (loc == null) { registry.remove(key); continue; }
            World world = loc.getWorld();
            if (world == null) continue;
            // Shifting block coordinates right by 4 gives chunk coordinates (x = -17 gives chunk
            // -2), so unloaded vaults are skipped without being loaded; they catch up on a later
            // pass because growth counts from each lot's start tick.
            if (!world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) continue;
            Block block = loc.getBlock();
            // The block was broken or replaced without going through onBreak, so the entry is
            // forgotten.
            if (!isVaultBlock(block)) { registry.remove(key); continue; }
            settle(block);
        }
    }

    /**
     * Settle one vault: reconcile the barrel contents against stored lots (so ordinary
     * container use adjusts lots automatically), then age every lot forward by exactly
     * the whole days it has earned.
     */
    public void settle(Block block) {
        // Asks for the non-snapshot state, so inventory edits below act on the live barrel;
        // update() is still called at the end so the persistent data is stored.
        if (!(block.getState(false) instanceof Barrel barrel)) return;
        PersistentDataContainer pdc = barrel.getPersistentDataContainer();
        if (!pdc.has(plugin.keyIsVault, InterestVaultPlugin.BYTE)) return;

        Material bound = boundMaterialOf(block);
        if (bound == null) return;
        VaultType type = typeOf(block);
        // Absolute world time in ticks, not wrapped per day, so lot starts and day indexes can be
        // compared directly.
        long now = block.getWorld().getFullTime();
        Inventory inv = barrel.getInventory();

        List<Lot> lots = readLots(pdc);
        int actual = countOf(inv, bound);
        int tracked = sumQty(lots);

        // ---- Reconcile: items put into the barrel become a fresh lot
        //      (anchored so a deposit made after noon starts at the next day boundary).
        if (actual > tracked) {
            addDeposit(lots, actual - tracked, anchor(now));
        } else if (actual < tracked) {
            removeLifo(lots, tracked - actual);
        }

        // ---- Settlement of the lots. Scam boxes check DAY-BY-DAY because each day
        //      can independently collapse.
        if (type == VaultType.PONZI) {
            boolean wiped = settlePonzi(block, barrel, pdc, bound, inv, lots, now);
            if (wiped) { writeLots(barrel, lots); updateHologram(block, barrel); barrel.update(); return; }
        } else {
            for (Lot lot : lots) {
                // Whole days since the lot began: with a day of 24000 ticks, start 1000 and now
                // 50000 give 2. baseDay is the index of the day holding the start, so the k-th
                // earned day uses the return for day baseDay + k.
                long daysEarned = (now - lot.start) / plugin.dayLengthTicks;
                if (daysEarned <= 0) continue;
                long baseDay = Math.floorDiv(lot.start, plugin.dayLengthTicks);
                long q = lot.qty;
                // Per-lot, per-day compounding — exact regardless of settlement cadence.
                // Capped at a bounded horizon so math stays finite for long offline gaps.
                long iterations = Math.min(daysEarned, MAX_DAYS_PER_SETTLE);
                for (long k = 1; k <= iterations; k++) {
                    double factor = (type == VaultType.SAVINGS)
                            ? plugin.savingsRate
                            : marketReturn(baseDay + k, bound);
                    // Flooring drops fractions at each step: 10 items at 5% gives 10.5, which
                    // becomes 10, so a small lot at a low rate may not grow at all, while 20
                    // becomes 21.
                    long next = (long) Math.floor(q * (1.0 + factor));
                    // Principal acts as a floor: a 10-item lot with principal 10 on a -20% day
                    // would fall to 8 but stays at 10.
                    if (type == VaultType.STOCK && plugin.stockProtectPrincipal && next < lot.principal) {
                        next = lot.principal;
                    }
                    // A return below -100% would give a negative count.
                    if (next < 0) next = 0;
                    q = next;
                    // Zero stays zero under any factor, so later days are skipped.
                    if (q == 0) break;
                }
                // Caps the long result at Integer.MAX_VALUE before it goes back into the int
                // field.
                lot.qty = (int) Math.min(Integer.MAX_VALUE, q);
                // Leftover ticks carry over: start 1000, now 50000 and a day of 24000 move the
                // start to 49000, and the 1000 remaining ticks count toward the next day.
                lot.start += daysEarned * plugin.dayLengthTicks; // advance whole days only
            }
        }

        // ---- Drop emptied lots, then push lot total into the barrel.
        lots.removeIf(l -> l.qty <= 0);
        int target = sumQty(lots);
        if (target > actual) {
            // The inventory is changed only by the gap between the grown lot total and the count
            // measured before growth.
            addItems(inv, bound, target - actual);
        } else if (target < actual) {
            removeItems(inv, bound, actual - target);
        }

        // If the barrel could not take or give the full difference, sync the tracked
        // lots DOWN to what is actually present so a lot can never promise stock that isn't there.
        int physical = countOf(inv, bound);
        if (physical != sumQty(lots)) reconcileDownTo(lots, physical);

        // Lots are written before update() so the stored arrays and the hologram text both match
        // the final inventory.
        writeLots(barrel, lots);
        updateHologram(block, barrel);
        barrel.update();
    }

    /**
     * Caps the days of growth applied to one lot in a single settle.
     */
    private static final int MAX_DAYS_PER_SETTLE = 512;
    /**
     * Caps how many lots one barrel stores; addDeposit folds the oldest two together past this
     * size.
     */
    private static final int MAX_LOTS = 64;                    // keep per-lot fan-out bounded
    /**
     * Fixed salts mixed into hash01 so crash and collapse rolls use hash streams separate from the
     * per-asset daily draw.
     */
    private static final long SALT_CRASH = 0x00C0FFEEL;        // market-wide crash day (shared)
    private static final long SALT_COLLAPSE = 0xDEADBEEFL;     // per-pyramid collapse day

    /** Resolve a Ponzi pyramid's outcome, day by day, walking forward from the last settle. */
    private boolean settlePonzi(Block block, Barrel barrel, PersistentDataContainer pdc, Material bound,
                                Inventory inv, List<Lot> lots, long now) {
        // Index of the current day. The epoch rises with each collapse, so a box that is refilled
        // gets fresh rolls for the same day numbers.
        long currentDay = Math.floorDiv(now, plugin.dayLengthTicks);
        int epoch = pdc.getOrDefault(plugin.keyPonziEpoch, InterestVaultPlugin.INT, 0);
        // While the box is empty only the last day is recorded, so days spent empty are never
        // rolled for collapse.
        if (lots.isEmpty()) {
            pdc.set(plugin.keyPonziLastDay, InterestVaultPlugin.LONG, currentDay);
            return false;
        }
        // With no stored last day, none is rolled on the first settle. With lastDay 5 and
        // currentDay 8, days 6, 7 and 8 each get an independent roll. boxKey is the hash of the
        // location string, so each box rolls differently.
        long lastDay = pdc.getOrDefault(plugin.keyPonziLastDay, InterestVaultPlugin.LONG, currentDay);
        long boxKey = keyOf(block.getLocation()).hashCode();

        for (long d = lastDay + 1; d <= currentDay; d++) {
            if (hash01(plugin.stockSeed, SALT_COLLAPSE, boxKey, epoch, d) < plugin.ponziCollapseChance) {
                // A collapse empties every bound item and clears the lots; the caller then writes
                // the empty list and returns before the usual push into the inventory.
                int total = countOf(inv, bound);
                if (total > 0) removeItems(inv, bound, total);
                lots.clear();
                pdc.set(plugin.keyPonziEpoch, InterestVaultPlugin.INT, epoch + 1);
                pdc.set(plugin.keyPonziLastDay, InterestVaultPlugin.LONG, currentDay);
                announceCollapse(block, bound);
                return true;
            }
        }
        // Marked as settled before growth so these days are not rolled again.
        pdc.set(plugin.keyPonziLastDay, InterestVaultPlugin.LONG, currentDay);
        // Still alive this stretch: grow each lot forward with the (capped) per-lot iteration.
        for (Lot lot : lots) {
            long daysEarned = (now - lot.start) / plugin.dayLengthTicks;
            if (daysEarned <= 0) continue;
            long q = lot.qty;
            long iterations = Math.min(daysEarned, MAX_DAYS_PER_SETTLE);
            for (long k = 1; k <= iterations; k++) {
                q = (long) Math.floor(q * (1.0 + plugin.ponziRate));
            }
            lot.qty = (int) Math.min(Integer.MAX_VALUE, q);
            lot.start += daysEarned * plugin.dayLengthTicks;
        }
        return false;
    }

    private void announceCollapse(Block block, Material bound) {
        World world = block.getWorld();
        // The sound and message are centred on the block; comparing squared distance with 48
        // squared avoids a square root.
        Location loc = block.getLocation().add(0.5, 0.5, 0.5);
        world.playSound(loc, Sound.ENTITY_WITHER_DEATH, 1f, 0.8f);
        String msg = "§c§lSCAM COLLAPSED! §7The " + prettyName(bound) + " \"hot tip\" vanished. Everyone in it lost everything.";
        for (Player p : world.getPlayers()) {
            if (p.getLocation().distanceSquared(loc) <= 48 * 48) p.sendMessage(msg);
        }
    }

    public double marketReturn(long dayIndex, Material bound) {
        // Crash days are market-wide; otherwise the return is per-asset.
        long asset = bound == null ? 0 : bound.name().hashCode();
        // The crash test hashes only the seed, salt and day, so a crash hits every asset on the
        // same day.
        if (hash01(plugin.stockSeed, SALT_CRASH, dayIndex) < plugin.stockCrashChance) {
            return plugin.stockCrashReturn;
        }
        // Otherwise u is spread across mean ± swing: with u = 0.75, mean 0.03 and swing 0.08, the
        // return is 0.03 + 0.5 × 0.08 = 0.07. The same inputs always give the same return, so
        // repeated settles of one day agree.
        double u = hash01(plugin.stockSeed, dayIndex, asset); // [0,1)
        return plugin.stockMean + (u * 2.0 - 1.0) * plugin.stockSwing;
    }

    public boolean isCrashDay(long dayIndex) {
        // Must stay the same test as the crash branch of marketReturn, or the status line's crash
        // flag would not match the return it shows.
        return hash01(plugin.stockSeed, SALT_CRASH, dayIndex) < plugin.stockCrashChance;
    }

    /** The moment a brand-new deposit starts earning: now, unless it is past noon of the
     *  current Minecraft day, in which case it starts at the next day boundary. */
    public long anchor(long now) {
        // floorMod and floorDiv keep the day arithmetic right for negative times. If
        // noonCutoffTicks were 6000 with a 24000-tick day, now 25000 (1000 into the day) returns
        // 25000, while now 30000 (6000 into the day) returns 48000. A start in the future yields
        // zero or negative earned days, so settle skips the lot until that time.
        long dayTime = Math.floorMod(now, plugin.dayLengthTicks);
        if (dayTime < plugin.noonCutoffTicks) {
            return now;
        }
        return (Math.floorDiv(now, plugin.dayLengthTicks) + 1) * plugin.dayLengthTicks;
    }

    /** Deterministic value in [0,1) from the given parts. */
    private static double hash01(long... parts) {
        // A multiply-xor pass folds the parts in order, then xor-shifts and multiplications spread
        // the bits. The top 53 bits divided by 2^53 give an evenly spaced double in [0,1).
        // Changing the order or number of parts changes every result.
        long h = 1125899906842597L;
        for (long p : parts) {
            h = (h * 0x100000001B3L) ^ p;
        }
        h ^= (h >>> 33);
        h *= 0xFF51AFD7ED558CCDL;
        h ^= (h >>> 33);
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= (h >>> 33);
        return ((h >>> 11) & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
    }

    // ---- Lot operations -----------------------------------------------

    private void addDeposit(List<Lot> lots, int qty, long start) {
        // A deposit landing on an existing start tick joins that lot, raising both its quantity
        // and its principal; otherwise it is appended, so the newest lots sit at the end, where
        // removeLifo takes from.
        if (qty <= 0) return;
        // Merge with a cohort that starts at the same moment.
        for (Lot lot : lots) {
            if (lot.start == start) { lot.qty += qty; lot.principal += qty; return; }
        }
        lots.add(new Lot(qty, start, qty));
        // Bound per-lot fan-out: while there are more than MAX_LOTS, fold lot 1 into lot 0.
        while (lots.size() > MAX_LOTS) {
            Lot a = lots.get(0), b = lots.get(1);
            a.qty += b.qty; a.principal += b.principal;
            // Lot 0 (qty 10, start 0) folded with lot 1 (qty 5, start 24000) gives qty 15 starting
            // at 24000, so the merged items cannot earn days lot 1 had not earned, and lot 0's
            // extra time is lost.
            a.start = Math.max(a.start, b.start);   // merged cohort earns from the later start
            lots.remove(1);
        }
    }

    /**
     * Walking down from the end means removing index i never shifts the lots still to be visited.
     * Lots [10, 5] minus 7 removes the 5-item lot and leaves 8 in the first. If n exceeds the
     * total, every lot goes and the rest of n is ignored.
     */
    private void removeLifo(List<Lot> lots, int n) {
        for (int i = lots.size() - 1; i >= 0 && n > 0; i--) {
            Lot lot = lots.get(i);
            int take = Math.min(lot.qty, n);
            lot.qty -= take;
            // Keeps principal no greater than what remains, so the stock floor can never raise a
            // lot above what is held.
            lot.principal = Math.min(lot.principal, lot.qty);
            n -= take;
            if (lot.qty <= 0) lots.remove(i);
        }
    }

    /** After settlement mutations, reconcile the DOWN side: trim lots so the lot total
     *  never exceeds the physical contents (taking from the newest lots first). */
    private void reconcileDownTo(List<Lot> lots, int physical) {
        // A negative excess means the items outnumber the lots; that case is left to the next
        // settle's deposit step.
        int over = sumQty(lots) - physical;
        if (over > 0) removeLifo(lots, over);
    }

    private int sumQty(List<Lot> lots) {
        // Plain int total, used as the tracked count in settle and status.
        int t = 0; for (Lot l : lots) t += l.qty; return t;
    }

    private List<Lot> readLots(PersistentDataContainer pdc) {
        // Missing keys give empty arrays and so an empty list.
        int[] qty = pdc.getOrDefault(plugin.keyLotQty, InterestVaultPlugin.INT_ARR, new int[0]);
        long[] start = pdc.getOrDefault(plugin.keyLotStart, InterestVaultPlugin.LONG_ARR, new long[0]);
        int[] prin = pdc.getOrDefault(plugin.keyLotPrincipal, InterestVaultPlugin.INT_ARR, new int[0]);
        List<Lot> lots = new ArrayList<>();
        // The lot count is limited by the shorter of the quantity and start arrays; a missing
        // principal entry falls back to the quantity, so the whole lot counts as stake.
        int n = Math.min(qty.length, start.length);
        for (int i = 0; i < n; i++) {
            int p = i < prin.length ? prin[i] : qty[i];
            lots.add(new Lot(qty[i], start[i], p));
        }
        return lots;
    }

    private void writeLots(Barrel barrel, List<Lot> lots) {
        // Three parallel arrays indexed by lot order; they reach the world only when the caller
        // calls update() on the barrel.
        int[] qty = new int[lots.size()];
        long[] start = new long[lots.size()];
        int[] prin = new int[lots.size()];
        for (int i = 0; i < lots.size(); i++) {
            qty[i] = lots.get(i).qty; start[i] = lots.get(i).start; prin[i] = lots.get(i).principal;
        }
        PersistentDataContainer pdc = barrel.getPersistentDataContainer();
        pdc.set(plugin.keyLotQty, InterestVaultPlugin.INT_ARR, qty);
        pdc.set(plugin.keyLotStart, InterestVaultPlugin.LONG_ARR, start);
        pdc.set(plugin.keyLotPrincipal, InterestVaultPlugin.INT_ARR, prin);
    }

    /** Anti-abuse: eject any non-matching stack a player tries to stash into the bound barrel. */
    public void evictForeignItems(Block block, HumanEntity who) {
        // Acts on the live state, so slot changes take effect at once.
        if (!(block.getState(false) instanceof Barrel barrel)) return;
        Material bound = boundMaterialOf(block);
        if (bound == null) return;
        Inventory inv = barrel.getInventory();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack it = contents[i];
            // Only the material is compared, so a bound-material stack carrying other item data
            // stays.
            if (it != null && it.getType() != Material.AIR && it.getType() != bound) {
                inv.setItem(i, null);
                // The removed stack goes back to the player; whatever does not fit is dropped at
                // their feet.
                for (ItemStack leftover : who.getInventory().addItem(it).values()) {
                    who.getWorld().dropItemNaturally(who.getLocation(), leftover);
                }
            }
        }
    }

    /**
     * Counts by material alone, in every slot.
     */
    private int countOf(Inventory inv, Material mat) {
        int total = 0;
        for (ItemStack it : inv.getContents()) {
            if (it != null && it.getType() == mat) total += it.getAmount();
        }
        return total;
    }

    private void addItems(Inventory inv, Material mat, int n) {
        // The leftover map addItem returns is ignored; settle recounts afterward.
        if (n > 0) inv.addItem(new ItemStack(mat, n));
    }

    private void removeItems(Inventory inv, Material mat, int n) {
        // Whatever removeItem cannot find is ignored here as well; settle's recount covers it.
        if (n > 0) inv.removeItem(new ItemStack(mat, n));
    }

    // ===================================================================
    //  Hologram
    // ===================================================================

    private void spawnHologram(Block block, Barrel barrel) {
        // Placed 1.35 above the block's centre.
        if (!plugin.showHolograms) return;
        Location l = block.getLocation().add(0.5, 1.35, 0.5);
        TextDisplay td = block.getWorld().spawn(l, TextDisplay.class, e -> {
            e.setBillboard(Display.Billboard.CENTER);
            e.setPersistent(true);
            // Tags the display with its vault key so cleanupOrphanHolograms can tell vault
            // holograms from other text displays.
            e.getPersistentDataContainer().set(plugin.keyIsVaultHolo, InterestVaultPlugin.STR, keyOf(block.getLocation()));
            e.text(hologramText(block, barrel));
        });
        // The UUID goes onto the barrel's persistent data and is kept only after the caller's next
        // update().
        barrel.getPersistentDataContainer().set(plugin.keyHologram, InterestVaultPlugin.STR, td.getUniqueId().toString());
    }

    private void updateHologram(Block block, Barrel barrel) {
        if (!plugin.showHolograms) return;
        TextDisplay td = hologramOf(barrel);
        // A display that cannot be found by UUID, or is dead, is replaced, and the new UUID
        // overwrites the stored one.
        if (td == null || td.isDead()) { spawnHologram(block, barrel); return; }
        td.text(hologramText(block, barrel));
    }

    private void removeHologram(Barrel barrel) {
        // Holograms are removed even when display is turned off, so one spawned earlier is not
        // left behind.
        TextDisplay td = hologramOf(barrel);
        if (td != null) td.remove();
    }

    /**
     * A missing or malformed UUID, or an entity that is not a text display, gives null.
     */
    private TextDisplay hologramOf(Barrel barrel) {
        String u = barrel.getPersistentDataContainer().get(plugin.keyHologram, InterestVaultPlugin.STR);
        if (u == null) return null;
        try {
            Entity e = Bukkit.getEntity(UUID.fromString(u));
            return e instanceof TextDisplay td ? td : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private Component hologramText(Block block, Barrel barrel) {
        Material bound = boundMaterialOf(block);
        VaultType type = typeOf(block);
        // Shows the raw item count in the barrel, not the lot total.
        int held = bound == null ? 0 : countOf(barrel.getInventory(), bound);
        String nice = prettyName(bound);
        Component title;
        Component detail;
        switch (type) {
            case PONZI -> {
                title = Component.text("★ HOT TIP (" + nice + ") ★").color(NamedTextColor.YELLOW);
                detail = Component.text(held + " ").color(NamedTextColor.WHITE)
                        .append(Component.text("⚠ risky").color(NamedTextColor.RED));
            }
            case STOCK -> {
                long day = Math.floorDiv(block.getWorld().getFullTime(), plugin.dayLengthTicks);
                double today = marketReturn(day, bound);
                // Zero and gains get a "+"; losses carry their own minus from the number.
                boolean up = today >= 0;
                title = Component.text("Stock (" + nice + ")").color(NamedTextColor.GOLD);
                detail = Component.text(held + "  ").color(NamedTextColor.WHITE)
                        .append(Component.text((up ? "+" : "") + oneDp(today * 100) + "%")
                                .color(up ? NamedTextColor.GREEN : NamedTextColor.RED));
            }
            default -> {
                int pct = (int) Math.round(plugin.savingsRate * 100);
                title = Component.text("Savings (" + nice + ")").color(NamedTextColor.AQUA);
                detail = Component.text(held + "  ").color(NamedTextColor.WHITE)
                        .append(Component.text("+" + pct + "%/day").color(NamedTextColor.GREEN));
            }
        }
        return title.append(Component.newline()).append(detail);
    }

    /** Remove vault holograms that no loaded registered vault refers to. */
    public int cleanupOrphanHolograms() {
        // Collects the hologram UUIDs of registered vaults in loaded chunks; any tagged display
        // found in a loaded world and not in this set is removed, and the count is returned.
        Set<UUID> valid = new HashSet<>();
        for (String key : registry) {
            Location loc = locOf(key);
            if (loc == null || loc.getWorld() == null) continue;
            if (!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) continue;
            if (loc.getBlock().getState() instanceof Barrel b) {
                String u = b.getPersistentDataContainer().get(plugin.keyHologram, InterestVaultPlugin.STR);
                if (u != null) { try { valid.add(UUID.fromString(u)); } catch (IllegalArgumentException ignored) {} }
            }
        }
        int removed = 0;
        for (World w : Bukkit.getWorlds()) {
            for (TextDisplay td : w.getEntitiesByClass(TextDisplay.class)) {
                if (td.getPersistentDataContainer().has(plugin.keyIsVaultHolo, InterestVaultPlugin.STR)
                        && !valid.contains(td.getUniqueId())) {
                    td.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    // ===================================================================
    //  Lot introspection (savings-account UX)
    // ===================================================================

    /** Multi-line open-barrel status: type, holdings, rate, and when the next deposit matures. */
    public List<String> statusLines(Block block) {
        // Reads lots as stored by the last settle, without settling, so the figures can lag behind
        // the current time.
        List<String> out = new ArrayList<>();
        if (!(block.getState() instanceof Barrel barrel)) return out;
        Material bound = boundMaterialOf(block);
        VaultType type = typeOf(block);
        long now = block.getWorld().getFullTime();
        List<Lot> lots = readLots(barrel.getPersistentDataContainer());
        int held = bound == null ? 0 : countOf(barrel.getInventory(), bound);

        switch (type) {
            case PONZI -> {
                int pct = (int) Math.round(plugin.ponziRate * 100);
                out.add("§e§l★ Hot Tip Vault §7(§f" + prettyName(bound) + "§7)");
                out.add("§7Holding: §f" + held + "  §7\"Guaranteed\": §e+" + pct + "%/day §c(it will collapse)");
            }
            case STOCK -> {
                long day = Math.floorDiv(now, plugin.dayLengthTicks);
                double today = marketReturn(day, bound);
                String col = today >= 0 ? "§a+" : "§c";
                out.add("§6§lStock Vault §7(§f" + prettyName(bound) + "§7)");
                out.add("§7Holding: §f" + held + "  §7Today: " + col + oneDp(today * 100) + "%"
                        + (isCrashDay(day) ? " §4§lMARKET CRASH" : ""));
            }
            default -> {
                int pct = (int) Math.round(plugin.savingsRate * 100);
                out.add("§b§lSavings Vault §7(§f" + prettyName(bound) + "§7)");
                out.add("§7Holding: §f" + held + "  §7Rate: §a+" + pct + "%/day §7(safe)");
            }
        }
        // Reported as empty when the barrel holds none of the bound item or has no lots.
        if (held <= 0 || lots.isEmpty()) {
            out.add("§7Status: §eempty §7- deposit before midday to start.");
            return out;
        }

        // Next maturation = soonest lot's next whole-day boundary.
        long soonest = Long.MAX_VALUE;
        for (Lot lot : lots) {
            long into = now - lot.start;
            // A lot whose anchored start is still ahead reports the ticks until it starts.
            // Otherwise, with a 24000-tick day, start 1000 and now 30000, into is 29000, the
            // remainder into the day is 5000, and 19000 ticks remain. A lot exactly on a boundary
            // reports a full day, not zero.
            long remain = into < 0 ? -into : (plugin.dayLengthTicks - Math.floorMod(into, plugin.dayLengthTicks));
            soonest = Math.min(soonest, remain);
        }
        out.add("§7" + lots.size() + " deposit" + (lots.size() == 1 ? "" : "s")
                + " working. Next matures in §f" + fmt(soonest) + "§7.");
        return out;
    }

    /** Single-line version for an action bar. */
    public String actionBar(Block block) {
        // The second line carries the holdings and rate; a non-barrel gives an empty list and so
        // an empty string.
        List<String> lines = statusLines(block);
        if (lines.size() >= 2) return lines.get(1);
        return lines.isEmpty() ? "" : lines.get(0);
    }

    private String fmt(long ticks) {
        // 20 ticks per second, truncated: 19000 ticks give "15m 50s", 399 give "19s".
        long secs = ticks / 20;
        long m = secs / 60, s = secs % 60;
        return m > 0 ? m + "m " + s + "s" : s + "s";
    }

    // ===================================================================
    //  Persistence of vault registry (vaults.yml)
    // ===================================================================

    private String keyOf(Location loc) {
        // The same string is the registry entry, the hologram tag and the hash input for ponzi
        // collapse rolls, so changing its format changes all three.
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    private Location locOf(String key) {
        // Null for any shape other than four parts, an unknown world, or non-integer coordinates.
        String[] p = key.split(":");
        if (p.length != 4) return null;
        World w = Bukkit.getWorld(p[0]);
        if (w == null) return null;
        try {
            return new Location(w, Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void loadRegistry() {
        // Cleared first so a reload replaces the set instead of merging into it; a missing file
        // leaves it empty.
        registry.clear();
        if (!registryFile.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(registryFile);
        registry.addAll(yml.getStringList("vaults"));
    }

    public void saveRegistry() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("vaults", new ArrayList<>(registry));
        try {
            // Creates the data folder on first save. An IO failure is only logged, and the
            // in-memory registry keeps the change.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            yml.save(registryFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save vaults.yml: " + e.getMessage());
        }
    }

    // ===================================================================
    //  Utilities
    // ===================================================================

    private static String oneDp(double v) {
        // Round to one decimal place.
        return String.valueOf(Math.round(v * 10.0) / 10.0);
    }

    private static String prettyName(Material m) {
        if (m == null) return "?";
        // DIAMOND_BLOCK becomes "Diamond Block"; null gives "?".
        String s = m.name().toLowerCase().replace('_', ' ');
        StringBuilder sb = new StringBuilder();
        for (String w : s.split(" ")) {
            if (w.isEmpty()) continue;
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    private static Component gray(String s) {
        // Italic is turned off because item names and lore otherwise render italic.
        return Component.text(s).color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }

    private static Component scam(String s) {
        // Bold text in a fixed gold colour, used only for the hot-tip lore.
        return Component.text(s).color(TextColor.color(0xFFD54A)).decoration(TextDecoration.ITALIC, false).decoration(TextDecoration.BOLD, true);
    }

    /** How many vaults are currently registered. */
    public int registrySize() {
        return registry.size();
    }

    /** One cohort: `qty` items that started earning at `start`, of which `principal` are the original stake. */
    private static final class Lot {
        /**
         * Capped at Integer.MAX_VALUE by settle.
         */
        int qty;
        /**
         * Absolute world tick; an anchored deposit can start after the current time.
         */
        long start;
        /**
         * Kept at or below qty by removeLifo; serves as the floor for protected stock lots.
         */
        int principal;
        Lot(int qty, long start, int principal) { this.qty = qty; this.start = start; this.principal = principal; }
    }
}
