/*
 * Keeps a per-company cache of prefix groups, where each group code maps to a set of numeric
 * ranges, and answers which groups cover a given prefix. initPrefixGroupList applies updates to
 * the shared map held by CacheDataManager, using getArrayRanges to turn raw range lists into
 * Integer arrays. getListGroupsFromPrefix reads that same map, so lookups only see what earlier
 * updates wrote.
 */
package prefixGroup

import cache.CacheDataManager
import groovy.lang.Singleton
import groovy.util.logging.Log

@Singleton
@Log
class PrefixGroupManager {

    static String DATE_FORMAT = "dd/MM/yyyy HH:mm"

    static Date lastUpdate

    void initPrefixGroupList(Map<String, List<Map>> companyGroups) {
        log.finest("--> initPrefixGroupList:${companyGroups.size()}")

        companyGroups.each { key, prefixGroups ->
            prefixGroups.each { prefixGroup ->
                // si tiene prefixRange 0 quiere decir que se elimina
                if ((prefixGroup.get("prefixRange") as List).size() == 0) {
                    // A deletion for an unknown company or code is ignored.
                    if (CacheDataManager.getPrefixGroups().containsKey(key) && CacheDataManager.getPrefixGroups().get(key).containsKey(prefixGroup.get("code"))) {
                        CacheDataManager.getPrefixGroups().get(key).remove(prefixGroup.get("code"))
                    }
                }
                else {
                    Set ranges = getArrayRanges(prefixGroup.get("prefixRange"))
                    // An existing company keeps its other group codes; only this code's ranges are
                    // replaced.
                    if (CacheDataManager.getPrefixGroups().containsKey(key)) {
                        if (CacheDataManager.getPrefixGroups().get(key).containsKey(prefixGroup.get("code"))) {
                            CacheDataManager.getPrefixGroups().get(key).remove(prefixGroup.get("code"))
                        }

                        Map groups = CacheDataManager.getPrefixGroups().get(key)
                        groups.put(prefixGroup.get("code") as String, ranges)
                        CacheDataManager.getPrefixGroups().put(key as String, groups)
                    } else {
                        // The first group seen for a company creates that company's inner map.
                        HashMap groups = new HashMap()
                        groups.put(prefixGroup.get("code") as String, ranges)
                        CacheDataManager.getPrefixGroups().put(key as String, groups)
                    }
                }
            }
        }

        log.finest("<-- initPrefixGroupList")
    }

    /**
     * Each element is cast to Integer[], and a null input gives an empty set. Equal ranges from
     * separate arrays stay as separate entries, because arrays compare by identity.
     */
    Set<Integer[]> getArrayRanges(Object array) {
        Set<Integer[]> values = new HashSet()

        if (array != null) {
            array.each { Object prefixRange ->
                values.add(prefixRange as Integer[])
            }
        }

        return values
    }

    String[] getListGroupsFromPrefix(String prefix, String companyId) {
        // A non-numeric prefix throws NumberFormatException here.
        Integer prefixInt = Integer.valueOf(prefix)
        List prefixGroups = []
        if (CacheDataManager.getPrefixGroups().containsKey(companyId)) {
            Map companyGroups = CacheDataManager.getPrefixGroups().get(companyId)
            if (companyGroups != null) {
                companyGroups.each { String key, Set<Integer[]> value ->
                    value.find { Integer... range ->
                        if (prefixInt >= range.first() && prefixInt <= range.last()) {
                            // Only the first and last elements bound the range, inclusively:
                            // prefix 34 matches [30, 40] but not [35, 40]. Returning true stops
                            // find, so each key is added at most once.
                            prefixGroups << key
                            return true
                        }
                        return false
                    }
                }
            }
        }
        // The result is empty when the company is unknown or no range matches.
        prefixGroups.toArray() as String[]
    }
}
