// Stand-in for the maker's reactor Subscriber: hands each event on to an RxJava 1 subscriber.
package com.tds.common.reactor;

public class Subscriber<T> {
    private final rx.Subscriber<? super T> actual;

    Subscriber(rx.Subscriber<? super T> actual) {
        this.actual = actual;
    }

    public void onNext(T value) {
        actual.onNext(value);
    }
}
