/*
 * Sets up and runs a plugin where barrels grow the items stored in them at rates set by a
 * difficulty mode. On enable it creates the persistent-data keys, reads tuning into public fields,
 * builds the VaultManager, loads its registry, then registers the listener, three shaped recipes
 * and a repeating settle task. VaultListener reads several of these public fields and keys while
 * it handles events. The manager must exist before the listener is constructed and before recipes
 * are built, because both use it. The `/ibvault` subcommands reload, switch mode, clean holograms,
 * show vault status or hand out the guide book, and the mode and reload paths re-run the same
 * tuning, recipe and task steps.
 */
package com.torvelix.interestvault;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class InterestVaultPlugin extends JavaPlugin {

    // ---- PDC keys -------------------------------------------------------
    public NamespacedKey keyIsVault;
    /**
     * Stored under the plugin's namespace, like every key below; changing a key's string means
     * data saved under the old key is no longer found.
     */
    public NamespacedKey keyMaterial;
    public NamespacedKey keyType;

    public NamespacedKey keyLotQty;
    public NamespacedKey keyLotStart;
    public NamespacedKey keyLotPrincipal;

    public NamespacedKey keyPonziEpoch;
    public NamespacedKey keyPonziLastDay;

    public NamespacedKey keyHologram;
    public NamespacedKey keyIsVaultHolo;

    public NamespacedKey keyGotGuide;    // BYTE: player already received the handbook

    // ---- recipe keys ----------------------------------------------------
    private NamespacedKey recipeKeySavings, recipeKeyStock, recipeKeyPonzi;

    // ---- tuning ---------------------------------------------------------
    public double savingsRate;          // decimal per in-game day
    public double stockMean;            // average daily return
    public double stockSwing;
    /**
     * Read from "stock-market-seed", default 1337, every time tuning is loaded.
     */
    public long stockSeed;
    public boolean stockProtectPrincipal;
    /**
     * Used as the 'G' frame ingredient of the stock recipe; an unknown name in config falls back
     * to gold ingot.
     */
    public Material stockFrameMaterial;
    /**
     * Set only by applyMode, from a preset or the "custom" config keys, e.g. 0.03 and -0.45 in the
     * "fun" preset.
     */
    public double stockCrashChance;
    public double stockCrashReturn;

    public double ponziRate;                // decimal per in-game day
    public double ponziCollapseChance;
    /**
     * Used as the 'B' frame ingredient of the Hot Tip recipe; falls back to gold block.
     */
    public Material ponziFrameMaterial;

    public boolean showHolograms;       // spawn + maintain floating text
    /**
     * After loadTuning this is always one of MODES, because an unrecognised value is replaced with
     * "fun".
     */
    public String mode;                 // current difficulty tier

    /**
     * The first three are presets with escalating rates; "custom" takes each rate from config.yml.
     */
    public static final List<String> MODES = List.of("realistic", "fun", "crazy", "custom");
    public boolean giveGuideOnJoin;     // hand first-join players the guide book
    public long dayLengthTicks;         // server ticks per simulated day (24000 = 1 MC day)
    /**
     * Read from "noon-cutoff-ticks", default 6000.
     */
    public long noonCutoffTicks;
    /**
     * Clamped to at least 20 ticks in loadTuning.
     */
    public long settleIntervalTicks;    // how often loaded vaults are settled
    public boolean allowHoppers;        // permit hoppers to move items in/out of vaults
    public boolean showStatusOnOpen;    // show the vault's status when it's opened

    /**
     * Null until onEnable assigns it.
     */
    private VaultManager manager;
    /**
     * Kept so startSettleTask can cancel the previous timer before scheduling a new one.
     */
    private BukkitTask settleTask;

    /**
     * Returns null before onEnable runs; VaultListener copies this value in its constructor.
     */
    public VaultManager manager() { return manager; }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the reads in loadTuning find
        // the shipped defaults on first run.
        saveDefaultConfig();

        keyIsVault = new NamespacedKey(this, "is_vault");
        keyMaterial = new NamespacedKey(this, "material");
        keyType = new NamespacedKey(this, "type");
        keyLotQty = new NamespacedKey(this, "lot_qty");
        keyLotStart = new NamespacedKey(this, "lot_start");
        keyLotPrincipal = new NamespacedKey(this, "lot_principal");
        keyPonziEpoch = new NamespacedKey(this, "ponzi_epoch");
        keyPonziLastDay = new NamespacedKey(this, "ponzi_last_day");
        keyHologram = new NamespacedKey(this, "hologram");
        keyIsVaultHolo = new NamespacedKey(this, "is_vault_holo");
        keyGotGuide = new NamespacedKey(this, "got_guide");
        // typeForRecipe compares incoming recipe keys against these three.
        recipeKeySavings = new NamespacedKey(this, "savings_vault");
        recipeKeyStock = new NamespacedKey(this, "stock_vault");
        recipeKeyPonzi = new NamespacedKey(this, "hot_tip_vault");

        // Runs before registerRecipes, which needs the frame materials, and before
        // startSettleTask, which needs the interval.
        loadTuning();

        // Must come before the listener, whose constructor reads manager(), and before
        // registerRecipes, which calls createVaultItem.
        manager = new VaultManager(this);
        manager.loadRegistry();

        getServer().getPluginManager().registerEvents(new VaultListener(this), this);
        registerRecipes();
        startSettleTask();

        // Rates are shown as rounded percentages: the fun preset's 0.06 prints as "+6%/day".
        getLogger().info("InterestVault enabled [mode: " + mode + "]. Tracking "
                + manager.registrySize() + " vault(s). Savings +"
                + Math.round(savingsRate * 100) + "%/day, Stock avg +"
                + Math.round(stockMean * 100) + "%/day, Hot Tip +" + Math.round(ponziRate * 100) + "%/day (unstable).");
    }

    @Override
    public void onDisable() {
        // The task is null if enable failed before it was scheduled.
        if (settleTask != null) settleTask.cancel();
        // Removing the three recipes lets a later enable add them again under the same keys.
        Bukkit.removeRecipe(recipeKeySavings);
        Bukkit.removeRecipe(recipeKeyStock);
        Bukkit.removeRecipe(recipeKeyPonzi);
        // The manager is null if enable stopped before it was created.
        if (manager != null) manager.saveRegistry();
    }

    /* ------------------------------------------------------------------ */
    /* Tuning                                                             */
    /* ------------------------------------------------------------------ */

    private void loadTuning() {
        // Re-reads the file from disk, so hand edits and the line written by persistMode take
        // effect.
        reloadConfig();
        stockSeed = getConfig().getLong("stock-market-seed", 1337L);
        stockProtectPrincipal = getConfig().getBoolean("stock-protect-principal", false);
        stockFrameMaterial = matOr("stock-frame-material", Material.GOLD_INGOT);
        ponziFrameMaterial = matOr("ponzi-frame-material", Material.GOLD_BLOCK);
        showHolograms = getConfig().getBoolean("show-holograms", true);
        giveGuideOnJoin = getConfig().getBoolean("give-guide-on-join", true);
        dayLengthTicks = getConfig().getLong("day-length-ticks", 24000L);
        noonCutoffTicks = getConfig().getLong("noon-cutoff-ticks", 6000L);
        // Values below 20 are raised to 20, so a configured 5, 0 or negative value becomes 20.
        settleIntervalTicks = Math.max(20L, getConfig().getLong("settle-interval-ticks", 200L));
        allowHoppers = getConfig().getBoolean("allow-hoppers", false);
        showStatusOnOpen = getConfig().getBoolean("show-status-on-open", true);

        // A missing key gives "fun"; case is ignored, so "Crazy" becomes "crazy".
        mode = getConfig().getString("mode", "fun").toLowerCase();
        // An unknown value such as "hard" falls back to "fun".
        if (!MODES.contains(mode)) mode = "fun";
        applyMode(mode);
    }

    /**
     * Fill the rate/swing fields for a difficulty tier.
     * "custom" reads the individual values straight from config.yml.
     */
    private void applyMode(String m) {
        // The default branch is the "fun" preset; loadTuning only passes values from MODES, so
        // here it is reached only by "fun".
        switch (m) {
            case "realistic" -> {
                savingsRate = 0.020;   // 2.0%/day
                stockMean = 0.030;
                stockSwing = 0.120;
                stockCrashChance = 0.030;
                stockCrashReturn = -0.35;
                ponziRate   = 0.150;
                ponziCollapseChance = 0.15;
            }
            case "crazy" -> {
                savingsRate = 0.150;
                stockMean = 0.200;
                stockSwing = 0.450;
                stockCrashChance = 0.060;
                stockCrashReturn = -0.60;
                // A rate of 2.0 means +200% per day: Math.round(2.0 * 100) prints 200.
                ponziRate   = 2.000;
                ponziCollapseChance = 0.30;
            }
            case "custom" -> {
                // The config defaults match the "fun" preset, so any key missing from config.yml
                // behaves as it would in "fun".
                savingsRate = getConfig().getDouble("savings-rate", 0.06);
                stockMean = getConfig().getDouble("stock-mean", 0.08);
                stockSwing = getConfig().getDouble("stock-swing", 0.20);
                stockCrashChance = getConfig().getDouble("stock-crash-chance", 0.03);
                stockCrashReturn = getConfig().getDouble("stock-crash-return", -0.45);
                ponziRate   = getConfig().getDouble("ponzi-rate", 0.50);
                ponziCollapseChance = getConfig().getDouble("ponzi-collapse-chance", 0.20); 
            }
            default -> {
                savingsRate = 0.060;
                stockMean = 0.080;
                stockSwing = 0.200;
                stockCrashChance = 0.030;
                stockCrashReturn = -0.450;
                ponziRate   = 0.500;
                ponziCollapseChance = 0.200;
            }
        }
    }

    /** Persist the chosen mode to config.yml (rewriting only the mode line). */
    private void persistMode(String m) {
        // This is the same config.yml in the data folder that reloadConfig reads.
        File f = new File(getDataFolder(), "config.yml");
        try {
            // If the file is missing, this starts from an empty list and the write below produces
            // a one-line file.
            List<String> lines = f.exists()
                    ? new ArrayList<>(Files.readAllLines(f.toPath()))
                    : new ArrayList<>();
            boolean found = false;
            for (int i = 0; i < lines.size(); i++) {
                // Matches only a line that starts with "mode:" at column zero, so an indented
                // "mode:" under another section is left alone; only the first match is rewritten.
                if (lines.get(i).matches("^mode:.*")) {
                    lines.set(i, "mode: " + m);
                    found = true;
                    break;
                }
            }
            // Without an existing mode line, one is prepended at the top.
            if (!found) lines.add(0, "mode: " + m);
            // Writes the raw lines back, so every other line of the file, comments included, keeps
            // its text.
            Files.write(f.toPath(), lines);
        } catch (IOException e) {
            // If the write fails, the following loadTuning in onCommand re-reads the old mode from
            // the file.
            getLogger().warning("Could not persist mode to config.yml: " + e.getMessage());
        }
    }

    /**
     * Material.matchMaterial parses the configured name; a name that names no material returns
     * null, which gives the fallback.
     */
    private Material matOr(String path, Material fallback) {
        Material m = Material.matchMaterial(getConfig().getString(path, fallback.name()));
        return m == null ? fallback : m;
    }

    private void startSettleTask() {
        // Cancelling first keeps a reload or mode change from leaving two timers running.
        if (settleTask != null) settleTask.cancel();
        // The first run comes after one interval, then one run every interval; the default 200
        // ticks is ten seconds at 20 ticks per second.
        settleTask = getServer().getScheduler().runTaskTimer(this,
                () -> manager.settleAllLoaded(), settleIntervalTicks, settleIntervalTicks);
    }

    /* ------------------------------------------------------------------ */
    /* Item crafting: the growing item in the centre, get bound vault      */
    /* ------------------------------------------------------------------ */

    private void registerRecipes() {
        // Old recipes are dropped before the list is rebuilt, so a reload can add the same keys
        // again.
        Bukkit.removeRecipe(recipeKeySavings);
        Bukkit.removeRecipe(recipeKeyStock);
        Bukkit.removeRecipe(recipeKeyPonzi);

        // Names that match no material are logged and skipped; the valid names still count.
        List<Material> growables = new ArrayList<>();
        for (String name : getConfig().getStringList("growable-materials")) {
            Material m = Material.matchMaterial(name);
            if (m != null) growables.add(m);
            else getLogger().warning("Unknown growable-material in config: " + name);
        }
        // The recipes were already removed above, so with no valid growables a reload leaves no
        // vault recipes at all.
        if (growables.isEmpty()) {
            getLogger().warning("No valid growable-materials configured; no vault recipes registered.");
            return;
        }
        // A single choice for the centre slot, so any configured growable satisfies all three
        // recipes.
        var center = new RecipeChoice.MaterialChoice(growables);
        var planks = new RecipeChoice.MaterialChoice(Tag.PLANKS);

        // Savings: P S P / P I P / P S P  (S = wooden slab)
        ShapedRecipe savings = new ShapedRecipe(recipeKeySavings,
                manager.createVaultItem(growables.get(0), VaultType.SAVINGS));
        // The result is built from the first growable; VaultListener.onPrepareCraft replaces it
        // with a vault bound to the material actually in the centre slot.
        savings.shape("PSP", "PIP", "PSP");
        savings.setIngredient('P', planks);
        // The two slabs in the middle column set the savings recipe apart from the stock and Hot
        // Tip recipes, whose grids differ only in that column.
        savings.setIngredient('S', new RecipeChoice.MaterialChoice(Tag.WOODEN_SLABS));
        savings.setIngredient('I', center);
        Bukkit.addRecipe(savings);

        // Stock: P G P / P I P / P G P
        ShapedRecipe stock = new ShapedRecipe(recipeKeyStock,
                manager.createVaultItem(growables.get(0), VaultType.STOCK));
        stock.shape("PGP", "PIP", "PGP");
        stock.setIngredient('P', planks);
        stock.setIngredient('G', new RecipeChoice.MaterialChoice(stockFrameMaterial));
        stock.setIngredient('I', center);
        Bukkit.addRecipe(stock);


        // Hot Tip recipe: P B P / P I P / P B P, where B is ponziFrameMaterial.
        ShapedRecipe ponzi = new ShapedRecipe(recipeKeyPonzi,
                manager.createVaultItem(growables.get(0), VaultType.PONZI));
        ponzi.shape("PBP", "PIP", "PBP");
        ponzi.setIngredient('P', planks);
        ponzi.setIngredient('B', new RecipeChoice.MaterialChoice(ponziFrameMaterial));
        ponzi.setIngredient('I', center);
        Bukkit.addRecipe(ponzi);
    }

    /** Map one of our recipe keys to the VaultType it crafts, or null. */
    public VaultType typeForRecipe(NamespacedKey key) {
        // A null or foreign key matches none of the three and returns null, which the listener
        // treats as "not ours".
        if (recipeKeySavings.equals(key)) return VaultType.SAVINGS;
        if (recipeKeyStock.equals(key)) return VaultType.STOCK;
        if (recipeKeyPonzi.equals(key)) return VaultType.PONZI;
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* Commands                                                           */
    /* ------------------------------------------------------------------ */

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Subcommands are matched case-insensitively; no arguments or an unknown word falls
        // through to the help text.
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("interestvault.admin")) {
                sender.sendMessage("§cYou don't have permission.");
                return true;
            }
            // Same sequence as in onEnable: tuning first, then recipes that use the frame
            // materials, then the task that uses the interval.
            loadTuning();
            registerRecipes();
            startSettleTask();
            sender.sendMessage("§aInterestVault config reloaded.");
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("cleanup")) {
            if (!sender.hasPermission("interestvault.admin")) {
                sender.sendMessage("§cYou don't have permission.");
                return true;
            }
            int removed = manager.cleanupOrphanHolograms();
            sender.sendMessage("§aRemoved " + removed + " orphaned hologram(s).");
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("info")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cRun this in-game while looking at a vault.");
                return true;
            }
            // Ray-traces at most 6 blocks; it returns null when no block is hit.
            Block target = player.getTargetBlockExact(6);
            if (target == null || !manager.isVaultBlock(target)) {
                player.sendMessage("§cLook directly at a vault (within 6 blocks).");
                return true;
            }
            for (String line : manager.statusLines(target)) player.sendMessage(line);
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("guide")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cRun this in-game to get the guide book.");
                return true;
            }
            // addItem returns the stacks that did not fit, so a full inventory still gets the book
            // dropped at the player's feet.
            for (ItemStack leftover : player.getInventory().addItem(manager.createGuideBook()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
            player.sendMessage("§aHere's your Vault Investor's Handbook. Give it a read!");
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("mode")) {
            // Viewing the mode needs no permission; only changing it is restricted.
            if (args.length < 2) {
                sender.sendMessage("§bCurrent mode: §f" + mode + " §7(savings +"
                        + Math.round(savingsRate * 100) + "%, stock avg +"
                        + Math.round(stockMean * 100) + "%, hot tip +"
                        + Math.round(ponziRate * 100) + "%)");
                sender.sendMessage("§7Options: §frealistic §7< §ffun §7< §fcrazy §7(escalating), or §fcustom");
                return true;
            }
            if (!sender.hasPermission("interestvault.admin")) {
                sender.sendMessage("§cYou don't have permission.");
                return true;
            }
            String m = args[1].toLowerCase();
            if (!MODES.contains(m)) {
                sender.sendMessage("§cUnknown mode. Choose: realistic, fun, crazy, custom.");
                return true;
            }
            // The file is written before loadTuning, because loadTuning re-reads the mode from
            // disk; in the other order the old mode would be applied again.
            persistMode(m);
            loadTuning();           // re-read + apply the new preset rates
            registerRecipes();
            startSettleTask();
            sender.sendMessage("§aMode set to §f" + m + "§a. Savings +" + Math.round(savingsRate * 100)
                    + "%/day, Stock avg +" + Math.round(stockMean * 100) + "%/day, Hot Tip +"
                    + Math.round(ponziRate * 100) + "%/day.");
            sender.sendMessage("§7Existing boxes use the new rates from now on.");
            return true;
        }
        // Returning true everywhere keeps Bukkit from printing the command's usage message.
        sender.sendMessage("§b/ibvault guide §7- get the handbook");
        sender.sendMessage("§b/ibvault info §7- status of the vault you're looking at");
        sender.sendMessage("§b/ibvault mode [realistic|fun|crazy|custom] §7- view/set difficulty (op)");
        sender.sendMessage("§b/ibvault reload §7- reload config (op)");
        sender.sendMessage("§b/ibvault cleanup §7- remove stray holograms (op)");
        return true;
    }

    // ---- PDC type shorthands ---------
    public static final PersistentDataType<Byte, Byte> BYTE = PersistentDataType.BYTE;
    /**
     * Short aliases for the standard PersistentDataType constants, e.g. InterestVaultPlugin.BYTE
     * marks the guide flag.
     */
    public static final PersistentDataType<String, String> STR = PersistentDataType.STRING;
    public static final PersistentDataType<Integer, Integer> INT = PersistentDataType.INTEGER;
    public static final PersistentDataType<Long, Long> LONG = PersistentDataType.LONG;
    public static final PersistentDataType<int[], int[]> INT_ARR = PersistentDataType.INTEGER_ARRAY;
    public static final PersistentDataType<long[], long[]> LONG_ARR = PersistentDataType.LONG_ARRAY;
}
