/*
 * Holds a java.util.Random instance created when the holder is constructed.
 */
package com.sysaren.linkme.app.network.test;

import java.util.Random;

public class RandomHolder {
    private final Random random;

    public RandomHolder(){
        this.random = new Random();
    }
}
