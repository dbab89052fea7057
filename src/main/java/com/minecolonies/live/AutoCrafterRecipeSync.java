/*
 * Runs on the server tick and, for each colony with automation enabled, turns item shortfalls into
 * crafter recipes and crafting requests. Every 20 ticks it looks at all colonies, and each colony
 * syncs once per 100 ticks in a slot picked from its id. A sync collects needs from resolver-held
 * requests, builder shortfalls, open building requests and stock buffers, and finds the crafting
 * modules of worker buildings. It then adds needs for craftable ingredients, removes recipes and
 * requests with no usable inputs, teaches recipe chains, prunes stale recipes and tasks, and
 * creates or replaces PublicCrafting requests, all under a per-sync budget. CrafterResolver picks
 * the crafter kind for an item from its output category and the ingredients of its recipes,
 * falling back to hand-built vanilla recipes, while static maps keyed by colony id and building
 * position keep the recipe and request tokens this class owns between syncs.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requestable.Tool;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.AbstractCrafting;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.resolver.player.IPlayerRequestResolver;
import com.minecolonies.api.colony.requestsystem.resolver.retrying.IRetryingRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.util.InventoryUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBlacksmith;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingGlassblower;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingKitchen;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingMechanic;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingSawmill;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingStoneSmeltery;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingStonemason;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.crafting.GenericRecipeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Automates:
 * <ul>
 *   <li><b>Sawmill</b> — recipe sync + wood crafts.</li>
 *   <li><b>Stonemason</b> — same pattern for stones.</li>
 *   <li><b>Blacksmith</b> — tools and equipment.</li>
 *   <li><b>Smeltery</b> — smelting / blasting recipes.</li>
 *   <li><b>Mechanic</b> — supported redstone/mechanical outputs found through compatible mechanic recipes.</li>
 *   <li><b>Glassblower</b> — both crafting and smelting recipes for supported glass outputs.</li>
 *   <li><b>Cook</b> — kitchen crafting and smelting modules.</li>
 * </ul>
 *
 * Needs come from player-facing and retrying resolver requests, structure-builder shortfalls, open building
 * requests and stock buffers, counted against a per-sync warehouse cache.
 */
@EventBusSubscriber(modid = "minecolonieslive")
public final class AutoCrafterRecipeSync {

    /**
     * Recipe sync across all crafter buildings.
     */
    private static final int SYNC_INTERVAL_TICKS = 100;
    /**
     * onServerTick does any work only on ticks that are multiples of this; with a 100-tick
     * interval that gives five slots (0, 20, 40, 60, 80) across which colonies are spread.
     */
    private static final int SCHEDULER_SLICE_TICKS = 20;
    /**
     * Spent by SyncBudget.tryTeachRecipe inside teachRecipeChain; once used up, teaching stops for
     * the rest of this colony's sync.
     */
    private static final int MAX_RECIPE_TEACHES_PER_COLONY_SYNC = 64;
    /**
     * Creating a PublicCrafting request and cancelling one both draw from this single count for
     * one colony sync.
     */
    private static final int MAX_TASK_MUTATIONS_PER_COLONY_SYNC = 32;

    /**
     * Depth starts at 0 and a call returns when depth exceeds this, so teachRecipeChain and
     * collectDependencyInputs walk at most nine levels of ingredients.
     */
    private static final int MAX_RECIPE_CHAIN_DEPTH = 8;

    /**
     * After an auto-craft for a building/need is cancelled, block re-ensure for this many ticks.
     */
    private static final int TASK_RECREATE_COOLDOWN_TICKS = 300;
    /**
     * Read by pruneAutoRecipes; at one sync per 100 ticks this leaves 60 syncs of a colony during
     * which a recipe may become desired again before it is removed.
     */
    private static final long RECIPE_PRUNE_GRACE_TICKS = 6000L;

    /**
     * detectWoodFamily returns the first family whose prefix fits; since no "family_" prefix here
     * begins another (for example "oak_" and "dark_oak_"), the unspecified iteration order of
     * Set.of does not change its answer.
     */
    private static final Set<String> WOOD_FAMILIES = Set.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
        "cherry", "bamboo", "crimson", "warped");

    /**
     * Keyed by crafter kind, module class name and item id; only found storages are stored, so a
     * miss is looked up again on every call. Cleared by invalidateRecipeCacheIfNeeded.
     */
    private static final Map<String, IRecipeStorage> RECIPE_CACHE = new HashMap<>();
    /**
     * This start value differs from any signature built from recipe counts below 2^21, so the
     * first check always clears the caches.
     */
    private static long lastRecipeCacheSignature = Long.MIN_VALUE;
    /**
     * Shared by findRecipeStorageForType and RecipeAnalyzer so recipes are looked up by output
     * item instead of scanning every recipe of a type.
     */
    private static final RecipeOutputIndex RECIPE_OUTPUT_INDEX = new RecipeOutputIndex();

    /**
     * Per buildingKey+recipe token deadline after which a no-longer-desired auto recipe may be removed (waits
     * {@link #RECIPE_PRUNE_GRACE_TICKS} after it was first seen as not desired).
     */
    private static final ConcurrentHashMap<String, Long> RECIPE_PRUNE_NOT_BEFORE_TICK = new ConcurrentHashMap<>();

    /**
     * Each crafter kind has a pair of maps keyed by building key: the set of recipe tokens this
     * class added to that module, and the open auto-craft request per need key. Contexts hold the
     * inner objects, so changes made through a context last across syncs.
     */
    private static final ConcurrentHashMap<String, Set<IToken<?>>> SAWMILL_AUTO_MANAGED_TOKENS = new ConcurrentHashMap<>();
    /**
     * Inner map: item id (stackKey) to the token of the PublicCrafting request made for that item.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>> SAWMILL_AUTO_CRAFT_REQUESTS = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Set<IToken<?>>> STONEMASON_AUTO_MANAGED_TOKENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>> STONEMASON_AUTO_CRAFT_REQUESTS = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Set<IToken<?>>> BLACKSMITH_AUTO_MANAGED_TOKENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>> BLACKSMITH_AUTO_CRAFT_REQUESTS = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Set<IToken<?>>> SMELTERY_AUTO_MANAGED_TOKENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>> SMELTERY_AUTO_CRAFT_REQUESTS = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Set<IToken<?>>> MECHANIC_AUTO_MANAGED_TOKENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>> MECHANIC_AUTO_CRAFT_REQUESTS = new ConcurrentHashMap<>();

    /**
     * Glassblower and kitchen contexts use the building key plus ":craft" or ":smelt", so each of
     * their two modules gets separate entries in the same maps.
     */
    private static final ConcurrentHashMap<String, Set<IToken<?>>> GLASSBLOWER_AUTO_MANAGED_TOKENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>>
        GLASSBLOWER_AUTO_CRAFT_REQUESTS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Set<IToken<?>>> COOK_AUTO_MANAGED_TOKENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>> COOK_AUTO_CRAFT_REQUESTS = new ConcurrentHashMap<>();
    /**
     * One resolver serves all colonies and levels and keeps its own recorded results between
     * syncs.
     */
    private static final CrafterResolver CRAFTER_RESOLVER = new CrafterResolver();
    /**
     * Tokens whose registered recipe storage has no cleaned input; the set's add returning true is
     * what limits the removal warning to the first time a token is seen.
     */
    private static final Set<IToken<?>> UNSAFE_EMPTY_RECIPE_TOKENS = ConcurrentHashMap.newKeySet();

    /**
     * Don't recreate an auto-crafter {@link PublicCrafting} for this (buildingKey, needKey) until this tick.
     */
    private static final ConcurrentHashMap<String, Long> TASK_RECREATE_NOT_BEFORE_TICK = new ConcurrentHashMap<>();

    /**
     * Only static members are used; no instance is made.
     */
    private AutoCrafterRecipeSync() {
    }

    /**
     * Handles the post-tick server event, so all the work below runs on the server thread at the
     * end of a tick.
     */
    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final long gameTick = event.getServer().getTickCount();
        // Colony checks happen at most every 20 ticks; colonyScheduleOffset returns a multiple of
        // 20, so each colony's slot falls on a tick that passes this test.
        if (gameTick % SCHEDULER_SLICE_TICKS != 0) {
            return;
        }

        final IColonyManager colonyManager = IColonyManager.getInstance();
        for (final ServerLevel level : event.getServer().getAllLevels()) {
            for (final IColony colony : colonyManager.getColonies(level)) {
                // For colony id 3 the offset is 60, so it syncs at ticks 60, 160, 260 and so on;
                // colony ids that differ by 5 land in the same slot.
                if (gameTick % SYNC_INTERVAL_TICKS == colonyScheduleOffset(colony.getID())) {
                    syncColony(level, colony, gameTick);
                }
            }
        }
    }

    private static int colonyScheduleOffset(final int colonyId) {
        // floorMod keeps the result in 0 to 99 even for negative products; because 100 is a
        // multiple of 20, the result is a multiple of 20 as well.
        return Math.floorMod(colonyId * SCHEDULER_SLICE_TICKS, SYNC_INTERVAL_TICKS);
    }

    /**
     * Step order matters: needs and contexts are gathered first, teaching fills each context's
     * desired tokens, and only then can pruning tell desired recipes from stale ones and tasks be
     * made.
     */
    private static void syncColony(final ServerLevel level, final IColony colony, final long gameTick) {
        // Colonies with automation off are left untouched, including their auto recipes and
        // existing auto tasks.
        if (!ColonyAutomationSettings.get(level).isEnabled(colony.getID())) {
            return;
        }
        final SyncBudget budget = new SyncBudget(MAX_RECIPE_TEACHES_PER_COLONY_SYNC, MAX_TASK_MUTATIONS_PER_COLONY_SYNC);
        // Warehouse counts are memoized for this sync only, so an item is counted once here
        // however many sources ask about it.
        final SyncCaches caches = new SyncCaches();
        final Map<String, WoodOutputNeed> needs = collectWoodOutputNeeds(colony, caches);
        final Map<CrafterKind, List<CrafterContext>> contextsByKind = collectCrafterContexts(colony);
        // Which ingredients count as craftable depends on the crafter modules found, so this must
        // come after the contexts are collected.
        expandDependencyNeeds(level, colony, needs, contextsByKind);

        // Recipes with no inputs and unusable requests are cleared before teaching, so the teach
        // step and admitRecipe see the modules without them.
        for (final List<CrafterContext> contexts : contextsByKind.values()) {
            for (final CrafterContext context : contexts) {
                pruneUnsafeEmptyInputRecipes(colony, context.module, context.autoManaged);
                cancelUnsafeCraftingRequests(colony, context.building, context.module, context.autoCraftByStack);
            }
        }

        // Needs are taught in insertion order; needs after a budget break add nothing to
        // desiredRecipeTokens in this sync, so their auto recipes count as not desired for the
        // pruning below.
        for (final WoodOutputNeed need : needs.values()) {
            // A fresh visiting set per need means a shared ingredient is walked again for each
            // need; admitRecipe runs again, but a recipe already in the module costs no teach.
            teachRecipeChain(level, need.template, new LinkedHashSet<>(), contextsByKind, budget, 0);
            if (!budget.canTeachRecipe()) {
                break;
            }
        }

        // Stale-task cancelling draws on the same task budget as the creation loop below, so
        // cancels made here leave less for new tasks.
        for (final List<CrafterContext> contexts : contextsByKind.values()) {
            for (final CrafterContext context : contexts) {
                pruneAutoRecipes(context, gameTick);
                pruneStaleAutoCraftTasks(level, colony, context, contextsByKind, needs, budget, gameTick);
            }
        }

        for (final Map.Entry<String, WoodOutputNeed> e : needs.entrySet()) {
            final WoodOutputNeed need = e.getValue();
            if (need.itemDeficit <= 0) {
                continue;
            }
            // Resolved again rather than reused from teaching, because teaching may have added
            // recipes that change which modules accept the item.
            final ResolvedCraft resolved = CRAFTER_RESOLVER.resolve(level, need.template, contextsByKind);
            if (!resolved.isResolved()) {
                continue;
            }
            // The need key is the item id, the same form as the keys of autoCraftByStack.
            final Map.Entry<CrafterContext, IRecipeStorage> selected =
                selectTaskTarget(colony, resolved.storages, stackKey(need.template));
            if (selected != null) {
                ensureAutoCraftTask(colony, selected.getKey(), need, selected.getValue(), budget, gameTick);
            }
        }
    }

    /**
     * A context that already holds a task for this need wins at once, so that task stays where it
     * is; otherwise the one with the fewest active auto tasks wins, ties going to the earlier
     * entry because the test is strict. With A holding 2 active tasks and B none, B is picked.
     * Returns null only for an empty map, which a resolved craft never has.
     */
    @Nullable
    private static Map.Entry<CrafterContext, IRecipeStorage> selectTaskTarget(
        final IColony colony, final Map<CrafterContext, IRecipeStorage> storages, final String needKey) {
        Map.Entry<CrafterContext, IRecipeStorage> best = null;
        int bestScore = Integer.MAX_VALUE;
        for (final Map.Entry<CrafterContext, IRecipeStorage> entry : storages.entrySet()) {
            if (entry.getKey().autoCraftByStack.containsKey(needKey)) {
                return entry;
            }
            final int score = activeAutoTaskCount(colony, entry.getKey());
            if (score < bestScore) {
                best = entry;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Counts this context's recorded auto tasks whose request still exists and is active; entries
     * for finished or unknown requests add nothing.
     */
    private static int activeAutoTaskCount(final IColony colony, final CrafterContext context) {
        int count = 0;
        for (final IToken<?> token : context.autoCraftByStack.values()) {
            final IRequest<?> request = colony.getRequestManager().getRequestForToken(token);
            if (request != null && isActiveRequest(request)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Dry-run resolver diagnostics for a target item.
     */
    public static List<String> explainResolution(final ServerLevel level, final IColony colony, final ItemStack target) {
        // Builds readable lines: the resolver's choice, then, for each crafter kind that has
        // modules, each module's own storage lookup and admission result. It adds no recipe to any
        // module and creates no request.
        final List<String> lines = new ArrayList<>();
        if (target.isEmpty() || target.getItem() == Items.AIR) {
            lines.add("Target is empty or minecraft:air.");
            return lines;
        }

        final Map<CrafterKind, List<CrafterContext>> contextsByKind = collectCrafterContexts(colony);
        // A count of 1 matches how needs are stored, so the result is what a sync would resolve.
        final ResolvedCraft resolved = CRAFTER_RESOLVER.resolve(level, target.copyWithCount(1), contextsByKind);
        lines.add("Item: " + stackKey(target));
        lines.add("Colony: " + colony.getID() + " (" + colony.getName() + ")");
        lines.add("Resolved: " + (resolved.isResolved() ? resolved.kind + " / " + resolved.reason : "UNKNOWN"));
        for (final CrafterKind kind : CrafterKind.values()) {
            final List<CrafterContext> contexts = contextsByKind.getOrDefault(kind, List.of());
            if (contexts.isEmpty()) {
                continue;
            }
            lines.add(kind + ": " + contexts.size() + " module(s)");
            for (final CrafterContext context : contexts) {
                // Every kind with modules is checked here even when the resolver picked another,
                // so a module can read "accepted" for a kind that would not get the task.
                final IRecipeStorage storage = findRecipeStorage(level, context.module, target.copyWithCount(1), kind);
                final RecipeAdmission admission = admitRecipe(context.module, storage);
                final String output = storage == null ? "no storage" : stackKey(storage.getPrimaryOutput());
                lines.add("  " + context.buildingKey
                    + " -> " + (admission.allowed() ? "accepted" : "rejected: " + admission.reason())
                    + " (" + output + ")");
            }
        }
        return lines;
    }

    /**
     * Only buildings that can take citizens produce contexts. Each branch ends with continue, so a
     * building is matched once; glassblower and kitchen buildings can add two contexts, one per
     * module. Lists follow the building map's iteration order, which later decides primary
     * storages and tie-breaks.
     */
    private static Map<CrafterKind, List<CrafterContext>> collectCrafterContexts(final IColony colony) {
        final Map<CrafterKind, List<CrafterContext>> contextsByKind = new EnumMap<>(CrafterKind.class);
        for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
            if (building instanceof BuildingSawmill sawmill && building.canAssignCitizens()) {
                final BuildingSawmill.CraftingModule module = sawmill.getFirstModuleOccurance(BuildingSawmill.CraftingModule.class);
                if (module != null) {
                    addCrafterContext(contextsByKind, colony, sawmill, module, CrafterKind.SAWMILL,
                        buildingKey(colony, sawmill), SAWMILL_AUTO_MANAGED_TOKENS, SAWMILL_AUTO_CRAFT_REQUESTS);
                }
                continue;
            }
            if (building instanceof BuildingStonemason stonemason && building.canAssignCitizens()) {
                final BuildingStonemason.CraftingModule module =
                    stonemason.getFirstModuleOccurance(BuildingStonemason.CraftingModule.class);
                if (module != null) {
                    addCrafterContext(contextsByKind, colony, stonemason, module, CrafterKind.STONEMASON,
                        buildingKey(colony, stonemason), STONEMASON_AUTO_MANAGED_TOKENS, STONEMASON_AUTO_CRAFT_REQUESTS);
                }
                continue;
            }
            if (building instanceof BuildingBlacksmith blacksmith && building.canAssignCitizens()) {
                final BuildingBlacksmith.CraftingModule module =
                    blacksmith.getFirstModuleOccurance(BuildingBlacksmith.CraftingModule.class);
                if (module != null) {
                    addCrafterContext(contextsByKind, colony, blacksmith, module, CrafterKind.BLACKSMITH,
                        buildingKey(colony, blacksmith), BLACKSMITH_AUTO_MANAGED_TOKENS, BLACKSMITH_AUTO_CRAFT_REQUESTS);
                }
                continue;
            }
            if (building instanceof BuildingStoneSmeltery smeltery && building.canAssignCitizens()) {
                final BuildingStoneSmeltery.SmeltingModule module =
                    smeltery.getFirstModuleOccurance(BuildingStoneSmeltery.SmeltingModule.class);
                if (module != null) {
                    addCrafterContext(contextsByKind, colony, smeltery, module, CrafterKind.SMELTERY,
                        buildingKey(colony, smeltery), SMELTERY_AUTO_MANAGED_TOKENS, SMELTERY_AUTO_CRAFT_REQUESTS);
                }
                continue;
            }
            if (building instanceof BuildingMechanic mechanic && building.canAssignCitizens()) {
                final BuildingMechanic.CraftingModule module =
                    mechanic.getFirstModuleOccurance(BuildingMechanic.CraftingModule.class);
                if (module != null) {
                    addCrafterContext(contextsByKind, colony, mechanic, module, CrafterKind.MECHANIC,
                        buildingKey(colony, mechanic), MECHANIC_AUTO_MANAGED_TOKENS, MECHANIC_AUTO_CRAFT_REQUESTS);
                }
                continue;
            }
            if (building instanceof BuildingGlassblower glassblower && building.canAssignCitizens()) {
                final BuildingGlassblower.CraftingModule crafting =
                    glassblower.getFirstModuleOccurance(BuildingGlassblower.CraftingModule.class);
                if (crafting != null) {
                    // Both glassblower contexts point to the same building but get their own token
                    // maps through the suffix.
                    addCrafterContext(contextsByKind, colony, glassblower, crafting, CrafterKind.GLASSBLOWER,
                        buildingKey(colony, glassblower) + ":craft", GLASSBLOWER_AUTO_MANAGED_TOKENS,
                        GLASSBLOWER_AUTO_CRAFT_REQUESTS);
                }
                final BuildingGlassblower.SmeltingModule smelting =
                    glassblower.getFirstModuleOccurance(BuildingGlassblower.SmeltingModule.class);
                if (smelting != null) {
                    addCrafterContext(contextsByKind, colony, glassblower, smelting, CrafterKind.GLASSBLOWER,
                        buildingKey(colony, glassblower) + ":smelt", GLASSBLOWER_AUTO_MANAGED_TOKENS,
                        GLASSBLOWER_AUTO_CRAFT_REQUESTS);
                }
                continue;
            }
            // The last branch, so no continue is needed after it.
            if (building instanceof BuildingKitchen kitchen && building.canAssignCitizens()) {
                final BuildingKitchen.CraftingModule crafting =
                    kitchen.getFirstModuleOccurance(BuildingKitchen.CraftingModule.class);
                if (crafting != null) {
                    addCrafterContext(contextsByKind, colony, kitchen, crafting, CrafterKind.COOK,
                        buildingKey(colony, kitchen) + ":craft", COOK_AUTO_MANAGED_TOKENS, COOK_AUTO_CRAFT_REQUESTS);
                }
                final BuildingKitchen.SmeltingModule kitchenSmelting =
                    kitchen.getFirstModuleOccurance(BuildingKitchen.SmeltingModule.class);
                if (kitchenSmelting != null) {
                    addCrafterContext(contextsByKind, colony, kitchen, kitchenSmelting, CrafterKind.COOK,
                        buildingKey(colony, kitchen) + ":smelt", COOK_AUTO_MANAGED_TOKENS, COOK_AUTO_CRAFT_REQUESTS);
                }
            }
        }
        return contextsByKind;
    }

    /**
     * computeIfAbsent creates a building's token set and request map on first sight and returns
     * the same objects on later syncs, so the new context writes into the long-lived state.
     */
    private static void addCrafterContext(
        final Map<CrafterKind, List<CrafterContext>> contextsByKind,
        final IColony colony,
        final AbstractBuilding building,
        final ICraftingBuildingModule module,
        final CrafterKind kind,
        final String buildingKey,
        final ConcurrentHashMap<String, Set<IToken<?>>> managedTokens,
        final ConcurrentHashMap<String, ConcurrentHashMap<String, IToken<?>>> craftRequests) {
        final Set<IToken<?>> autoManaged = managedTokens.computeIfAbsent(buildingKey, k -> ConcurrentHashMap.newKeySet());
        final ConcurrentHashMap<String, IToken<?>> autoCraftByStack =
            craftRequests.computeIfAbsent(buildingKey, k -> new ConcurrentHashMap<>());
        contextsByKind.computeIfAbsent(kind, k -> new ArrayList<>())
            .add(new CrafterContext(colony, building, module, kind, buildingKey, autoManaged, autoCraftByStack));
    }

    /**
     * One per module per sync, rebuilt every time; only the token set and request map it refers to
     * outlive the sync.
     */
    private static final class CrafterContext {
        final IColony colony;
        final AbstractBuilding building;
        final ICraftingBuildingModule module;
        final CrafterKind kind;
        final String buildingKey;
        final Set<IToken<?>> autoManaged;
        final ConcurrentHashMap<String, IToken<?>> autoCraftByStack;
        /**
         * Starts empty each sync; teachRecipeChain adds every token it admits for this module, and
         * pruneAutoRecipes keeps the auto recipes found here.
         */
        final Set<IToken<?>> desiredRecipeTokens = new HashSet<>();

        CrafterContext(
            final IColony colony,
            final AbstractBuilding building,
            final ICraftingBuildingModule module,
            final CrafterKind kind,
            final String buildingKey,
            final Set<IToken<?>> autoManaged,
            final ConcurrentHashMap<String, IToken<?>> autoCraftByStack) {
            this.colony = colony;
            this.building = building;
            this.module = module;
            this.kind = kind;
            this.buildingKey = buildingKey;
            this.autoManaged = autoManaged;
            this.autoCraftByStack = autoCraftByStack;
        }
    }

    /**
     * Colony id plus the packed block position, so the key stays the same across syncs for a
     * building that does not move.
     */
    @NotNull
    private static String buildingKey(final IColony colony, final AbstractBuilding building) {
        return colony.getID() + ":" + building.getPosition().asLong();
    }

    /**
     * Cancels auto {@link PublicCrafting} tasks whose need is gone or satisfied, or that no longer resolve to
     * this context's crafter kind.
     */
    private static void pruneStaleAutoCraftTasks(
        final ServerLevel level,
        final IColony colony,
        final CrafterContext context,
        final Map<CrafterKind, List<CrafterContext>> contextsByKind,
        final Map<String, WoodOutputNeed> needs,
        final SyncBudget budget,
        final long gameTick) {
        final Iterator<Map.Entry<String, IToken<?>>> it = context.autoCraftByStack.entrySet().iterator();
        while (it.hasNext()) {
            // Budget is checked before each cancel and spent only after a successful one, so no
            // request is cancelled beyond the cap. When it has run out, the loop stops at once,
            // leaving this entry and all later ones in the map.
            if (!budget.canMutateTask()) {
                return;
            }
            final Map.Entry<String, IToken<?>> e = it.next();
            // Need keys and map keys are both item ids, so no entry here means no source asks for
            // this item any more.
            final WoodOutputNeed still = needs.get(e.getKey());
            // Resolving only when the need still exists saves work for entries that are cancelled
            // anyway.
            final ResolvedCraft resolved = still == null
                ? ResolvedCraft.unknown()
                : CRAFTER_RESOLVER.resolve(level, still.template, contextsByKind);
            // A task stays while its item is still needed and still resolves to this context's
            // kind; any context of that kind may keep it. If tryCancelRequest returns false
            // because work has started, the entry stays and is tried again next sync.
            if ((still == null || still.itemDeficit <= 0 || !resolved.isResolved() || resolved.kind != context.kind)
                && tryCancelRequest(colony, e.getValue())) {
                budget.tryMutateTask();
                // Blocks ensureAutoCraftTask from recreating a task for this need in this module
                // for 300 ticks, which is three syncs of the colony.
                markTaskCooldown(context, e.getKey(), gameTick);
                it.remove();
            }
        }
    }

    /**
     * Removes an auto-recipe only after it has not been "desired" for {@link #RECIPE_PRUNE_GRACE_TICKS}.
     */
    private static void pruneAutoRecipes(final CrafterContext context, final long gameTick) {
        // Iterates a copy because tokens are removed from autoManaged inside the loop.
        for (final IToken<?> token : new HashSet<>(context.autoManaged)) {
            final String key = context.buildingKey + ":recipe:" + token;
            if (context.desiredRecipeTokens.contains(token)) {
                RECIPE_PRUNE_NOT_BEFORE_TICK.remove(key);
                continue;
            }
            // The first time a token is seen not desired its deadline is set; first seen at tick
            // 1000, it can go at the first sync at or after tick 7000. Becoming desired again
            // before then clears the deadline.
            final long notBefore = RECIPE_PRUNE_NOT_BEFORE_TICK.computeIfAbsent(key, ignored -> gameTick + RECIPE_PRUNE_GRACE_TICKS);
            if (gameTick < notBefore) {
                continue;
            }
            RECIPE_PRUNE_NOT_BEFORE_TICK.remove(key);
            // The token leaves tracking even if the module no longer lists it, so it is not
            // checked again.
            context.autoManaged.remove(token);
            if (context.module.getRecipes().contains(token)) {
                context.module.removeRecipe(token);
            }
        }
    }

    /**
     * Scans every recipe of the module, not only those this class added, and removes each whose
     * registered storage has no cleaned input; tokens with no registered storage are left as they
     * are.
     */
    private static void pruneUnsafeEmptyInputRecipes(
        final IColony colony,
        final ICraftingBuildingModule module,
        final Set<IToken<?>> autoManaged) {
        // Copied because removeRecipe changes the module's recipe list during the loop.
        for (final IToken<?> token : new HashSet<>(module.getRecipes())) {
            final IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
            if (storage == null || !storage.getCleanedInput().isEmpty()) {
                continue;
            }
            autoManaged.remove(token);
            if (module.getRecipes().contains(token)) {
                module.removeRecipe(token);
            }
            // The static set makes the warning appear once per token for the life of the server,
            // even if the same recipe is added and removed again.
            if (UNSAFE_EMPTY_RECIPE_TOKENS.add(token)) {
                MinecoloniesLive.LOGGER.warn("Removed unsafe empty-input crafter recipe {} in colony {}", token, colony.getID());
            }
        }
    }

    /**
     * For active PublicCrafting requests of this building, one with an empty, air or non-positive
     * target is cancelled whoever made it. Tasks this class made for this module are also cancelled
     * when the module would pick no recipe for the item, or picks one that fails admitRecipe.
     * Cancels only take effect while a request is CREATED or REPORTED.
     */
    private static void cancelUnsafeCraftingRequests(
        final IColony colony,
        final AbstractBuilding building,
        final ICraftingBuildingModule module,
        final Map<String, IToken<?>> autoCraftByStack) {
        // A building with two contexts runs this once per module over the same open requests, and
        // each module judges only the tasks made for it.
        for (final Collection<IToken<?>> tokens : building.getOpenRequestsByRequestableType().values()) {
            // Copied because cancelling can change the building's open request collection.
            for (final IToken<?> token : new HashSet<>(tokens)) {
                final IRequest<?> request = colony.getRequestManager().getRequestForToken(token);
                if (request == null || !isActiveRequest(request)) {
                    continue;
                }
                final PublicCrafting crafting = request.getRequestOfType(PublicCrafting.class).orElse(null);
                if (crafting == null) {
                    continue;
                }
                if (crafting.getStack().isEmpty() || crafting.getStack().getItem() == Items.AIR || crafting.getCount() <= 0) {
                    tryCancelRequest(colony, token);
                    continue;
                }
                // Asks the module what it would pick for one unit of the item, matched by item
                // only; this is the recipe the worker would use, which can differ from the one the
                // task was made with.
                final IRecipeStorage selected = module.getFirstFulfillableRecipe(
                    stack -> ItemStack.isSameItem(stack, crafting.getStack()), 1, false);
                if (autoCraftByStack.containsValue(token) && (selected == null || !admitRecipe(module, selected).allowed())) {
                    tryCancelRequest(colony, token);
                }
            }
        }
    }

    /**
     * One entry per item id: template is a one-item copy, and itemDeficit is summed by mergeNeed
     * or raised by boostNeedAtLeast. Every entry put in the needs map has a positive deficit.
     */
    private static final class WoodOutputNeed {
        final ItemStack template;
        int itemDeficit;

        WoodOutputNeed(final ItemStack template, final int itemDeficit) {
            this.template = template;
            this.itemDeficit = itemDeficit;
        }
    }

    /**
     * Spending is one-way within a sync: can methods only look, try methods take one unit and
     * refuse at zero, so counts never go below zero.
     */
    private static final class SyncBudget {
        private int remainingRecipeTeaches;
        private int remainingTaskMutations;

        SyncBudget(final int remainingRecipeTeaches, final int remainingTaskMutations) {
            this.remainingRecipeTeaches = remainingRecipeTeaches;
            this.remainingTaskMutations = remainingTaskMutations;
        }

        boolean canTeachRecipe() {
            return remainingRecipeTeaches > 0;
        }

        /**
         * Returns false without spending when nothing is left.
         */
        boolean tryTeachRecipe() {
            if (remainingRecipeTeaches <= 0) {
                return false;
            }
            remainingRecipeTeaches--;
            return true;
        }

        boolean canMutateTask() {
            return remainingTaskMutations > 0;
        }

        boolean tryMutateTask() {
            if (remainingTaskMutations <= 0) {
                return false;
            }
            remainingTaskMutations--;
            return true;
        }
    }

    /**
     * A token is present only for allowed results; rejections carry the reason shown by
     * explainResolution.
     */
    private record RecipeAdmission(boolean allowed, @Nullable IToken<?> token, String reason) {
        static RecipeAdmission allow(final IToken<?> token) {
            return new RecipeAdmission(true, token, "accepted");
        }

        static RecipeAdmission reject(final String reason) {
            return new RecipeAdmission(false, null, reason);
        }

        @Nullable
        public IToken<?> token() {
            return token;
        }
    }

    /**
     * Checks in order: a storage exists, its output is a real item with positive count, it has at
     * least one cleaned input, and every input is a non-air stack with positive amount and count.
     * Only then is the storage registered for a token, which must not map to an empty-input recipe
     * and must be accepted by the module. A storage whose output is air returns "invalid or air
     * output" before any registration.
     */
    private static RecipeAdmission admitRecipe(final ICraftingBuildingModule module, @Nullable final IRecipeStorage storage) {
        if (storage == null) {
            return RecipeAdmission.reject("no recipe storage");
        }
        final ItemStack output = storage.getPrimaryOutput();
        if (output.isEmpty() || output.getItem() == Items.AIR || output.getCount() <= 0) {
            return RecipeAdmission.reject("invalid or air output");
        }
        if (storage.getCleanedInput().isEmpty()) {
            return RecipeAdmission.reject("empty cleaned inputs");
        }
        for (final ItemStorage input : storage.getCleanedInput()) {
            final ItemStack stack = input.getItemStack();
            if (stack.isEmpty() || stack.getItem() == Items.AIR || input.getAmount() <= 0 || stack.getCount() <= 0) {
                return RecipeAdmission.reject("invalid input");
            }
        }
        // The storage registered under the returned token is checked again, so a token whose
        // registered storage has no inputs is refused even when this candidate has inputs.
        final IToken<?> token = IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(storage);
        if (isUnsafeRegisteredRecipe(token)) {
            return RecipeAdmission.reject("registered as unsafe empty-input recipe");
        }
        // A recipe the module already holds is admitted without asking canRecipeBeAdded again.
        if (!module.getRecipes().contains(token) && !module.canRecipeBeAdded(token)) {
            return RecipeAdmission.reject("worker module refused recipe");
        }
        return RecipeAdmission.allow(token);
    }

    /**
     * Adds to any existing deficit: 10 from a builder shortfall then 5 from an open request gives
     * 15. Zero or negative amounts are ignored, so no entry with a non-positive deficit is made.
     */
    private static void mergeNeed(final Map<String, WoodOutputNeed> out, final ItemStack templateOne, final int addItems) {
        if (addItems <= 0) {
            return;
        }
        final String key = stackKey(templateOne);
        out.compute(key, (k, existing) -> {
            if (existing == null) {
                return new WoodOutputNeed(templateOne.copyWithCount(1), addItems);
            }
            existing.itemDeficit += addItems;
            return existing;
        });
    }

    /**
     * Same stack appears from multiple sources (builder vs waiting player reqs): never treat that as
     * independent deficits.
     */
    private static void boostNeedAtLeast(final Map<String, WoodOutputNeed> out, final ItemStack templateOne, final int floor) {
        // Raises to at least the floor instead of adding: an existing 15 with floor 8 stays 15,
        // with floor 20 becomes 20.
        if (floor <= 0) {
            return;
        }
        final String key = stackKey(templateOne);
        out.compute(key, (k, existing) -> {
            if (existing == null) {
                return new WoodOutputNeed(templateOne.copyWithCount(1), floor);
            }
            if (existing.itemDeficit < floor) {
                existing.itemDeficit = floor;
            }
            return existing;
        });
    }

    /**
     * Adds needs for craftable ingredients of the current needs, less warehouse stock and needs already counted.
     */
    private static void expandDependencyNeeds(
        final ServerLevel level,
        final IColony colony,
        final Map<String, WoodOutputNeed> needs,
        final Map<CrafterKind, List<CrafterContext>> contextsByKind) {
        // Ingredient totals from all needs are summed here first, so two needs using the same
        // ingredient add up before stock is subtracted.
        final Map<String, WoodOutputNeed> requiredInputs = new LinkedHashMap<>();
        // Iterates a snapshot of the current needs; needs added below are not expanded again in
        // this sync.
        for (final WoodOutputNeed need : new ArrayList<>(needs.values())) {
            collectDependencyInputs(level, need.template, need.itemDeficit, contextsByKind, requiredInputs, new LinkedHashSet<>(), 0);
        }

        for (final Map.Entry<String, WoodOutputNeed> entry : requiredInputs.entrySet()) {
            final WoodOutputNeed dependencyNeed = entry.getValue();
            // The net effect is that the need becomes the larger of its existing value and the
            // total required minus warehouse stock: for 12 planks required, 4 in stock and an
            // existing need of 5, the deficit is 3 and the need grows to 8. Stock is counted here
            // without the sync cache.
            final int existingNeed = needs.get(entry.getKey()) == null ? 0 : needs.get(entry.getKey()).itemDeficit;
            final int deficit = dependencyNeed.itemDeficit
                - countInWarehouses(colony, dependencyNeed.template)
                - existingNeed;
            if (deficit > 0) {
                mergeNeed(needs, dependencyNeed.template.copyWithCount(1), deficit);
            }
        }
    }

    /**
     * Records, for a target, how many of each craftable ingredient its recipe needs, then recurses
     * into those ingredients with the scaled amount. Ingredients that resolve to no crafter are
     * neither recorded nor walked.
     */
    private static void collectDependencyInputs(
        final ServerLevel level,
        final ItemStack target,
        final int neededItems,
        final Map<CrafterKind, List<CrafterContext>> contextsByKind,
        final Map<String, WoodOutputNeed> requiredInputs,
        final Set<String> visiting,
        final int depth) {
        // Zero or negative amounts and chains deeper than the cap add nothing.
        if (target.isEmpty() || neededItems <= 0 || depth > MAX_RECIPE_CHAIN_DEPTH) {
            return;
        }
        final String targetKey = stackKey(target);
        // The visiting set guards against cycles on the current path only; the key is removed on
        // return, so another branch may walk the same item.
        if (!visiting.add(targetKey)) {
            return;
        }

        final ResolvedCraft resolved = CRAFTER_RESOLVER.resolve(level, target, contextsByKind);
        if (!resolved.isResolved()) {
            visiting.remove(targetKey);
            return;
        }

        // Uses the resolver's primary storage, the first admitted context's recipe; an output
        // count below 1 is treated as 1.
        final int outputCount = Math.max(1, resolved.primaryStorage.getPrimaryOutput().getCount());
        // Rounds up: 10 items from a recipe yielding 4 need 3 crafts.
        final int crafts = (int) Math.ceil((double) neededItems / outputCount);
        for (final ItemStorage input : resolved.primaryStorage.getCleanedInput()) {
            final ItemStack ingredient = input.getItemStack().copyWithCount(1);
            if (ingredient.isEmpty()) {
                continue;
            }
            // Per-craft amount times crafts, with at least 1 per input: 6 planks per craft over 3
            // crafts requires 18.
            final int required = Math.max(1, input.getAmount()) * crafts;
            final ResolvedCraft inputCraft = CRAFTER_RESOLVER.resolve(level, ingredient, contextsByKind);
            if (inputCraft.isResolved()) {
                mergeNeed(requiredInputs, ingredient, required);
                collectDependencyInputs(level, ingredient, required, contextsByKind, requiredInputs, visiting, depth + 1);
            }
        }

        visiting.remove(targetKey);
    }

    /**
     * @return false if the request could not be cancelled (wrong state, etc.) — caller must not treat the need as "covered".
     */
    private static boolean tryCancelRequest(final IColony colony, @Nullable final IToken<?> token) {
        // A missing token, unknown request or inactive request counts as done, so callers can drop
        // their entry.
        if (token == null) {
            return true;
        }
        try {
            final IRequest<?> request = colony.getRequestManager().getRequestForToken(token);
            if (request == null) {
                return true;
            }
            if (!isActiveRequest(request)) {
                return true;
            }
            // Requests past CREATED or REPORTED are left running and reported as not cancelled.
            if (!isAutomationExternallyCancellable(request)) {
                MinecoloniesLive.LOGGER.debug(
                    "AutoCrafterRecipeSync: defer cancel {} (state={}) — request already assigned or in progress",
                    token, request.getState());
                return false;
            }
            colony.getRequestManager().updateRequestState(token, RequestState.CANCELLED);
            return true;
        } catch (final Exception e) {
            MinecoloniesLive.LOGGER.debug("AutoCrafterRecipeSync: could not cancel request {}", token, e);
            return true;
        }
    }

    /**
     * Only these two states allow cancelling from here; any other active state makes
     * tryCancelRequest return false.
     */
    private static boolean isAutomationExternallyCancellable(final IRequest<?> request) {
        return switch (request.getState()) {
            case CREATED, REPORTED -> true;
            default -> false;
        };
    }

    /**
     * Overwrites any earlier deadline for the same key.
     */
    private static void markTaskCooldown(final CrafterContext context, final String needKey, final long gameTick) {
        TASK_RECREATE_NOT_BEFORE_TICK.put(taskCooldownKey(context, needKey), gameTick + TASK_RECREATE_COOLDOWN_TICKS);
    }

    /**
     * Expired deadlines are removed when checked. Cancelled at tick 1000, the need is blocked
     * until tick 1300; a check at 1300 clears the entry and returns false.
     */
    private static boolean isTaskCoolingDown(final CrafterContext context, final String needKey, final long gameTick) {
        final String key = taskCooldownKey(context, needKey);
        final Long notBefore = TASK_RECREATE_NOT_BEFORE_TICK.get(key);
        if (notBefore == null) {
            return false;
        }
        if (gameTick >= notBefore) {
            // Removes only if the stored deadline is still the one read, so a newer deadline
            // written meanwhile is kept.
            TASK_RECREATE_NOT_BEFORE_TICK.remove(key, notBefore);
            return false;
        }
        return true;
    }

    /**
     * buildingKey already carries any ":craft" or ":smelt" suffix, so cooldowns are per module.
     */
    private static String taskCooldownKey(final CrafterContext context, final String needKey) {
        return context.buildingKey + "|" + needKey;
    }

    /**
     * Open requests and resolver requests include the PublicCrafting tasks this class made;
     * without this check they would come back as new needs. It scans every building's map of every
     * kind in all colonies, so its cost grows with the total number of tracked tasks.
     */
    private static boolean isManagedAutoCraftRequest(final IToken<?> token) {
        for (final Map<String, IToken<?>> byStack : SAWMILL_AUTO_CRAFT_REQUESTS.values()) {
            if (byStack.containsValue(token)) {
                return true;
            }
        }
        for (final Map<String, IToken<?>> byStack : STONEMASON_AUTO_CRAFT_REQUESTS.values()) {
            if (byStack.containsValue(token)) {
                return true;
            }
        }
        for (final Map<String, IToken<?>> byStack : BLACKSMITH_AUTO_CRAFT_REQUESTS.values()) {
            if (byStack.containsValue(token)) {
                return true;
            }
        }
        for (final Map<String, IToken<?>> byStack : SMELTERY_AUTO_CRAFT_REQUESTS.values()) {
            if (byStack.containsValue(token)) {
                return true;
            }
        }
        for (final Map<String, IToken<?>> byStack : MECHANIC_AUTO_CRAFT_REQUESTS.values()) {
            if (byStack.containsValue(token)) {
                return true;
            }
        }
        for (final Map<String, IToken<?>> byStack : GLASSBLOWER_AUTO_CRAFT_REQUESTS.values()) {
            if (byStack.containsValue(token)) {
                return true;
            }
        }
        for (final Map<String, IToken<?>> byStack : COOK_AUTO_CRAFT_REQUESTS.values()) {
            if (byStack.containsValue(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps one PublicCrafting request per need per context. It returns early if the recipe is not
     * admitted, the need is cooling down, or the worker would pick an empty-input recipe; it keeps
     * an active task that is large enough or already being worked on; otherwise it cancels and
     * forgets the old task, or creates a new one when none is recorded.
     */
    private static void ensureAutoCraftTask(
        final IColony colony,
        final CrafterContext context,
        final WoodOutputNeed need,
        final IRecipeStorage storage,
        final SyncBudget budget,
        final long gameTick) {
        if (need.itemDeficit <= 0) {
            return;
        }
        final String needKey = stackKey(need.template);
        final ConcurrentHashMap<String, IToken<?>> byStack = context.autoCraftByStack;

        // A refused recipe returns here without touching any existing task for the need.
        final RecipeAdmission admission = admitRecipe(context.module, storage);
        if (!admission.allowed()) {
            return;
        }
        if (isTaskCoolingDown(context, needKey, gameTick)) {
            return;
        }
        final IToken<?> recipeToken = admission.token();
        final ItemStack out = storage.getPrimaryOutput().copy();
        // A need of 10 with a recipe yielding 4 per craft gives 3 crafts; the request below asks
        // for 3 crafts of that 4-item output.
        final int perCraft = Math.max(1, out.getCount());
        final int crafts = (int) Math.ceil((double) need.itemDeficit / perCraft);
        // The worker may pick a different recipe for the same item than the one admitted, so its
        // pick is checked for empty input too.
        final IRecipeStorage selectedByWorker =
            context.module.getFirstFulfillableRecipe(stack -> ItemStack.isSameItem(stack, out), 1, false);
        if (selectedByWorker != null && selectedByWorker.getCleanedInput().isEmpty()) {
            MinecoloniesLive.LOGGER.warn("Skipping unsafe empty-input auto craft for {}", out.getHoverName().getString());
            return;
        }

        final IToken<?> existing = byStack.get(needKey);
        if (existing != null) {
            try {
                final IRequest<?> prior = colony.getRequestManager().getRequestForToken(existing);
                final PublicCrafting priorCrafting =
                    prior == null ? null : prior.getRequestOfType(PublicCrafting.class).orElse(null);
                // An active task with at least the needed crafts is kept even if the need has
                // shrunk: a task for 3 crafts stays when 2 are needed, but one for 3 is replaced
                // when 5 are needed.
                if (prior != null && isActiveRequest(prior)
                    && priorCrafting != null
                    && priorCrafting.getCount() >= crafts) {
                    return;
                }
                // Already assigned or in progress: left alone, since tryCancelRequest would defer
                // it anyway.
                if (prior != null && isActiveRequest(prior) && !isAutomationExternallyCancellable(prior)) {
                    return;
                }
                // The budget is spent before cancelling, so it is used even when the cancel below
                // is deferred.
                if (!budget.tryMutateTask()) {
                    return;
                }
                if (!tryCancelRequest(colony, existing)) {
                    return;
                }
                markTaskCooldown(context, needKey, gameTick);
            } catch (final IllegalArgumentException ignored) {
                // Unknown token in the colony request manager — just forget it.
            }
            // Removes only if the entry still maps to this token. Also reached when the earlier
            // request is finished or unknown.
            byStack.remove(needKey, existing);
            // No new request is made in this sync; after a normal cancel the cooldown just set
            // delays a replacement by 300 ticks, while an entry dropped through the exception path
            // sets no new cooldown.
            return;
        }

        if (!budget.tryMutateTask()) {
            return;
        }
        // Passing the admitted recipe token ties the request to that recipe; the returned token is
        // stored so later syncs find this task under the need key.
        final IToken<?> requestToken =
            context.building.createRequest(new PublicCrafting(out, crafts, 1, recipeToken), true);
        byStack.put(needKey, requestToken);
    }

    /**
     * Matches by item only, so stacks with different components count together, summed over every
     * warehouse and the colony's supply chests.
     */
    private static int countInWarehouses(final IColony colony, final ItemStack template) {
        return countInWarehousesMatching(colony, stack -> ItemStack.isSameItem(stack, template));
    }

    /**
     * The "item:" prefix keeps these entries apart from stock threshold counts that share the same
     * cache map.
     */
    private static int countInWarehousesCached(final IColony colony, final ItemStack template, final SyncCaches caches) {
        final String key = "item:" + stackKey(template);
        return caches.warehouseCounts.computeIfAbsent(key, ignored -> countInWarehouses(colony, template));
    }

    private static int countInWarehousesMatching(final IColony colony, final Predicate<ItemStack> predicate) {
        int sum = 0;
        for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
            if (building instanceof BuildingWareHouse warehouse) {
                // Asked for Integer.MAX_VALUE items, the call's result is summed as the building's
                // count of matching items.
                sum += InventoryUtils.hasBuildingEnoughElseCount(warehouse, predicate, Integer.MAX_VALUE);
            }
        }
        return sum + SupplyChestRegistry.countMatching(colony, predicate);
    }

    /**
     * The caller chooses the cache key, so different predicates must use different keys.
     */
    private static int countInWarehousesMatchingCached(
        final IColony colony,
        final String cacheKey,
        final Predicate<ItemStack> predicate,
        final SyncCaches caches) {
        return caches.warehouseCounts.computeIfAbsent(cacheKey, ignored -> countInWarehousesMatching(colony, predicate));
    }

    /**
     * Deficits from player-facing resolver requests, builder shortfalls, warehouse-backed unmet open requests and
     * stock buffers.
     */
    private static Map<String, WoodOutputNeed> collectWoodOutputNeeds(final IColony colony, final SyncCaches caches) {
        // Insertion order is kept: resolver requests first, then buildings in map order, then
        // stock buffers; this order decides which needs get teach and task budget first.
        final Map<String, WoodOutputNeed> needs = new LinkedHashMap<>();

        // Resolver requests go first and use boosting, so a later builder shortfall or open
        // request for the same item adds on top of that floor.
        collectPlayerFacingResolverStacks(colony, needs);

        for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
            mergeBuilderDeficits(building, colony, needs, caches);

            for (final Collection<IToken<?>> tokens : building.getOpenRequestsByRequestableType().values()) {
                for (final IToken<?> token : tokens) {
                    final IRequest<?> request = colony.getRequestManager().getRequestForToken(token);
                    // Child requests are skipped, so only the root of a request tree adds to
                    // needs.
                    if (request == null || !isActiveRequest(request) || request.hasParent()) {
                        continue;
                    }
                    // Tasks made by this class are skipped so they do not feed back as needs.
                    if (isManagedAutoCraftRequest(token)) {
                        continue;
                    }
                    final Optional<ItemStack> requestedStack = stackFromRequest(request);
                    if (requestedStack.isEmpty()) {
                        continue;
                    }
                    final ItemStack stack = requestedStack.get().copyWithCount(1);
                    final int warehouse = countInWarehousesCached(colony, stack, caches);
                    final int requested = requestItemPressure(request);
                    // Requested 20 with 12 in stock adds 8.
                    final int contrib = requested - warehouse;
                    if (contrib > 0) {
                        mergeNeed(needs, stack, contrib);
                    } else if (building instanceof AbstractBuildingStructureBuilder && requested > 0) {
                        boostNeedAtLeast(needs, stack, requested);
                    }
                }
            }
        }

        // Stock buffers come last and only raise needs to a floor, so they do not add on top of
        // deficits already found.
        mergeSmartStockBuffers(colony, needs, caches);

        return needs;
    }

    /**
     * For each threshold with a positive minimum and a craft stack, counts matching stock by the
     * threshold's selector and raises the need for the craft stack to the missing amount; nothing
     * happens unless the colony's level is a ServerLevel and buffers are enabled.
     */
    private static void mergeSmartStockBuffers(
        final IColony colony, final Map<String, WoodOutputNeed> needs, final SyncCaches caches) {
        if (!(colony.getWorld() instanceof ServerLevel level)) {
            return;
        }
        final ColonyAutomationSettings settings = ColonyAutomationSettings.get(level);
        final ColonyAutomationSettings.ColonySettings colonySettings = settings.settingsFor(colony.getID());
        if (!colonySettings.stockBuffersEnabled()) {
            return;
        }
        for (final ColonyAutomationSettings.StockThreshold threshold : settings.thresholdsFor(colony.getID())) {
            if (threshold.minimum() <= 0) {
                continue;
            }
            final ItemStack craftStack = ColonyAutomationSettings.craftStack(threshold);
            if (craftStack.isEmpty()) {
                continue;
            }
            final int stocked = countInWarehousesMatchingCached(
                colony, "threshold:" + threshold.selector(), predicateForStockThreshold(threshold), caches);
            // A minimum of 64 with 40 in stock raises the need to at least 24.
            final int bufferDeficit = threshold.minimum() - stocked;
            if (bufferDeficit > 0) {
                boostNeedAtLeast(needs, craftStack.copyWithCount(1), bufferDeficit);
            }
        }
    }

    /**
     * A selector starting with "#" names an item tag; anything else is read as an item id, and an
     * id that does not parse matches nothing.
     */
    private static Predicate<ItemStack> predicateForStockThreshold(final ColonyAutomationSettings.StockThreshold threshold) {
        if (threshold.selector().startsWith("#")) {
            final ResourceLocation tagId = ResourceLocation.tryParse(threshold.selector().substring(1));
            if (tagId != null) {
                final TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, tagId);
                return stack -> stack.is(tag);
            }
        }
        // A "#" selector whose tag id does not parse also ends up here, with the whole selector
        // parsed as an item id.
        final ResourceLocation itemId = ResourceLocation.tryParse(threshold.selector());
        if (itemId == null) {
            return stack -> false;
        }
        final net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(itemId);
        return stack -> stack.is(item);
    }

    /**
     * Shortfall is what the builder needs minus what it holds, what is on its way and warehouse
     * stock: needing 64 with 10 held, 20 in delivery and 14 stocked gives 20.
     */
    private static void mergeBuilderDeficits(
        final IBuilding building,
        final IColony colony,
        final Map<String, WoodOutputNeed> needs,
        final SyncCaches caches) {
        if (!(building instanceof AbstractBuildingStructureBuilder structureBuilder)) {
            return;
        }
        for (final BuildingBuilderResource resource : structureBuilder.getNeededResources().values()) {
            final ItemStack stack = resource.getItemStack().copyWithCount(1);
            final int warehouse = countInWarehousesCached(colony, stack, caches);
            final int haveForBuild = resource.getAvailable() + resource.getAmountInDelivery() + warehouse;
            final int shortfall = resource.getAmount() - haveForBuild;
            if (shortfall > 0) {
                mergeNeed(needs, stack, shortfall);
            }
        }
    }

    /**
     * Pulls root requests assigned to the player and retrying resolvers and boosts needs using their item pressure.
     */
    private static void collectPlayerFacingResolverStacks(final IColony colony, final Map<String, WoodOutputNeed> needs) {
        try {
            final IRequestManager requestManager = colony.getRequestManager();
            if (requestManager == null) {
                return;
            }
            final IPlayerRequestResolver playerResolver = requestManager.getPlayerResolver();
            final IRetryingRequestResolver retryingResolver = requestManager.getRetryingRequestResolver();
            // A set, so a request held by both resolvers is read once.
            final Set<IToken<?>> requestTokens = new HashSet<>();
            if (playerResolver != null) {
                requestTokens.addAll(playerResolver.getAllAssignedRequests());
            }
            if (retryingResolver != null) {
                requestTokens.addAll(retryingResolver.getAllAssignedRequests());
            }

            for (final IToken<?> token : requestTokens) {
                IRequest<?> request = requestManager.getRequestForToken(token);
                if (request == null || !isActiveRequest(request) || isManagedAutoCraftRequest(token)) {
                    continue;
                }
                // Walks up to the root request; if a parent token resolves to nothing, the walk
                // stops with null and the request is skipped.
                while (request.hasParent()) {
                    request = requestManager.getRequestForToken(request.getParent());
                    if (request == null) {
                        break;
                    }
                }
                // The root is checked again because it can be inactive or one of this class's
                // tasks even when the child was not.
                if (request == null || !isActiveRequest(request) || isManagedAutoCraftRequest(request.getId())) {
                    continue;
                }
                final IRequest<?> rootRequest = request;
                stackFromRequest(rootRequest).ifPresent(stack -> {
                    if (stack.isEmpty()) {
                        return;
                    }
                    final ItemStack one = stack.copyWithCount(1);
                    final int pressure = requestItemPressure(rootRequest);
                    if (pressure > 0) {
                        // Boost rather than add, so several children reaching the same root add
                        // nothing beyond that root's own pressure.
                        boostNeedAtLeast(needs, one, pressure);
                    }
                });
            }
        } catch (final Exception e) {
            // A failure keeps the needs boosted before it and skips the remaining resolver
            // requests.
            MinecoloniesLive.LOGGER.warn("AutoCrafterRecipeSync: failed to read player/retrying resolver requests", e);
        }
    }

    /**
     * Item count a request stands for, by the first type it holds: the Stack count, 1 for a Tool,
     * crafts times per-craft stack count for crafting (3 crafts of a 4-item stack give 12), the
     * Delivery stack count, else 0.
     */
    private static int requestItemPressure(final IRequest<?> request) {
        final Optional<Stack> asStack = request.getRequestOfType(Stack.class);
        if (asStack.isPresent()) {
            return Math.max(0, asStack.get().getCount());
        }
        if (request.getRequestOfType(Tool.class).isPresent()) {
            return 1;
        }
        final Optional<AbstractCrafting> asCraft = request.getRequestOfType(AbstractCrafting.class);
        if (asCraft.isPresent()) {
            final AbstractCrafting c = asCraft.get();
            final int perCraft = Math.max(1, c.getStack().getCount());
            return Math.max(0, c.getCount() * perCraft);
        }
        return request.getRequestOfType(Delivery.class)
            .map(d -> Math.max(0, d.getStack().getCount()))
            .orElse(0);
    }

    /**
     * Same type priority as requestItemPressure, returning a one-item stack; an empty stack falls
     * through to the next type.
     */
    private static Optional<ItemStack> stackFromRequest(final IRequest<?> request) {
        final Optional<ItemStack> fromStack = request.getRequestOfType(Stack.class)
            .map(s -> s.getStack().copyWithCount(1))
            .filter(s -> !s.isEmpty());
        if (fromStack.isPresent()) {
            return fromStack;
        }
        final Optional<ItemStack> fromCrafting = request.getRequestOfType(AbstractCrafting.class)
            .map(c -> c.getStack().copyWithCount(1))
            .filter(s -> !s.isEmpty());
        if (fromCrafting.isPresent()) {
            return fromCrafting;
        }
        final Optional<ItemStack> fromTool = request.getRequestOfType(Tool.class)
            .flatMap(AutoCrafterRecipeSync::stackFromToolRequest)
            .map(s -> s.copyWithCount(1))
            .filter(s -> !s.isEmpty());
        if (fromTool.isPresent()) {
            return fromTool;
        }
        return request.getRequestOfType(Delivery.class)
            .map(d -> d.getStack().copyWithCount(1))
            .filter(s -> !s.isEmpty());
    }

    /**
     * An explicit result stack wins; otherwise the equipment type and the highest allowed level
     * pick a vanilla item. A pickaxe request with levels 1 to 2 gives tier 2 and "iron_pickaxe";
     * unlisted types give empty.
     */
    private static Optional<ItemStack> stackFromToolRequest(final Tool tool) {
        if (!tool.getResult().isEmpty()) {
            return Optional.of(tool.getResult().copyWithCount(1));
        }

        // Levels are clamped: min at least 0 and max at least min, so levels -1 to -3 give tier 0.
        final String typePath = tool.getEquipmentType().getRegistryName().getPath();
        final int minLevel = Math.max(0, tool.getMinLevel());
        final int maxLevel = Math.max(minLevel, tool.getMaxLevel());
        final int craftTier = maxLevel;

        final String itemPath = switch (typePath) {
            case "pickaxe" -> vanillaTieredEquipmentPath(craftTier, "pickaxe");
            case "axe" -> vanillaTieredEquipmentPath(craftTier, "axe");
            case "shovel" -> vanillaTieredEquipmentPath(craftTier, "shovel");
            case "hoe" -> vanillaTieredEquipmentPath(craftTier, "hoe");
            case "sword" -> vanillaTieredEquipmentPath(craftTier, "sword");
            case "helmet" -> vanillaArmorPath(craftTier, "helmet");
            case "chestplate" -> vanillaArmorPath(craftTier, "chestplate");
            case "leggings" -> vanillaArmorPath(craftTier, "leggings");
            case "boots" -> vanillaArmorPath(craftTier, "boots");
            case "shears" -> "shears";
            case "shield" -> "shield";
            case "flintandsteel" -> "flint_and_steel";
            default -> "";
        };
        if (itemPath.isEmpty()) {
            return Optional.empty();
        }

        final ResourceLocation id = ResourceLocation.tryParse("minecraft:" + itemPath);
        if (id == null) {
            return Optional.empty();
        }
        final net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(id);
        // The registry returns air for ids it lacks, so air here means no such vanilla item.
        return item == Items.AIR ? Optional.empty() : Optional.of(new ItemStack(item));
    }

    /**
     * Tier 0 or below is wooden, 1 stone, 2 iron, 3 diamond, 4 and up netherite.
     */
    private static String vanillaTieredEquipmentPath(final int equipmentLevel, final String suffix) {
        if (equipmentLevel <= 0) {
            return "wooden_" + suffix;
        }
        if (equipmentLevel == 1) {
            return "stone_" + suffix;
        }
        if (equipmentLevel == 2) {
            return "iron_" + suffix;
        }
        if (equipmentLevel == 3) {
            return "diamond_" + suffix;
        }
        return "netherite_" + suffix;
    }

    /**
     * Tier 3 gives diamond, 4 and up netherite, anything lower iron.
     */
    private static String vanillaArmorPath(final int equipmentLevel, final String suffix) {
        if (equipmentLevel >= 4) {
            return "netherite_" + suffix;
        }
        if (equipmentLevel >= 3) {
            return "diamond_" + suffix;
        }
        return "iron_" + suffix;
    }

    /**
     * Used both to skip finished requests when collecting needs and to decide whether a tracked
     * task still holds its need.
     */
    private static boolean isActiveRequest(final IRequest<?> request) {
        return switch (request.getState()) {
            case CANCELLED, COMPLETED, OVERRULED -> false;
            default -> true;
        };
    }

    /**
     * Depth-first: teach missing crafting recipes for this output and every ingredient so multi-step chains work.
     */
    private static void teachRecipeChain(
        final ServerLevel level,
        final ItemStack target,
        final Set<String> visiting,
        final Map<CrafterKind, List<CrafterContext>> contextsByKind,
        final SyncBudget budget,
        final int depth) {
        // The budget is checked before any work, so once it is spent the rest of the walk stops.
        if (target.isEmpty() || depth > MAX_RECIPE_CHAIN_DEPTH || !budget.canTeachRecipe()) {
            return;
        }
        final String visitKey = stackKey(target);
        // Keys stay in the set after return, so within one need's walk each item is visited once
        // even on different branches.
        if (visiting.contains(visitKey)) {
            return;
        }

        final ResolvedCraft resolved = CRAFTER_RESOLVER.resolve(level, target, contextsByKind);
        // Unresolved items are not marked visited, and their inputs are not walked.
        if (!resolved.isResolved()) {
            return;
        }

        visiting.add(visitKey);
        // Every context that resolved is taught the recipe, not only the one that will get the
        // task, so any of them can take it later.
        for (final Map.Entry<CrafterContext, IRecipeStorage> resolvedEntry : resolved.storages.entrySet()) {
            final CrafterContext context = resolvedEntry.getKey();
            final RecipeAdmission admission = admitRecipe(context.module, resolvedEntry.getValue());
            if (!admission.allowed()) {
                continue;
            }
            final IToken<?> token = admission.token();
            // Marked desired even when the budget or addRecipe stops the add, so an auto recipe
            // the module already holds is kept by pruneAutoRecipes.
            context.desiredRecipeTokens.add(token);
            final boolean alreadyHad = context.module.getRecipes().contains(token);
            // When the module lacks the token, a teach is spent before addRecipe, so a refused add
            // still uses one. Only tokens this class added go into autoManaged, so recipes the
            // module already had are not removed by pruneAutoRecipes.
            if (!alreadyHad && budget.tryTeachRecipe() && context.module.addRecipe(token)) {
                context.autoManaged.add(token);
            }
        }

        // Walks only the primary storage's inputs, even if other contexts resolved with different
        // recipes.
        for (final ItemStorage input : resolved.primaryStorage.getCleanedInput()) {
            // The count plays no part in the visit key, which is the item id.
            final ItemStack ingredient = input.getItemStack().copyWithCount(input.getAmount());
            teachRecipeChain(level, ingredient, visiting, contextsByKind, budget, depth + 1);
        }
    }

    /**
     * Marks and reports a token whose registered storage has no cleaned input; unknown tokens
     * return false.
     */
    private static boolean isUnsafeRegisteredRecipe(final IToken<?> token) {
        final IRecipeStorage registered = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
        if (registered == null || !registered.getCleanedInput().isEmpty()) {
            return false;
        }
        UNSAFE_EMPTY_RECIPE_TOKENS.add(token);
        return true;
    }

    /**
     * Search order: the smeltery tries smelting, then blasting, then crafting; other kinds try
     * crafting first, then smelting and blasting if they use furnaces (cook and glassblower); the
     * last resort is a hand-built vanilla recipe for the sawmill, stonemason, blacksmith and
     * mechanic. A glassblower asked for an item with no matching crafting recipe moves on to
     * smelting.
     */
    @Nullable
    private static IRecipeStorage findRecipeStorage(
        final ServerLevel level,
        final ICraftingBuildingModule module,
        final ItemStack target,
        final CrafterKind kind) {
        invalidateRecipeCacheIfNeeded(level);
        // The module class is part of the key because each module filters inputs and checks
        // compatibility its own way.
        final String cacheKey = kind.name() + ":" + module.getClass().getName() + ":" + stackKey(target);
        if (RECIPE_CACHE.containsKey(cacheKey)) {
            return RECIPE_CACHE.get(cacheKey);
        }

        if (kind.prefersSmeltingRecipes()) {
            final IRecipeStorage smelting = findRecipeStorageForType(level, module, target, kind, RecipeType.SMELTING);
            if (smelting != null) {
                RECIPE_CACHE.put(cacheKey, smelting);
                return smelting;
            }

            final IRecipeStorage blasting = findRecipeStorageForType(level, module, target, kind, RecipeType.BLASTING);
            if (blasting != null) {
                RECIPE_CACHE.put(cacheKey, blasting);
                return blasting;
            }
        }

        final IRecipeStorage crafting = findRecipeStorageForType(level, module, target, kind, RecipeType.CRAFTING);
        if (crafting != null) {
            RECIPE_CACHE.put(cacheKey, crafting);
            return crafting;
        }

        if (kind.usesSmeltingRecipes() && !kind.prefersSmeltingRecipes()) {
            final IRecipeStorage smelting = findRecipeStorageForType(level, module, target, kind, RecipeType.SMELTING);
            if (smelting != null) {
                RECIPE_CACHE.put(cacheKey, smelting);
                return smelting;
            }

            final IRecipeStorage blasting = findRecipeStorageForType(level, module, target, kind, RecipeType.BLASTING);
            if (blasting != null) {
                RECIPE_CACHE.put(cacheKey, blasting);
                return blasting;
            }
        }

        final IRecipeStorage fallback = switch (kind) {
            case SAWMILL -> syntheticVanillaWoodRecipeStorage(target);
            case STONEMASON -> syntheticVanillaStoneRecipeStorage(target);
            case BLACKSMITH -> syntheticVanillaBlacksmithRecipeStorage(target);
            case MECHANIC -> syntheticVanillaMechanicRecipeStorage(target);
            case FLETCHER, COOK, BAKER, ALCHEMIST, SMELTERY, GLASSBLOWER, UNKNOWN -> null;
        };
        // A hand-built recipe with no cleaned inputs is neither used nor cached.
        if (fallback != null && !fallback.getCleanedInput().isEmpty()) {
            RECIPE_CACHE.put(cacheKey, fallback);
            return fallback;
        }

        return null;
    }

    @Nullable
    private static <I extends RecipeInput, T extends Recipe<I>> IRecipeStorage findRecipeStorageForType(
        final ServerLevel level,
        final ICraftingBuildingModule module,
        final ItemStack target,
        final CrafterKind kind,
        final RecipeType<T> recipeType) {
        // Candidates come from the output index, with isSameItem checked again. The first storage
        // that passes every check wins, so the choice follows the index's order.
        for (final RecipeHolder<T> holder : recipesFor(level, recipeType, target)) {
            final ItemStack output = holder.value().getResultItem(level.registryAccess());
            if (!ItemStack.isSameItem(output, target)) {
                continue;
            }
            // Recipes GenericRecipe.of cannot convert come back null and are skipped.
            final GenericRecipe generic = (GenericRecipe) GenericRecipe.of(holder, level);
            if (generic == null) {
                continue;
            }
            // Inputs are narrowed to what the module's validator accepts before compatibility is
            // checked.
            final GenericRecipe filtered = (GenericRecipe) GenericRecipeUtils.filterInputs(generic, module.getIngredientValidator());
            if (!module.isRecipeCompatible(filtered)) {
                continue;
            }
            // toRecipeStorage returns null when any slot has no acceptable choice, such as a
            // sawmill slot with no plank of the target's wood family.
            final IRecipeStorage storage = toRecipeStorage(filtered, target, kind);
            if (storage != null && !storage.getCleanedInput().isEmpty()) {
                return storage;
            }
        }
        return null;
    }

    /**
     * Hand-built vanilla stone recipes: stairs take 6 of the base and give 4, slabs 3 give 6,
     * walls 6 give 6; the listed blocks take 4 of their source and give 4, and purpur_pillar takes
     * 2 and gives 2. Non-vanilla items and bases that are not vanilla items give null.
     */
    @Nullable
    private static IRecipeStorage syntheticVanillaStoneRecipeStorage(final ItemStack target) {
        final ResourceLocation id = target.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return null;
        }
        final String path = id.getPath();
        final ItemStack output = target.copy();
        final List<ItemStorage> inputs = new ArrayList<>();

        // "stone_brick_stairs" gives base "stone_bricks", so 6 stone bricks make 4 stairs.
        final String baseForStairs = baseStonePath(path, "_stairs");
        if (baseForStairs != null) {
            return shapedStoneRecipe(output, inputs, baseForStairs, 6, 4);
        }

        final String baseForSlab = baseStonePath(path, "_slab");
        if (baseForSlab != null) {
            return shapedStoneRecipe(output, inputs, baseForSlab, 3, 6);
        }

        final String baseForWall = baseStonePath(path, "_wall");
        if (baseForWall != null) {
            return shapedStoneRecipe(output, inputs, baseForWall, 6, 6);
        }

        final String source = switch (path) {
            case "stone_bricks" -> "stone";
            case "mossy_stone_bricks" -> "stone_bricks";
            case "polished_andesite" -> "andesite";
            case "polished_diorite" -> "diorite";
            case "polished_granite" -> "granite";
            case "polished_deepslate" -> "cobbled_deepslate";
            case "deepslate_bricks" -> "polished_deepslate";
            case "deepslate_tiles" -> "deepslate_bricks";
            case "polished_tuff" -> "tuff";
            case "tuff_bricks" -> "polished_tuff";
            case "polished_blackstone" -> "blackstone";
            case "polished_blackstone_bricks" -> "polished_blackstone";
            case "end_stone_bricks" -> "end_stone";
            case "quartz_bricks" -> "quartz_block";
            case "purpur_pillar" -> "purpur_block";
            default -> null;
        };
        if (source == null) {
            return null;
        }
        return shapedStoneRecipe(output, inputs, source, path.equals("purpur_pillar") ? 2 : 4,
            path.equals("purpur_pillar") ? 2 : 4);
    }

    /**
     * Sets the output count and adds the single input to the given list, both in place; returns
     * null if the input id is not a vanilla item.
     */
    @Nullable
    private static IRecipeStorage shapedStoneRecipe(
        final ItemStack output,
        final List<ItemStorage> inputs,
        final String inputPath,
        final int inputCount,
        final int outputCount) {
        final ItemStack input = vanillaStack(inputPath, inputCount);
        if (input.isEmpty()) {
            return null;
        }
        output.setCount(outputCount);
        inputs.add(new ItemStorage(input, input.getCount()));
        return RecipeStorage.builder().withInputs(inputs).withPrimaryOutput(output).withGridSize(3).build();
    }

    /**
     * Singular brick names map to the plural block, e.g. "stone_brick_stairs" to "stone_bricks",
     * and "quartz" to "quartz_block". Other bases are used as they are, e.g. "andesite_wall" to
     * "andesite".
     */
    @Nullable
    private static String baseStonePath(final String path, final String suffix) {
        if (!path.endsWith(suffix)) {
            return null;
        }
        final String base = path.substring(0, path.length() - suffix.length());
        return switch (base) {
            case "brick" -> "bricks";
            case "quartz" -> "quartz_block";
            case "stone_brick" -> "stone_bricks";
            case "mossy_stone_brick" -> "mossy_stone_bricks";
            case "deepslate_brick" -> "deepslate_bricks";
            case "deepslate_tile" -> "deepslate_tiles";
            case "nether_brick" -> "nether_bricks";
            case "red_nether_brick" -> "red_nether_bricks";
            case "polished_blackstone_brick" -> "polished_blackstone_bricks";
            case "end_stone_brick" -> "end_stone_bricks";
            case "tuff_brick" -> "tuff_bricks";
            default -> base;
        };
    }

    /**
     * Hand-built vanilla wood recipes: a ladder from 7 sticks gives 3, stairs from 6 planks give
     * 4, slabs from 3 planks give 6, planks from 1 log give 4 (2 for bamboo), and signs from 6
     * planks and 1 stick give 3. Other items give null.
     */
    @Nullable
    private static IRecipeStorage syntheticVanillaWoodRecipeStorage(final ItemStack target) {
        final ResourceLocation id = target.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return null;
        }
        final String path = id.getPath();
        final ItemStack output = target.copy();
        final List<ItemStorage> inputs = new ArrayList<>();

        if (path.equals("ladder")) {
            final ItemStack sticks = vanillaStack("stick", 7);
            if (sticks.isEmpty()) {
                return null;
            }
            output.setCount(3);
            inputs.add(new ItemStorage(sticks, sticks.getCount()));
            return RecipeStorage.builder().withInputs(inputs).withPrimaryOutput(output).withGridSize(3).build();
        }

        // The family comes from the id prefix, so "spruce_slab" gives "spruce"; the ladder is
        // handled above because its path has no family.
        final String family = detectWoodFamily(target);
        if (family == null) {
            return null;
        }

        // Bamboo mosaic stairs and slabs take bamboo_mosaic rather than planks.
        if (path.equals(family + "_stairs") || path.equals("bamboo_mosaic_stairs")) {
            final ItemStack planks = vanillaStack(path.equals("bamboo_mosaic_stairs") ? "bamboo_mosaic" : family + "_planks", 6);
            if (planks.isEmpty()) {
                return null;
            }
            output.setCount(4);
            inputs.add(new ItemStorage(planks, planks.getCount()));
        } else if (path.equals(family + "_slab") || path.equals("bamboo_mosaic_slab")) {
            final ItemStack planks = vanillaStack(path.equals("bamboo_mosaic_slab") ? "bamboo_mosaic" : family + "_planks", 3);
            if (planks.isEmpty()) {
                return null;
            }
            output.setCount(6);
            inputs.add(new ItemStorage(planks, planks.getCount()));
        } else if (path.equals(family + "_planks")) {
            // primaryLogPath picks the log-like item for the family.
            final ItemStack log = vanillaStack(primaryLogPath(family), 1);
            if (log.isEmpty()) {
                return null;
            }
            output.setCount("bamboo".equals(family) ? 2 : 4);
            inputs.add(new ItemStorage(log, log.getCount()));
        } else if (path.equals(family + "_sign")) {
            final ItemStack planks = vanillaStack(family + "_planks", 6);
            final ItemStack stick = vanillaStack("stick", 1);
            if (planks.isEmpty() || stick.isEmpty()) {
                return null;
            }
            output.setCount(3);
            inputs.add(new ItemStorage(planks, planks.getCount()));
            inputs.add(new ItemStorage(stick, stick.getCount()));
        } else {
            return null;
        }

        return RecipeStorage.builder().withInputs(inputs).withPrimaryOutput(output).withGridSize(3).build();
    }

    /**
     * Crimson and warped use stems, bamboo uses bamboo_block, and other families use "family_log".
     */
    private static String primaryLogPath(final String family) {
        if ("crimson".equals(family) || "warped".equals(family)) {
            return family + "_stem";
        }
        if ("bamboo".equals(family)) {
            return "bamboo_block";
        }
        return family + "_log";
    }

    /**
     * The registry returns air for unknown ids, so this returns EMPTY for them; callers treat an
     * empty stack as a recipe that cannot be built.
     */
    private static ItemStack vanillaStack(final String path, final int count) {
        final net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", path));
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, count);
    }

    /**
     * Hand-built vanilla blacksmith recipes for tools, armour and some metal items; the output is
     * one item except iron_bars at 16. Netherite items try the upgrade form first, and any input
     * that is not a vanilla item gives null.
     */
    @Nullable
    private static IRecipeStorage syntheticVanillaBlacksmithRecipeStorage(final ItemStack target) {
        final ResourceLocation id = target.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return null;
        }

        final String path = id.getPath();
        final ItemStack output = target.copyWithCount(1);
        final List<ItemStorage> inputs = new ArrayList<>();

        // If the upgrade form fails, a netherite path falls through; the material helpers below
        // return null for netherite, so such items end in null.
        if (path.startsWith("netherite_")) {
            final IRecipeStorage netheriteSmithingStyle = syntheticNetheriteUpgrade(path, output);
            if (netheriteSmithingStyle != null) {
                return netheriteSmithingStyle;
            }
        }

        // Tools: pickaxe and axe take 3 material and 2 sticks, shovel 1 and 2, hoe 2 and 2, sword
        // 2 and 1. Armour: helmet 5, chestplate 8, leggings 7, boots 4.
        final String material = blacksmithToolMaterial(path);
        if (material != null) {
            if (path.endsWith("_pickaxe")) {
                addVanillaInput(inputs, material, 3);
                addVanillaInput(inputs, "stick", 2);
            } else if (path.endsWith("_axe")) {
                addVanillaInput(inputs, material, 3);
                addVanillaInput(inputs, "stick", 2);
            } else if (path.endsWith("_shovel")) {
                addVanillaInput(inputs, material, 1);
                addVanillaInput(inputs, "stick", 2);
            } else if (path.endsWith("_hoe")) {
                addVanillaInput(inputs, material, 2);
                addVanillaInput(inputs, "stick", 2);
            } else if (path.endsWith("_sword")) {
                addVanillaInput(inputs, material, 2);
                addVanillaInput(inputs, "stick", 1);
            } else {
                return null;
            }
        } else {
            final String armorMaterial = blacksmithArmorMaterial(path);
            if (armorMaterial != null) {
                if (path.endsWith("_helmet")) {
                    addVanillaInput(inputs, armorMaterial, 5);
                } else if (path.endsWith("_chestplate")) {
                    addVanillaInput(inputs, armorMaterial, 8);
                } else if (path.endsWith("_leggings")) {
                    addVanillaInput(inputs, armorMaterial, 7);
                } else if (path.endsWith("_boots")) {
                    addVanillaInput(inputs, armorMaterial, 4);
                } else {
                    return null;
                }
            } else {
                switch (path) {
                    case "shield" -> {
                        addVanillaInput(inputs, "oak_planks", 6);
                        addVanillaInput(inputs, "iron_ingot", 1);
                    }
                    case "shears" -> addVanillaInput(inputs, "iron_ingot", 2);
                    case "flint_and_steel" -> {
                        addVanillaInput(inputs, "iron_ingot", 1);
                        addVanillaInput(inputs, "flint", 1);
                    }
                    case "bucket" -> addVanillaInput(inputs, "iron_ingot", 3);
                    case "iron_bars" -> {
                        // Iron bars are the one item here whose output count is not 1.
                        output.setCount(16);
                        addVanillaInput(inputs, "iron_ingot", 6);
                    }
                    case "chain" -> {
                        addVanillaInput(inputs, "iron_ingot", 1);
                        addVanillaInput(inputs, "iron_nugget", 2);
                    }
                    case "cauldron" -> addVanillaInput(inputs, "iron_ingot", 7);
                    case "lantern" -> {
                        addVanillaInput(inputs, "iron_nugget", 8);
                        addVanillaInput(inputs, "torch", 1);
                    }
                    case "soul_lantern" -> {
                        addVanillaInput(inputs, "iron_nugget", 8);
                        addVanillaInput(inputs, "soul_torch", 1);
                    }
                    case "anvil", "chipped_anvil", "damaged_anvil" -> {
                        addVanillaInput(inputs, "iron_block", 3);
                        addVanillaInput(inputs, "iron_ingot", 4);
                    }
                    default -> {
                        return null;
                    }
                }
            }
        }

        // addVanillaInput keeps empty stacks for unknown ids, so any missing item rejects the
        // whole recipe here.
        if (inputs.isEmpty() || inputs.stream().anyMatch(input -> input.getItemStack().isEmpty())) {
            return null;
        }
        return RecipeStorage.builder().withInputs(inputs).withPrimaryOutput(output).withGridSize(3).build();
    }

    @Nullable
    private static IRecipeStorage syntheticNetheriteUpgrade(final String path, final ItemStack output) {
        // "netherite_sword" becomes "diamond_sword", and the recipe is that diamond item plus one
        // netherite ingot. A path without a leading "netherite_" is unchanged and gives null.
        final String diamondCounterpart = path.replaceFirst("^netherite_", "diamond_");
        if (diamondCounterpart.equals(path)) {
            return null;
        }

        final List<ItemStorage> inputs = new ArrayList<>();
        if (path.endsWith("_pickaxe") || path.endsWith("_axe") || path.endsWith("_shovel") || path.endsWith("_hoe") || path.endsWith("_sword")) {
            addVanillaInput(inputs, diamondCounterpart, 1);
            addVanillaInput(inputs, "netherite_ingot", 1);
        } else if (path.endsWith("_helmet") || path.endsWith("_chestplate") || path.endsWith("_leggings") || path.endsWith("_boots")) {
            addVanillaInput(inputs, diamondCounterpart, 1);
            addVanillaInput(inputs, "netherite_ingot", 1);
        } else {
            return null;
        }

        if (inputs.stream().anyMatch(input -> input.getItemStack().isEmpty())) {
            return null;
        }
        return RecipeStorage.builder().withInputs(inputs).withPrimaryOutput(output).withGridSize(3).build();
    }

    @Nullable
    private static String blacksmithToolMaterial(final String path) {
        // matches() tests the whole path, so "iron_pickaxe" fits but "iron_pickaxe_head" does not;
        // only wooden, stone, iron, golden and diamond prefixes get a material.
        if (!path.matches(".*_(pickaxe|axe|shovel|hoe|sword)")) {
            return null;
        }
        if (path.startsWith("wooden_")) {
            return "oak_planks";
        }
        if (path.startsWith("stone_")) {
            return "cobblestone";
        }
        if (path.startsWith("iron_")) {
            return "iron_ingot";
        }
        if (path.startsWith("golden_")) {
            return "gold_ingot";
        }
        if (path.startsWith("diamond_")) {
            return "diamond";
        }
        return null;
    }

    /**
     * Only iron, golden and diamond armour get a material.
     */
    @Nullable
    private static String blacksmithArmorMaterial(final String path) {
        if (!path.matches(".*_(helmet|chestplate|leggings|boots)")) {
            return null;
        }
        if (path.startsWith("iron_")) {
            return "iron_ingot";
        }
        if (path.startsWith("golden_")) {
            return "gold_ingot";
        }
        if (path.startsWith("diamond_")) {
            return "diamond";
        }
        return null;
    }

    /**
     * Hand-built recipes for seven mechanic items (piston, sticky piston, hopper and four rails);
     * the other supported mechanic targets have none. Null if any input is not a vanilla item.
     */
    @Nullable
    private static IRecipeStorage syntheticVanillaMechanicRecipeStorage(final ItemStack target) {
        final ResourceLocation id = target.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return null;
        }
        final String path = id.getPath();
        final ItemStack output = target.copy();
        final List<ItemStorage> inputs = new ArrayList<>();

        switch (path) {
            case "piston" -> {
                output.setCount(1);
                addVanillaInput(inputs, "oak_planks", 3);
                addVanillaInput(inputs, "cobblestone", 4);
                addVanillaInput(inputs, "iron_ingot", 1);
                addVanillaInput(inputs, "redstone", 1);
            }
            case "sticky_piston" -> {
                output.setCount(1);
                addVanillaInput(inputs, "piston", 1);
                addVanillaInput(inputs, "slime_ball", 1);
            }
            case "hopper" -> {
                output.setCount(1);
                addVanillaInput(inputs, "iron_ingot", 5);
                addVanillaInput(inputs, "chest", 1);
            }
            case "rail" -> {
                output.setCount(16);
                addVanillaInput(inputs, "iron_ingot", 6);
                addVanillaInput(inputs, "stick", 1);
            }
            case "powered_rail" -> {
                output.setCount(6);
                addVanillaInput(inputs, "gold_ingot", 6);
                addVanillaInput(inputs, "stick", 1);
                addVanillaInput(inputs, "redstone", 1);
            }
            case "detector_rail" -> {
                output.setCount(6);
                addVanillaInput(inputs, "iron_ingot", 6);
                addVanillaInput(inputs, "stone_pressure_plate", 1);
                addVanillaInput(inputs, "redstone", 1);
            }
            case "activator_rail" -> {
                output.setCount(6);
                addVanillaInput(inputs, "iron_ingot", 6);
                addVanillaInput(inputs, "stick", 2);
                addVanillaInput(inputs, "redstone_torch", 1);
            }
            default -> {
                return null;
            }
        }

        if (inputs.stream().anyMatch(input -> input.getItemStack().isEmpty())) {
            return null;
        }
        return RecipeStorage.builder().withInputs(inputs).withPrimaryOutput(output).withGridSize(3).build();
    }

    /**
     * The amount is stored even when the stack is empty, so callers must check for empty stacks
     * before building.
     */
    private static void addVanillaInput(final List<ItemStorage> inputs, final String path, final int count) {
        final ItemStack input = vanillaStack(path, count);
        inputs.add(new ItemStorage(input, count));
    }

    /**
     * A change in the recipe signature clears both the storage cache and the output index.
     */
    private static void invalidateRecipeCacheIfNeeded(final ServerLevel level) {
        final long signature = recipeCacheSignature(level);
        if (signature != lastRecipeCacheSignature) {
            RECIPE_CACHE.clear();
            RECIPE_OUTPUT_INDEX.invalidate();
            lastRecipeCacheSignature = signature;
        }
    }

    /**
     * Packs three counts into one number: crafting plus smelting shifted 21 bits plus blasting
     * shifted 42 bits. With 1200, 80 and 10 recipes it is 1200 + 80·2^21 + 10·2^42. Counts below
     * 2^21 stay apart; a reload that keeps every count the same leaves the caches as they are.
     */
    private static long recipeCacheSignature(final ServerLevel level) {
        return (long) level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING).size()
            + ((long) level.getRecipeManager().getAllRecipesFor(RecipeType.SMELTING).size() << 21)
            + ((long) level.getRecipeManager().getAllRecipesFor(RecipeType.BLASTING).size() << 42);
    }

    /**
     * Looks up by item only, so the target's count and components play no part.
     */
    private static <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> recipesFor(
        final ServerLevel level, final RecipeType<T> type, final ItemStack target) {
        return RECIPE_OUTPUT_INDEX.recipesFor(level, type, target.getItem());
    }

    /**
     * Per recipe type, a map from output item to recipe holders, built on the first query for a
     * type and dropped when the signature changes.
     */
    private static final class RecipeOutputIndex {
        private long signature = Long.MIN_VALUE;
        private final Map<RecipeType<?>, Map<net.minecraft.world.item.Item, List<RecipeHolder<?>>>> byType = new HashMap<>();

        void invalidate() {
            signature = Long.MIN_VALUE;
            byType.clear();
        }

        @SuppressWarnings("unchecked")
        <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> recipesFor(
            final ServerLevel level, final RecipeType<T> type, final net.minecraft.world.item.Item item) {
            // Checks the signature itself as well, so a lookup sees recipe changes even without a
            // prior call to invalidateRecipeCacheIfNeeded.
            final long current = recipeCacheSignature(level);
            if (current != signature) {
                invalidate();
                signature = current;
            }
            // Each type is indexed once per signature; later queries are map lookups.
            if (!byType.containsKey(type)) {
                indexType(level, type);
            }
            final Map<net.minecraft.world.item.Item, List<RecipeHolder<?>>> byOutput = byType.get(type);
            if (byOutput == null) {
                return List.of();
            }
            // Lists stored under a type key hold only holders of that type, which the cast relies
            // on.
            return (List<RecipeHolder<T>>) (List<?>) byOutput.getOrDefault(item, List.of());
        }

        private void indexType(final ServerLevel level, final RecipeType<?> type) {
            final Map<net.minecraft.world.item.Item, List<RecipeHolder<?>>> byOutput = new HashMap<>();
            for (final RecipeHolder<?> holder : level.getRecipeManager().getAllRecipesFor(type)) {
                final ItemStack out = holder.value().getResultItem(level.registryAccess());
                // Recipes with an empty or air result are left out of the index.
                if (out.isEmpty() || out.getItem() == Items.AIR) {
                    continue;
                }
                byOutput.computeIfAbsent(out.getItem(), ignored -> new ArrayList<>()).add(holder);
            }
            for (final Map.Entry<net.minecraft.world.item.Item, List<RecipeHolder<?>>> e : byOutput.entrySet()) {
                // Unmodifiable, so callers cannot change the shared lists.
                e.setValue(Collections.unmodifiableList(e.getValue()));
            }
            byType.put(type, byOutput);
        }
    }

    /**
     * Turns a filtered generic recipe into a storage with one input per slot, each chosen by
     * chooseIngredient; if any slot yields no choice the whole recipe is rejected. Outputs, grid
     * size and intermediate are copied over.
     */
    @Nullable
    private static IRecipeStorage toRecipeStorage(final GenericRecipe recipe, final ItemStack target, final CrafterKind kind) {
        final String family = detectWoodFamily(target);
        final List<ItemStorage> inputs = new ArrayList<>();
        // The target's wood family, if any, steers the sawmill's choice in each slot.
        for (final List<ItemStack> slot : recipe.getInputs()) {
            final ItemStack chosen = chooseIngredient(slot, family, kind);
            if (chosen == null || chosen.isEmpty()) {
                return null;
            }
            inputs.add(new ItemStorage(chosen.copy(), chosen.getCount()));
        }
        return RecipeStorage.builder()
            .withInputs(inputs)
            .withPrimaryOutput(recipe.getPrimaryOutput().copy())
            .withSecondaryOutputs(recipe.getAdditionalOutputs())
            .withGridSize(recipe.getGridSize())
            .withIntermediate(recipe.getIntermediate())
            .build();
    }

    /**
     * Picks one option from a slot. Only the sawmill requires a typed choice: a single option is
     * taken if it is a supported wood item, and among several it takes one of the target's wood
     * family, or, when the target has no family, the first supported wood item. Other kinds take
     * the first option. For "oak_stairs" with a slot of oak and spruce planks, oak planks are
     * taken.
     */
    @Nullable
    private static ItemStack chooseIngredient(final List<ItemStack> slot, @Nullable final String family, final CrafterKind kind) {
        if (slot.isEmpty()) {
            return null;
        }
        if (slot.size() == 1) {
            return kind.matches(slot.get(0)) || !kind.requiresTypedChoice() ? slot.get(0) : null;
        }
        if (!kind.requiresTypedChoice()) {
            return slot.get(0);
        }
        if (kind == CrafterKind.SAWMILL && family == null) {
            for (final ItemStack option : slot) {
                if (kind.matches(option)) {
                    return option;
                }
            }
            return null;
        }
        // With the kinds as defined, only the sawmill reaches this loop, and a null family has
        // already returned above.
        for (final ItemStack option : slot) {
            if (kind == CrafterKind.SAWMILL && family.equals(detectWoodFamily(option))) {
                return option;
            }
        }
        return null;
    }

    /**
     * A broad test on vanilla ids: any path ending in "_stairs", "_slab" or "_wall" counts, wooden
     * ones such as "oak_slab" included, and so does any path containing "stone", such as
     * "redstone".
     */
    private static boolean isSupportedStoneTarget(final ItemStack stack) {
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        final String path = id.getPath();
        return path.endsWith("_stairs")
            || path.endsWith("_slab")
            || path.endsWith("_wall")
            || path.contains("stone")
            || path.contains("andesite")
            || path.contains("diorite")
            || path.contains("granite")
            || path.contains("deepslate")
            || path.contains("tuff")
            || path.contains("sandstone")
            || path.contains("prismarine")
            || path.contains("quartz")
            || path.contains("brick")
            || path.contains("blackstone")
            || path.contains("basalt")
            || path.contains("purpur")
            || path.equals("calcite")
            || path.equals("dripstone_block")
            || path.equals("magma_block")
            || path.equals("snow");
    }

    /**
     * Vanilla ids only; tool and armour suffixes match every material, including ones with no
     * hand-built recipe.
     */
    private static boolean isSupportedBlacksmithTarget(final ItemStack stack) {
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        final String path = id.getPath();
        return path.endsWith("_pickaxe")
            || path.endsWith("_axe")
            || path.endsWith("_shovel")
            || path.endsWith("_hoe")
            || path.endsWith("_sword")
            || path.endsWith("_helmet")
            || path.endsWith("_chestplate")
            || path.endsWith("_leggings")
            || path.endsWith("_boots")
            || path.equals("shield")
            || path.equals("shears")
            || path.equals("flint_and_steel")
            || path.equals("iron_bars")
            || path.equals("chain")
            || path.equals("cauldron")
            || path.equals("bucket")
            || path.equals("lantern")
            || path.equals("soul_lantern")
            || path.equals("anvil")
            || path.equals("chipped_anvil")
            || path.equals("damaged_anvil");
    }

    /**
     * A fixed list of 24 vanilla ids.
     */
    private static boolean isSupportedMechanicTarget(final ItemStack stack) {
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        return switch (id.getPath()) {
            case "piston",
                "sticky_piston",
                "dispenser",
                "dropper",
                "observer",
                "hopper",
                "rail",
                "powered_rail",
                "detector_rail",
                "activator_rail",
                "minecart",
                "chest_minecart",
                "hopper_minecart",
                "furnace_minecart",
                "tnt_minecart",
                "redstone_torch",
                "redstone_lamp",
                "lever",
                "tripwire_hook",
                "daylight_detector",
                "target",
                "tnt",
                "note_block",
                "jukebox" -> true;
            default -> false;
        };
    }

    /**
     * Also counts sand, red sand, and every stained glass block and pane.
     */
    private static boolean isSupportedGlassblowerTarget(final ItemStack stack) {
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        final String path = id.getPath();
        return path.equals("glass")
            || path.equals("glass_pane")
            || path.equals("glass_bottle")
            || path.equals("tinted_glass")
            || path.equals("sand")
            || path.equals("red_sand")
            || path.endsWith("_stained_glass")
            || path.endsWith("_stained_glass_pane");
    }

    /**
     * Fifteen vanilla ids; besides CrafterKind.SMELTERY, resolve uses this list to move a target
     * to SMELTED_MATERIAL when it has a smelting or blasting recipe.
     */
    private static boolean isSupportedSmelteryTarget(final ItemStack stack) {
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        return switch (id.getPath()) {
            case "stone",
                "smooth_stone",
                "cracked_stone_bricks",
                "smooth_sandstone",
                "smooth_red_sandstone",
                "smooth_quartz",
                "deepslate",
                "cracked_deepslate_bricks",
                "cracked_deepslate_tiles",
                "cracked_polished_blackstone_bricks",
                "nether_bricks",
                "red_nether_bricks",
                "terracotta",
                "brick",
                "nether_brick" -> true;
            default -> false;
        };
    }

    /**
     * Accepts sticks, a few vanilla wood furniture items, the minecolonies rack, bamboo items and
     * the usual variants of a detected wood family. The family test reads the path only, so items
     * of any namespace with such a path count too.
     */
    private static boolean isSupportedWoodTarget(final ItemStack stack) {
        if (stack.is(Items.STICK)) {
            return true;
        }

        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        if (isVanillaWoodFurnitureItem(id)) {
            return true;
        }
        if ("minecolonies".equals(id.getNamespace()) && "rack".equals(id.getPath())) {
            return true;
        }

        final String family = detectWoodFamily(stack);
        if (family == null) {
            return false;
        }

        final String path = id.getPath();
        return path.equals(family + "_planks")
            || path.equals(family + "_slab")
            || path.equals(family + "_stairs")
            || path.equals(family + "_door")
            || path.equals(family + "_trapdoor")
            || path.equals(family + "_fence")
            || path.equals(family + "_fence_gate")
            || path.equals(family + "_sign")
            || path.equals(family + "_hanging_sign")
            || path.equals(family + "_button")
            || path.equals(family + "_pressure_plate")
            || path.equals(family + "_log")
            || path.equals(family + "_wood")
            || path.equals(family + "_stem")
            || path.equals(family + "_hyphae")
            || path.equals(family + "_boat")
            || path.equals(family + "_chest_boat")
            || path.equals("stripped_" + family + "_log")
            || path.equals("stripped_" + family + "_wood")
            || path.equals("stripped_" + family + "_stem")
            || path.equals("stripped_" + family + "_hyphae")
            || path.equals("bamboo_block")
            || path.equals("bamboo_mosaic")
            || path.equals("bamboo_mosaic_slab")
            || path.equals("bamboo_mosaic_stairs")
            || path.equals("bamboo_raft")
            || path.equals("chest_bamboo_raft");
    }

    /**
     * Eight vanilla ids counted as wood furniture.
     */
    private static boolean isVanillaWoodFurnitureItem(final ResourceLocation id) {
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        return switch (id.getPath()) {
            case "crafting_table", "chest", "barrel", "bowl", "bookshelf", "lectern", "composter", "ladder" -> true;
            default -> false;
        };
    }

    /**
     * Returns the family whose name is the whole path, its prefix, or follows "stripped_":
     * "stripped_spruce_log" gives spruce, "bamboo_mosaic" gives bamboo, "stick" gives null. The
     * namespace is ignored.
     */
    @Nullable
    private static String detectWoodFamily(final ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        final String path = id.getPath().toLowerCase(Locale.ROOT);
        for (final String family : WOOD_FAMILIES) {
            if (path.equals(family) || path.startsWith(family + "_") || path.startsWith("stripped_" + family + "_")) {
                return family;
            }
        }
        return null;
    }

    /**
     * The item's registry id only, so all stacks of one item share one key whatever their count or
     * components.
     */
    @NotNull
    private static String stackKey(final ItemStack stack) {
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        return id.toString();
    }

    /**
     * matches says which items a kind works with and guides ingredient choice; requiresTypedChoice
     * is set only for the sawmill, usesSmeltingRecipes for the cook, smeltery and glassblower, and
     * prefersSmeltingRecipes for the smeltery alone.
     */
    private enum CrafterKind {
        FLETCHER {
            @Override boolean matches(final ItemStack stack) { return false; }
            @Override boolean requiresTypedChoice() { return false; }
        },
        COOK {
            @Override boolean matches(final ItemStack stack) { return false; }
            @Override boolean requiresTypedChoice() { return false; }
            @Override boolean usesSmeltingRecipes() { return true; }
        },
        BAKER {
            @Override boolean matches(final ItemStack stack) { return false; }
            @Override boolean requiresTypedChoice() { return false; }
        },
        ALCHEMIST {
            @Override boolean matches(final ItemStack stack) { return false; }
            @Override boolean requiresTypedChoice() { return false; }
        },
        SAWMILL {
            @Override boolean matches(final ItemStack stack) { return isSupportedWoodTarget(stack); }
            @Override boolean requiresTypedChoice() { return true; }
        },
        STONEMASON {
            @Override boolean matches(final ItemStack stack) { return isSupportedStoneTarget(stack); }
            @Override boolean requiresTypedChoice() { return false; }
        },
        BLACKSMITH {
            @Override boolean matches(final ItemStack stack) { return isSupportedBlacksmithTarget(stack); }
            @Override boolean requiresTypedChoice() { return false; }
        },
        SMELTERY {
            @Override boolean matches(final ItemStack stack) { return isSupportedSmelteryTarget(stack); }
            @Override boolean requiresTypedChoice() { return false; }
            @Override boolean usesSmeltingRecipes() { return true; }
        },
        MECHANIC {
            @Override boolean matches(final ItemStack stack) { return isSupportedMechanicTarget(stack); }
            @Override boolean requiresTypedChoice() { return false; }
        },
        GLASSBLOWER {
            @Override boolean matches(final ItemStack stack) { return isSupportedGlassblowerTarget(stack); }
            @Override boolean requiresTypedChoice() { return false; }
            @Override boolean usesSmeltingRecipes() { return true; }
        },
        UNKNOWN {
            @Override boolean matches(final ItemStack stack) { return false; }
            @Override boolean requiresTypedChoice() { return false; }
        };

        abstract boolean matches(ItemStack stack);

        boolean isRecipeAllowed(final GenericRecipe recipe) {
            return matches(recipe.getPrimaryOutput());
        }

        abstract boolean requiresTypedChoice();

        boolean usesSmeltingRecipes() {
            return false;
        }

        boolean prefersSmeltingRecipes() {
            return this == SMELTERY;
        }
    }

    /**
     * Decides which crafter kind makes an item. It classifies the output, gathers facts on each
     * crafting, smelting and blasting recipe yielding it, and for each fact in turn tries the
     * rules in list order; the first rule whose kind has a module admitting a storage wins. If
     * none does, hand-built recipes are tried for the kinds tied to the category.
     */
    private static final class CrafterResolver {
        private final OutputClassifier outputClassifier = new OutputClassifier();
        private final RecipeAnalyzer recipeAnalyzer = new RecipeAnalyzer();
        private final IngredientClassifier ingredientClassifier = new IngredientClassifier();
        private final CraftingCompatibilityChecker compatibilityChecker = new CraftingCompatibilityChecker();
        private final SyntheticRecipeFactory syntheticRecipeFactory = new SyntheticRecipeFactory();
        private final RecipeLookupCache cache = new RecipeLookupCache();
        /**
         * Order matters: for each fact the first matching rule that resolves wins. The sawmill and
         * stonemason rules also need mostly wood or stone ingredients, and the smeltery rule a
         * smelting or blasting recipe; confidence values are carried into the result.
         */
        private final List<CrafterRule> rules = List.of(
            new CrafterRule(CrafterKind.BLACKSMITH, OutputCategory.EQUIPMENT, facts -> true, 100, "equipment output"),
            new CrafterRule(CrafterKind.FLETCHER, OutputCategory.FLETCHING, facts -> true, 95, "fletching output"),
            new CrafterRule(CrafterKind.COOK, OutputCategory.FOOD, facts -> true, 90, "food output"),
            new CrafterRule(CrafterKind.ALCHEMIST, OutputCategory.BREWING, facts -> true, 90, "brewing output"),
            new CrafterRule(CrafterKind.MECHANIC, OutputCategory.REDSTONE_MECHANICAL, facts -> true, 90, "mechanical output"),
            new CrafterRule(CrafterKind.GLASSBLOWER, OutputCategory.GLASS, facts -> true, 90, "glass output"),
            new CrafterRule(CrafterKind.SAWMILL, OutputCategory.WOOD_CONSTRUCTION, facts -> facts.mostlyWood, 80, "wood construction output"),
            new CrafterRule(CrafterKind.STONEMASON, OutputCategory.STONE_CONSTRUCTION, facts -> facts.mostlyStone, 80, "stone construction output"),
            new CrafterRule(CrafterKind.SMELTERY, OutputCategory.SMELTED_MATERIAL,
                facts -> facts.type == RecipeType.SMELTING || facts.type == RecipeType.BLASTING, 75, "smelting output")
        );

        ResolvedCraft resolve(
            final ServerLevel level,
            final ItemStack target,
            final Map<CrafterKind, List<CrafterContext>> contextsByKind) {
            if (target.isEmpty()) {
                return ResolvedCraft.unknown();
            }
            cache.invalidateIfRecipeCountsChanged(level);
            OutputCategory outputCategory = outputClassifier.classify(target);
            final List<RecipeFacts> facts = recipeAnalyzer.findFacts(level, target, ingredientClassifier);
            // A listed smeltery item with a furnace recipe moves to SMELTED_MATERIAL; "stone",
            // which would classify as stone construction, goes to the smeltery rule this way.
            if (isSupportedSmelteryTarget(target)
                && facts.stream().anyMatch(recipeFact -> recipeFact.type == RecipeType.SMELTING || recipeFact.type == RecipeType.BLASTING)) {
                outputCategory = OutputCategory.SMELTED_MATERIAL;
            }

            // Facts come in order crafting, smelting, blasting; for a SMELTED_MATERIAL target only
            // the furnace facts pass the smeltery rule.
            for (final RecipeFacts fact : facts) {
                final OutputCategory factCategory = inferCategory(outputCategory, fact);
                for (final CrafterRule rule : rules) {
                    if (!rule.matches(factCategory, fact)) {
                        continue;
                    }
                    final ResolvedCraft resolved = compatibilityChecker.resolveCompatible(level, target, rule, factCategory, contextsByKind);
                    if (resolved.isResolved()) {
                        cache.putPositive(stackKey(target), resolved);
                        return resolved;
                    }
                }
            }

            // STONE_CONSTRUCTION lists the stonemason then the smeltery, but only the stonemason
            // has hand-built recipes; kinds without them, and the UNKNOWN category, give nothing
            // here.
            for (final CrafterKind kind : outputClassifier.candidateKinds(outputCategory)) {
                final ResolvedCraft fallback = syntheticRecipeFactory.create(level, target, kind, outputCategory, contextsByKind, compatibilityChecker);
                if (fallback.isResolved()) {
                    cache.putPositive(stackKey(target), fallback);
                    return fallback;
                }
            }
            return ResolvedCraft.unknown();
        }

        /**
         * Used only when the output itself is unclassified: furnace recipes give SMELTED_MATERIAL,
         * then mostly wood, mostly stone, mostly glass and any redstone are tried in that order.
         */
        private OutputCategory inferCategory(final OutputCategory outputCategory, final RecipeFacts facts) {
            if (outputCategory != OutputCategory.UNKNOWN) {
                return outputCategory;
            }
            if (facts.type == RecipeType.SMELTING || facts.type == RecipeType.BLASTING) {
                return OutputCategory.SMELTED_MATERIAL;
            }
            if (facts.mostlyWood) {
                return OutputCategory.WOOD_CONSTRUCTION;
            }
            if (facts.mostlyStone) {
                return OutputCategory.STONE_CONSTRUCTION;
            }
            if (facts.mostlyGlass) {
                return OutputCategory.GLASS;
            }
            if (facts.mostlyRedstone) {
                return OutputCategory.REDSTONE_MECHANICAL;
            }
            return OutputCategory.UNKNOWN;
        }
    }

    /**
     * Returns the first category in fixed order whose test fits, so "stone_pickaxe" is EQUIPMENT
     * even though its path contains "stone".
     */
    private static final class OutputClassifier {
        OutputCategory classify(final ItemStack stack) {
            if (isEquipmentOutput(stack)) {
                return OutputCategory.EQUIPMENT;
            }
            if (isFletchingOutput(stack)) {
                return OutputCategory.FLETCHING;
            }
            if (isFoodOutput(stack)) {
                return OutputCategory.FOOD;
            }
            if (isBrewingOutput(stack)) {
                return OutputCategory.BREWING;
            }
            if (isRedstoneMechanicalOutput(stack)) {
                return OutputCategory.REDSTONE_MECHANICAL;
            }
            if (isGlassOutput(stack)) {
                return OutputCategory.GLASS;
            }
            if (isWoodConstructionOutput(stack)) {
                return OutputCategory.WOOD_CONSTRUCTION;
            }
            if (isStoneConstructionOutput(stack)) {
                return OutputCategory.STONE_CONSTRUCTION;
            }
            return OutputCategory.UNKNOWN;
        }

        /**
         * The kinds whose hand-built recipes are tried after all rules fail.
         */
        List<CrafterKind> candidateKinds(final OutputCategory category) {
            return switch (category) {
                case EQUIPMENT -> List.of(CrafterKind.BLACKSMITH);
                case FLETCHING -> List.of(CrafterKind.FLETCHER);
                case FOOD -> List.of(CrafterKind.COOK);
                case BREWING -> List.of(CrafterKind.ALCHEMIST);
                case REDSTONE_MECHANICAL -> List.of(CrafterKind.MECHANIC);
                case GLASS -> List.of(CrafterKind.GLASSBLOWER);
                case WOOD_CONSTRUCTION -> List.of(CrafterKind.SAWMILL);
                case STONE_CONSTRUCTION -> List.of(CrafterKind.STONEMASON, CrafterKind.SMELTERY);
                case SMELTED_MATERIAL -> List.of(CrafterKind.SMELTERY);
                case UNKNOWN -> List.of();
            };
        }

        private boolean isEquipmentOutput(final ItemStack stack) {
            final String path = itemPath(stack);
            return path.endsWith("_pickaxe")
                || path.endsWith("_axe")
                || path.endsWith("_shovel")
                || path.endsWith("_hoe")
                || path.endsWith("_sword")
                || path.endsWith("_helmet")
                || path.endsWith("_chestplate")
                || path.endsWith("_leggings")
                || path.endsWith("_boots")
                || path.equals("shield")
                || path.equals("shears")
                || path.equals("trident");
        }

        private boolean isFletchingOutput(final ItemStack stack) {
            final String path = itemPath(stack);
            return path.equals("bow")
                || path.equals("crossbow")
                || path.equals("arrow")
                || path.equals("spectral_arrow")
                || path.equals("tipped_arrow");
        }

        /**
         * A non-null food property from the item means it counts as food.
         */
        private boolean isFoodOutput(final ItemStack stack) {
            return stack.getItem().getFoodProperties(stack, null) != null;
        }

        private boolean isBrewingOutput(final ItemStack stack) {
            final String path = itemPath(stack);
            return path.equals("potion")
                || path.equals("splash_potion")
                || path.equals("lingering_potion")
                || path.equals("brewing_stand")
                || path.equals("blaze_powder");
        }

        private boolean isRedstoneMechanicalOutput(final ItemStack stack) {
            return isSupportedMechanicTarget(stack);
        }

        private boolean isGlassOutput(final ItemStack stack) {
            return isSupportedGlassblowerTarget(stack);
        }

        private boolean isWoodConstructionOutput(final ItemStack stack) {
            return stack.is(ItemTags.PLANKS)
                || stack.is(ItemTags.LOGS)
                || stack.is(ItemTags.WOODEN_SLABS)
                || stack.is(ItemTags.WOODEN_STAIRS)
                || stack.is(ItemTags.WOODEN_DOORS)
                || stack.is(ItemTags.WOODEN_TRAPDOORS)
                || stack.is(ItemTags.WOODEN_FENCES)
                || stack.is(ItemTags.WOODEN_BUTTONS)
                || stack.is(ItemTags.WOODEN_PRESSURE_PLATES)
                || stack.is(ItemTags.SIGNS)
                || stack.is(ItemTags.HANGING_SIGNS)
                || isVanillaWoodFurnitureItem(stack.getItem().builtInRegistryHolder().key().location())
                || isMineColoniesItem(stack, "rack")
                || isBambooWoodException(stack);
        }

        /**
         * Excluding equipment keeps tools whose paths contain "stone" out. Wooden stairs and slabs
         * would fit the stair and slab tags, but classify tests wood earlier.
         */
        private boolean isStoneConstructionOutput(final ItemStack stack) {
            return !isEquipmentOutput(stack)
                && (stack.is(ItemTags.STONE_BRICKS)
                || stack.is(ItemTags.STAIRS)
                || stack.is(ItemTags.SLABS)
                || stack.is(ItemTags.WALLS)
                || isSupportedStoneTarget(stack));
        }
    }

    /**
     * Collects one fact per recipe of each type that yields the target. With none at all it adds
     * one crafting fact with no inputs, so rules that only test the category can still match; the
     * sawmill and stonemason rules cannot, since their ingredient flags are false for an empty
     * list.
     */
    private static final class RecipeAnalyzer {
        List<RecipeFacts> findFacts(final ServerLevel level, final ItemStack target, final IngredientClassifier ingredientClassifier) {
            final List<RecipeFacts> facts = new ArrayList<>();
            facts.addAll(findFactsForType(level, target, RecipeType.CRAFTING, ingredientClassifier));
            facts.addAll(findFactsForType(level, target, RecipeType.SMELTING, ingredientClassifier));
            facts.addAll(findFactsForType(level, target, RecipeType.BLASTING, ingredientClassifier));
            if (facts.isEmpty()) {
                facts.add(ingredientClassifier.enrich(new RecipeFacts(
                    target.copyWithCount(1),
                    RecipeType.CRAFTING,
                    List.of(),
                    false,
                    false,
                    false,
                    false,
                    false
                )));
            }
            return facts;
        }

        private <I extends RecipeInput, T extends Recipe<I>> List<RecipeFacts> findFactsForType(
            final ServerLevel level,
            final ItemStack target,
            final RecipeType<T> type,
            final IngredientClassifier ingredientClassifier) {
            final List<RecipeFacts> facts = new ArrayList<>();
            for (final RecipeHolder<T> holder : recipesFor(level, type, target)) {
                final ItemStack output = holder.value().getResultItem(level.registryAccess());
                if (!ItemStack.isSameItem(output, target)) {
                    continue;
                }
                final GenericRecipe generic = (GenericRecipe) GenericRecipe.of(holder, level);
                if (generic == null) {
                    continue;
                }
                final List<ItemStack> inputs = new ArrayList<>();
                // Only the first option of each non-empty slot is counted.
                for (final List<ItemStack> slot : generic.getInputs()) {
                    if (!slot.isEmpty()) {
                        inputs.add(slot.get(0).copy());
                    }
                }
                facts.add(ingredientClassifier.enrich(new RecipeFacts(
                    output.copy(),
                    type,
                    inputs,
                    false,
                    false,
                    false,
                    false,
                    false
                )));
            }
            return facts;
        }
    }

    /**
     * Weighs ingredients by count (at least 1 each), and one item may count toward several groups;
     * since isSupportedStoneTarget matches paths containing "stone", redstone counts as stone too.
     * Wood, stone and glass need at least half the total by integer percent; redstone and metal
     * need just one. Inputs of 3 planks, 2 sticks and 4 iron ingots total 9: wood is 5, giving
     * 55%, so mostly wood, and metal is set.
     */
    private static final class IngredientClassifier {
        RecipeFacts enrich(final RecipeFacts facts) {
            int total = 0;
            int wood = 0;
            int stone = 0;
            int glass = 0;
            int redstone = 0;
            int metal = 0;
            for (final ItemStack input : facts.normalizedInputs) {
                final int count = Math.max(1, input.getCount());
                total += count;
                if (isWood(input)) {
                    wood += count;
                }
                if (isStone(input)) {
                    stone += count;
                }
                if (isGlass(input)) {
                    glass += count;
                }
                if (isRedstone(input)) {
                    redstone += count;
                }
                if (isMetal(input)) {
                    metal += count;
                }
            }
            return new RecipeFacts(
                facts.output,
                facts.type,
                facts.normalizedInputs,
                total > 0 && (wood * 100 / total) >= 50,
                total > 0 && (stone * 100 / total) >= 50,
                total > 0 && (glass * 100 / total) >= 50,
                redstone > 0,
                metal > 0
            );
        }

        private boolean isWood(final ItemStack stack) {
            return stack.is(ItemTags.PLANKS)
                || stack.is(ItemTags.LOGS)
                || stack.is(ItemTags.WOODEN_SLABS)
                || stack.is(ItemTags.WOODEN_STAIRS)
                || stack.is(Items.STICK)
                || isTagged(stack, "minecolonies", "sawmill_ingredient")
                || isTagged(stack, "minecolonies", "sawmill_product");
        }

        private boolean isStone(final ItemStack stack) {
            return stack.is(ItemTags.STONE_BRICKS)
                || stack.is(ItemTags.STAIRS)
                || stack.is(ItemTags.SLABS)
                || stack.is(ItemTags.WALLS)
                || isTagged(stack, "minecolonies", "stonemason_ingredient")
                || isTagged(stack, "minecolonies", "stonemason_product")
                || isSupportedStoneTarget(stack);
        }

        private boolean isGlass(final ItemStack stack) {
            return isTagged(stack, "forge", "glass")
                || isTagged(stack, "forge", "glass_panes")
                || isSupportedGlassblowerTarget(stack);
        }

        private boolean isRedstone(final ItemStack stack) {
            return stack.is(Items.REDSTONE)
                || isTagged(stack, "forge", "dusts/redstone")
                || isSupportedMechanicTarget(stack);
        }

        /**
         * Tests the path suffix only: any "_ingot" or "_nugget", plus diamond.
         */
        private boolean isMetal(final ItemStack stack) {
            final String path = itemPath(stack);
            return path.endsWith("_ingot")
                || path.endsWith("_nugget")
                || path.equals("diamond");
        }
    }

    /**
     * For one rule, asks every context of its kind for a storage and keeps those admitRecipe
     * allows, in context order; the first kept becomes the primary storage used for ingredient
     * walks.
     */
    private static final class CraftingCompatibilityChecker {
        ResolvedCraft resolveCompatible(
            final ServerLevel level,
            final ItemStack target,
            final CrafterRule rule,
            final OutputCategory outputCategory,
            final Map<CrafterKind, List<CrafterContext>> contextsByKind) {
            final Map<CrafterContext, IRecipeStorage> storages = new LinkedHashMap<>();
            IRecipeStorage primary = null;
            for (final CrafterContext context : contextsByKind.getOrDefault(rule.kind, List.of())) {
                final IRecipeStorage storage = findRecipeStorage(level, context.module, target, rule.kind);
                if (!admitRecipe(context.module, storage).allowed()) {
                    continue;
                }
                storages.put(context, storage);
                if (primary == null) {
                    primary = storage;
                }
            }
            return primary == null
                ? ResolvedCraft.unknown()
                : new ResolvedCraft(rule.kind, primary, outputCategory, rule.confidence, rule.reason, storages);
        }
    }

    /**
     * Builds one hand-built storage and offers the same object to every context of the kind;
     * contexts whose module refuses it are left out. Confidence is fixed at 10.
     */
    private static final class SyntheticRecipeFactory {
        ResolvedCraft create(
            final ServerLevel level,
            final ItemStack target,
            final CrafterKind kind,
            final OutputCategory outputCategory,
            final Map<CrafterKind, List<CrafterContext>> contextsByKind,
            final CraftingCompatibilityChecker compatibilityChecker) {
            final IRecipeStorage fallback = switch (kind) {
                case SAWMILL -> syntheticVanillaWoodRecipeStorage(target);
                case STONEMASON -> syntheticVanillaStoneRecipeStorage(target);
                case BLACKSMITH -> syntheticVanillaBlacksmithRecipeStorage(target);
                case MECHANIC -> syntheticVanillaMechanicRecipeStorage(target);
                default -> null;
            };
            if (fallback == null || fallback.getCleanedInput().isEmpty()) {
                return ResolvedCraft.unknown();
            }
            final Map<CrafterContext, IRecipeStorage> storages = new LinkedHashMap<>();
            for (final CrafterContext context : contextsByKind.getOrDefault(kind, List.of())) {
                if (accepts(context.module, fallback)) {
                    storages.put(context, fallback);
                }
            }
            return storages.isEmpty()
                ? ResolvedCraft.unknown()
                : new ResolvedCraft(kind, fallback, outputCategory, 10, "synthetic fallback", storages);
        }

        private boolean accepts(final ICraftingBuildingModule module, final IRecipeStorage storage) {
            return admitRecipe(module, storage).allowed();
        }
    }

    /**
     * Drops its recorded results whenever the recipe signature changes; only resolved crafts are
     * recorded.
     */
    private static final class RecipeLookupCache {
        private long signature = Long.MIN_VALUE;
        private final Map<String, ResolvedCraft> positives = new HashMap<>();

        void invalidateIfRecipeCountsChanged(final ServerLevel level) {
            final long newSignature = recipeCacheSignature(level);
            if (newSignature != signature) {
                positives.clear();
                signature = newSignature;
            }
        }

        void putPositive(final String key, final ResolvedCraft craft) {
            if (craft.isResolved()) {
                positives.put(key, craft);
            }
        }
    }

    /**
     * Plain data for one recipe; IngredientClassifier.enrich returns a new instance with the flags
     * set instead of changing this one.
     */
    private static final class RecipeFacts {
        final ItemStack output;
        final RecipeType<?> type;
        final List<ItemStack> normalizedInputs;
        final boolean mostlyWood;
        final boolean mostlyStone;
        final boolean mostlyGlass;
        final boolean mostlyRedstone;
        final boolean hasMetal;

        RecipeFacts(
            final ItemStack output,
            final RecipeType<?> type,
            final List<ItemStack> normalizedInputs,
            final boolean mostlyWood,
            final boolean mostlyStone,
            final boolean mostlyGlass,
            final boolean mostlyRedstone,
            final boolean hasMetal) {
            this.output = output;
            this.type = type;
            this.normalizedInputs = normalizedInputs;
            this.mostlyWood = mostlyWood;
            this.mostlyStone = mostlyStone;
            this.mostlyGlass = mostlyGlass;
            this.mostlyRedstone = mostlyRedstone;
            this.hasMetal = hasMetal;
        }
    }

    /**
     * One map holds both "item:" and "threshold:" keys for this sync.
     */
    private static final class SyncCaches {
        private final Map<String, Integer> warehouseCounts = new HashMap<>();
    }

    private enum OutputCategory {
        EQUIPMENT,
        FLETCHING,
        FOOD,
        BREWING,
        REDSTONE_MECHANICAL,
        GLASS,
        WOOD_CONSTRUCTION,
        STONE_CONSTRUCTION,
        SMELTED_MATERIAL,
        UNKNOWN
    }

    /**
     * A rule matches only when its category equals the inferred one and its predicate accepts the
     * fact.
     */
    private static final class CrafterRule {
        final CrafterKind kind;
        final OutputCategory category;
        final Predicate<RecipeFacts> recipePredicate;
        final int confidence;
        final String reason;

        CrafterRule(
            final CrafterKind kind,
            final OutputCategory category,
            final Predicate<RecipeFacts> recipePredicate,
            final int confidence,
            final String reason) {
            this.kind = kind;
            this.category = category;
            this.recipePredicate = recipePredicate;
            this.confidence = confidence;
            this.reason = reason;
        }

        boolean matches(final OutputCategory outputCategory, final RecipeFacts facts) {
            return category == outputCategory && recipePredicate.test(facts);
        }
    }

    /**
     * storages maps each admitting context to its storage; primaryStorage is the one used to walk
     * ingredients.
     */
    private static final class ResolvedCraft {
        final CrafterKind kind;
        final IRecipeStorage primaryStorage;
        final OutputCategory outputCategory;
        final int confidence;
        final String reason;
        final Map<CrafterContext, IRecipeStorage> storages;

        ResolvedCraft(
            final CrafterKind kind,
            final IRecipeStorage primaryStorage,
            final OutputCategory outputCategory,
            final int confidence,
            final String reason,
            final Map<CrafterContext, IRecipeStorage> storages) {
            this.kind = kind;
            this.primaryStorage = primaryStorage;
            this.outputCategory = outputCategory;
            this.confidence = confidence;
            this.reason = reason;
            this.storages = storages;
        }

        /**
         * Resolved needs a real kind, a primary storage and at least one context.
         */
        boolean isResolved() {
            return kind != CrafterKind.UNKNOWN && primaryStorage != null && !storages.isEmpty();
        }

        /**
         * The empty map from Map.of cannot be changed.
         */
        static ResolvedCraft unknown() {
            return new ResolvedCraft(CrafterKind.UNKNOWN, null, OutputCategory.UNKNOWN, 0, "unknown", Map.of());
        }
    }

    /**
     * Builds a new tag key on each call from the namespace and path.
     */
    private static boolean isTagged(final ItemStack stack, final String namespace, final String path) {
        return stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(namespace, path)));
    }

    private static boolean isMineColoniesItem(final ItemStack stack, final String path) {
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        return "minecolonies".equals(id.getNamespace()) && path.equals(id.getPath());
    }

    /**
     * These bamboo items count as wood construction in addition to the tag tests.
     */
    private static boolean isBambooWoodException(final ItemStack stack) {
        final String path = itemPath(stack);
        return path.equals("bamboo_block")
            || path.equals("bamboo_mosaic")
            || path.equals("bamboo_mosaic_slab")
            || path.equals("bamboo_mosaic_stairs")
            || path.equals("bamboo_raft")
            || path.equals("chest_bamboo_raft");
    }

    /**
     * Path only, with the namespace dropped, so the path tests in OutputClassifier match items of
     * any namespace.
     */
    private static String itemPath(final ItemStack stack) {
        return stack.getItem().builtInRegistryHolder().key().location().getPath();
    }
}
