// Stand-in for the maker's reactor Action1: the RxJava 1 action under the maker's name.
package com.tds.common.reactor.functions;

public interface Action1<T> extends rx.functions.Action1<T> {
}
