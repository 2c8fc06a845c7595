package app.functional;

import kotlin.Function;

/**
 * 带有 3 个类型参数的回调。
 * @param <P1> 参数 1 的类型。
 * @param <P2> 参数 2 的类型。
 * @param <P3> 参数 3 的类型。
 * @param <R> 返回值的类型。
 */
public interface Callable3<P1, P2, P3, R>
        extends Function<R> {


    /**
     * Takes no arguments and returns Object. P1 to P3 and R do not appear in this signature.
     */
    Object call();
}
