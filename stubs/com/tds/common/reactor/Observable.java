// Stand-in for the maker's reactor Observable: each call hands on to RxJava 1.
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.schedulers.Scheduler;

public class Observable<T> {
    private final rx.Observable<T> source;

    private Observable(rx.Observable<T> source) {
        this.source = source;
    }

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    public static <T> Observable<T> create(final OnSubscribe<T> onSubscribe) {
        return new Observable<T>(rx.Observable.unsafeCreate(new rx.Observable.OnSubscribe<T>() {
            @Override
            public void call(rx.Subscriber<? super T> subscriber) {
                onSubscribe.call(new Subscriber<T>(subscriber));
            }
        }));
    }

    public static <T> Observable<T> just(T value) {
        return new Observable<T>(rx.Observable.just(value));
    }

    public static <T> Observable<T> error(Throwable throwable) {
        return new Observable<T>(rx.Observable.<T>error(throwable));
    }

    public <R> Observable<R> map(Func1<? super T, ? extends R> func) {
        return new Observable<R>(source.map(func));
    }

    public <R> Observable<R> flatMap(final Func1<? super T, ? extends Observable<? extends R>> func) {
        return new Observable<R>(source.flatMap(new rx.functions.Func1<T, rx.Observable<? extends R>>() {
            @Override
            public rx.Observable<? extends R> call(T value) {
                Observable<? extends R> inner = func.call(value);
                return inner.source;
            }
        }));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<T>(source.subscribeOn(scheduler.rxScheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<T>(source.observeOn(scheduler.rxScheduler));
    }

    public void subscribe(Action1<? super T> onNext, Action1<Throwable> onError) {
        source.subscribe(onNext, onError);
    }
}
