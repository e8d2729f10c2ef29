/*
 * Stand-in for the pair of the maker's common library (ru.galtatra.common), which is not served:
 * two values held together.
 */
package ru.galtatra.common;

public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
