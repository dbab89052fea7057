// Stand-in for the host (MineColonies): the skills a citizen levels.
package com.minecolonies.api.entity.citizen;

public enum Skill {
    Athletics,
    Dexterity,
    Strength,
    Agility,
    Stamina,
    Mana,
    Adaptability,
    Focus,
    Creativity,
    Knowledge,
    Intelligence
}
