package app.functional;

/**
 * 带有 2 个参数的回调。
 */
public interface p_2 {

    Object invoke(Object p1, Object p2);
}
