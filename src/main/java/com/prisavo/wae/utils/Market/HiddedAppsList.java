/*
 * Keeps one process-wide set of hidden package names, shared by every caller through static
 * methods.
 */
package com.prisavo.wae.utils.Market;

import java.util.HashSet;
import java.util.Set;

public class HiddedAppsList {

    private static Set<String> hiddeds = new HashSet<>();

    /**
     * Returns the live set itself, so callers see later changes and can modify it directly.
     */
    public static Set<String> hiddedPackages(){
        return hiddeds;
    }

    /**
     * Adding a name that is already present changes nothing.
     */
    public static void addHiddedApp(String pkname){
        if(!hiddeds.contains(pkname)){
            hiddeds.add(pkname);
        }
    }

    public static void removeHiddedApp(String pkname){
        if(hiddeds.contains(pkname)){
            hiddeds.remove(pkname);

        }
    }
}
