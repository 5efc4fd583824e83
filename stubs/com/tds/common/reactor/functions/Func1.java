// Stand-in for the maker's reactor Func1: the RxJava 1 function under the maker's name.
package com.tds.common.reactor.functions;

public interface Func1<T, R> extends rx.functions.Func1<T, R> {
}
