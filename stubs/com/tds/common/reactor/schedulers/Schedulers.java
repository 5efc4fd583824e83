// Stand-in for the maker's reactor Schedulers: RxJava 1's schedulers of the same names.
package com.tds.common.reactor.schedulers;

import java.util.concurrent.Executor;

public class Schedulers {
    public static Scheduler io() {
        return new Scheduler(rx.schedulers.Schedulers.io());
    }

    public static Scheduler from(Executor executor) {
        return new Scheduler(rx.schedulers.Schedulers.from(executor));
    }
}
