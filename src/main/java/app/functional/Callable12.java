package app.functional;

import kotlin.Function;

/**
 * 带有 12 个类型参数的回调。
 * @param <P1> 参数 1 的类型。
 * @param <P2> 参数 2 的类型。
 * @param <P3> 参数 3 的类型。
 * @param <P4> 参数 4 的类型。
 * @param <P5> 参数 5 的类型。
 * @param <P6> 参数 6 的类型。
 * @param <P7> 参数 7 的类型。
 * @param <P8> 参数 8 的类型。
 * @param <P9> 参数 9 的类型。
 * @param <P10> 参数 10 的类型。
 * @param <P11> 参数 11 的类型。
 * @param <P12> 参数 12 的类型。
 * @param <R> 返回值的类型。
 */
public interface Callable12<P1, P2, P3, P4, P5, P6,
        P7, P8, P9, P10, P11, P12, R>
        extends Function<R> {

}
