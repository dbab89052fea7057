// Stand-in for the host (MineColonies): a colony's research.
package com.minecolonies.core.research;

public class ResearchManager {
    private final LocalResearchTree researchTree = new LocalResearchTree();

    public LocalResearchTree getResearchTree() {
        return researchTree;
    }
}
