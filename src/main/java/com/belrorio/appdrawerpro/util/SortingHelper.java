package com.belrorio.appdrawerpro.util;

/**
 * Renumbering used by the sortItems of the sections, groups and favorites screens.
 */
public class SortingHelper {

    /**
     * Returns the first position at or after walking that is neither taken1 nor taken2, the two
     * positions already given to the moved item and its target.
     */
    public static long getNewPosition(long walking, long taken1, long taken2) {
        long position = walking;
        while (position == taken1 || position == taken2) {
            position++;
        }
        return position;
    }
}
