// Stand-in für die ProgressionAPI: Zugang zur angemeldeten Economy.
package de.branotor.progressionapi.economy;

import java.util.Optional;

public final class EconomyServices {

    private static EconomyApi economy;

    private EconomyServices() {}

    public static Optional<EconomyApi> get() { return Optional.ofNullable(economy); }

    /** null meldet die Economy ab */
    public static void register(EconomyApi api) { economy = api; }
}
