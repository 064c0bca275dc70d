/*
 * Generic holder of four values of independent types, passed around as one object. Only the second
 * and third values can be replaced after construction; the first and fourth stay as given.
 */
package com.welbezo.utilities;

/**
 * Four values held together; the second and third can be replaced.
 */
public class Quartet<A, B, C, D> {
    private A a;
    private B b;
    private C c;
    private D d;

    public Quartet(A a, B b, C c, D d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    public void setB(B b) {
        this.b = b;
    }

    public C getC() {
        return c;
    }

    public void setC(C c) {
        this.c = c;
    }

    public D getD() {
        return d;
    }
}
