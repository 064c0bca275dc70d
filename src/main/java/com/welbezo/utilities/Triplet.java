/*
 * Generic holder of three values of independent types, fixed at construction and read back through
 * getters.
 */
package com.welbezo.utilities;

/**
 * Three values held together.
 */
public class Triplet<A, B, C> {
    private A a;
    private B b;
    private C c;

    public Triplet(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    public C getC() {
        return c;
    }
}
