/*
 * Immutable pair of two values, equal when both parts are equal.
 */
package com.fenlerel.msdict.config;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Pair) {
            Pair other = (Pair) o;
            return this.first.equals(other.first) && this.second.equals(other.second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR of the part hashes, so swapped pairs such as ("a","b") and ("b","a") hash the same.
        return first.hashCode() ^ second.hashCode();
    }

    @Override
    public String toString() {
        return "(" + first + "," + second + ")";
    }

}
