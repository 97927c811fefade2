package com.daimajia.swipe.d;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.e.a_2;

import java.util.List;

public interface b_2 {
    /**
     * @return the current mode
     */
    a_2.a_3 d();

    /**
     * @param mode the mode to use
     */
    void a(a_2.a_3 mode);

    boolean d(int position);

    void b();

    /**
     * @return item positions held by this manager
     */
    List<Integer> e();

    /**
     * @return layouts held by this manager
     */
    List<SwipeLayout> c();

    void a(SwipeLayout layout);

    void b(SwipeLayout layout);

    void a(int position);

    void c(int position);

}
