/*
 * Keeps static, process-wide maps from string keys to sets of integers, doubles, longs or strings.
 */
package data

// Fijarse si se usa
class SetsStorage {
    static Map<String, Set<Integer>> intSets = [:]
    static Map<String, Set<Double>> doubleSets = [:]
    static Map<String, Set<Long>> longSets = [:]
    static Map<String, Set<String>> stringSets = [:]
}
