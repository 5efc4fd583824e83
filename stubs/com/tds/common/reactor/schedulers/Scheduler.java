// Stand-in for the maker's reactor Scheduler: holds the RxJava 1 scheduler that does the work.
package com.tds.common.reactor.schedulers;

public class Scheduler {
    public final rx.Scheduler rxScheduler;

    public Scheduler(rx.Scheduler rxScheduler) {
        this.rxScheduler = rxScheduler;
    }
}
