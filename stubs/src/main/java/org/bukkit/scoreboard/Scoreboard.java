// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    Objective getObjective(String name);

    Team registerNewTeam(String name);

    Team getTeam(String name);

    Team getEntryTeam(String entry);
}
