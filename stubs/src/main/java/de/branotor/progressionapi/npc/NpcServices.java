// Stand-in für die ProgressionAPI: Zugang zur angemeldeten NpcApi.
package de.branotor.progressionapi.npc;

import java.util.Optional;

public final class NpcServices {

    private static NpcApi npcs;

    private NpcServices() {}

    public static Optional<NpcApi> get() { return Optional.ofNullable(npcs); }

    /** null meldet die NpcApi ab */
    public static void register(NpcApi api) { npcs = api; }
}
