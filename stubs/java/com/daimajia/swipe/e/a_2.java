/*
 * Stand-in for daimajia swipe's attributes class (not served), under the name that
 * com.daimajia.swipe.d.b_2 calls: a_3 is the mode of the swipe item manager.
 */
package com.daimajia.swipe.e;

public class a_2 {

    public enum a_3 {
        Single, Multiple
    }
}
