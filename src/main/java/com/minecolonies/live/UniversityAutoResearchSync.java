/*
 * Runs on a fixed server-tick interval and walks every colony in every level that has the
 * automation setting turned on. For each such colony it may start one research. It builds one
 * research catalog per run, ordered shallowest first, and shares it across colonies. For each
 * colony it chooses a player to pay the cost, then tries universities from lowest level to highest
 * and research in catalog order. It stops at the first research that starts or throws.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.api.research.IGlobalResearchTree;
import com.minecolonies.core.colony.buildings.AbstractSchematicProvider;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingUniversity;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * When {@link ColonyAutomationSettings#autoUniversityResearch} is enabled, periodically starts
 * one research at the lowest-level University with free capacity whose requirements and resources are met.
 */
public final class UniversityAutoResearchSync
{
    /**
     * 2000 ticks is every 100 seconds at 20 ticks per second.
     */
    private static final int RESEARCH_AUTOMATION_INTERVAL_TICKS = 2000;

    private UniversityAutoResearchSync()
    {
    }

    @SubscribeEvent
    public static void onServerTickPost(final ServerTickEvent.Post event)
    {
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        if (tick % RESEARCH_AUTOMATION_INTERVAL_TICKS != 0L)
        {
            return;
        }

        // Automation settings are read from the overworld once per run and looked up by colony id.
        ColonyAutomationSettings settings = ColonyAutomationSettings.get(server.overworld());
        IColonyManager colonyManager = IColonyManager.getInstance();
        // The catalog is built once per run, before any colony is visited, and reused for every
        // colony.
        List<IGlobalResearch> catalog = buildSortedResearchCatalog();

        for (ServerLevel level : server.getAllLevels())
        {
            for (IColony colony : colonyManager.getColonies(level))
            {
                if (!settings.autoUniversityResearch(colony.getID()))
                {
                    continue;
                }
                tryStartOneResearch(server, colony, catalog);
            }
        }
    }

    private static void tryStartOneResearch(final MinecraftServer server, final IColony colony, final List<IGlobalResearch> catalog)
    {
        List<BuildingUniversity> universities = listUniversitiesLowLevelFirst(colony);
        if (universities.isEmpty())
        {
            return;
        }

        Player payer = pickPayerForResearch(server, colony);
        if (payer == null)
        {
            return;
        }

        // Counts the research currently in progress across the whole colony, not per university.
        int inProgress = colony.getResearchManager().getResearchTree().getResearchInProgress().size();

        for (BuildingUniversity university : universities)
        {
            // A university is used only when its level exceeds the colony-wide in-progress count.
            // For example, with 2 research in progress, a level 2 university is skipped and a
            // level 3 one is tried.
            if (university.getBuildingLevel() <= inProgress)
            {
                continue;
            }

            for (IGlobalResearch research : catalog)
            {
                if (!research.canResearch(university, colony.getResearchManager().getResearchTree()))
                {
                    continue;
                }
                if (!IGlobalResearchTree.getInstance().isResearchRequirementsFulfilled(research.getResearchRequirements(), colony))
                {
                    continue;
                }
                // Consolidation runs for every candidate that passes both requirement checks,
                // including candidates then rejected by the resource check.
                ResearchCostSupply.consolidateMaterialsForResearch(colony, university, payer, research);
                if (!research.hasEnoughResources(payer, university.getPosition()))
                {
                    continue;
                }

                // A failure while starting is logged and ends this colony's attempt for the run;
                // no other research is tried.
                try
                {
                    colony.getResearchManager().getResearchTree().attemptBeginResearch(payer, colony, university, research);
                }
                catch (RuntimeException e)
                {
                    MinecoloniesLive.LOGGER.error("UniversityAutoResearchSync: attemptBeginResearch failed for colony {} research {} at {}",
                        colony.getID(),
                        research.getId(),
                        university.getPosition(),
                        e);
                    return;
                }

                MinecoloniesLive.LOGGER.debug("UniversityAutoResearchSync: colony {} started research {} ({}) at {}",
                    colony.getID(),
                    research.getId(),
                    research.getBranch(),
                    university.getPosition());
                // At most one research is started per colony per run.
                return;
            }
        }
    }

    /**
     * Universities at level 0 are excluded. The rest are sorted in ascending order of building
     * level, so lower-level buildings are tried first.
     */
    private static List<BuildingUniversity> listUniversitiesLowLevelFirst(final IColony colony)
    {
        List<BuildingUniversity> list = new ArrayList<>();
        for (IBuilding building : colony.getServerBuildingManager().getBuildings().values())
        {
            if (building instanceof BuildingUniversity university && university.getBuildingLevel() > 0)
            {
                list.add(university);
            }
        }
        list.sort(Comparator.comparingInt(AbstractSchematicProvider::getBuildingLevel));
        return list;
    }

    /**
     * Picks the player passed to {@code attemptBeginResearch}. Prefers an online player in the colony's level; otherwise
     * uses a fake player with the colony owner's profile from permissions (if any) or a stable synthetic profile.
     */
    @Nullable
    private static Player pickPayerForResearch(final MinecraftServer server, final IColony colony)
    {
        ServerPlayer real = pickPayingPlayer(server, colony);
        if (real != null)
        {
            return real;
        }
        if (!(colony.getWorld() instanceof ServerLevel colonyLevel))
        {
            return null;
        }
        UUID ownerId = colony.getPermissions().getOwner();
        if (ownerId != null)
        {
            String name = colony.getPermissions().getOwnerName();
            // A missing or empty owner name is replaced by a fixed placeholder so the profile
            // still has a name.
            GameProfile profile = new GameProfile(ownerId, name != null && !name.isEmpty() ? name : "MCLiveResearch");
            return FakePlayerFactory.get(colonyLevel, profile);
        }
        // A name-based UUID from the colony id and dimension is the same on every run, so the same
        // fake player is reused for a given colony.
        UUID syntheticId = UUID.nameUUIDFromBytes(
            ("minecolonieslive:research:" + colony.getID() + ":" + colonyLevel.dimension().location()).getBytes(StandardCharsets.UTF_8));
        return FakePlayerFactory.get(colonyLevel, new GameProfile(syntheticId, "[MCLive]Research"));
    }

    @Nullable
    private static ServerPlayer pickPayingPlayer(final MinecraftServer server, final IColony colony)
    {
        if (!(colony.getWorld() instanceof ServerLevel colonyLevel))
        {
            return null;
        }

        // LinkedHashSet removes players who appear in both lists and keeps the first list's
        // players ahead of the second's.
        LinkedHashSet<Player> ordered = new LinkedHashSet<>();
        ordered.addAll(colony.getImportantMessageEntityPlayers());
        ordered.addAll(colony.getMessagePlayerEntities());
        for (Player player : ordered)
        {
            // Each candidate must be a non-spectator in the colony's own level, compared by
            // reference.
            if (player instanceof ServerPlayer serverPlayer && !serverPlayer.isSpectator() && serverPlayer.level() == colonyLevel)
            {
                return serverPlayer;
            }
        }

        // If no messaged player qualifies, the owner is used when online, not spectating and in
        // the colony's level.
        UUID ownerId = colony.getPermissions().getOwner();
        if (ownerId != null)
        {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            if (owner != null && !owner.isSpectator() && owner.level() == colonyLevel)
            {
                return owner;
            }
        }

        // Last resort: the first online player in the colony's level whose rank there is a colony
        // manager rank.
        for (ServerPlayer candidate : server.getPlayerList().getPlayers())
        {
            if (candidate.isSpectator() || candidate.level() != colonyLevel)
            {
                continue;
            }
            if (colony.getPermissions().getRank(candidate).isColonyManager())
            {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Walks each branch breadth-first, starting from its primary research and following children,
     * so every reachable research is collected once per branch.
     */
    private static List<IGlobalResearch> buildSortedResearchCatalog()
    {
        IGlobalResearchTree tree = IGlobalResearchTree.getInstance();
        List<IGlobalResearch> flat = new ArrayList<>();

        for (ResourceLocation branchId : tree.getBranches())
        {
            ArrayDeque<ResourceLocation> queue = new ArrayDeque<>(tree.getPrimaryResearch(branchId));
            final Set<ResourceLocation> seen = new HashSet<>();
            while (!queue.isEmpty())
            {
                ResourceLocation id = queue.removeFirst();
                // The per-branch seen set skips research reached through more than one parent and
                // stops repeated visits.
                if (!seen.add(id))
                {
                    continue;
                }
                IGlobalResearch research = tree.getResearch(branchId, id);
                // Ids that the tree cannot resolve for the branch are skipped, and so are their
                // children.
                if (research == null)
                {
                    continue;
                }
                flat.add(research);
                queue.addAll(research.getChildren());
            }
        }

        // Sorted by depth, then by sort order; List.sort is stable, so exact ties keep
        // breadth-first order.
        flat.sort(Comparator.comparingInt(IGlobalResearch::getDepth).thenComparingInt(IGlobalResearch::getSortOrder));
        return flat;
    }
}
