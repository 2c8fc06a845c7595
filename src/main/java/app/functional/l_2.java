package app.functional;

/**
 * 带有 1 个参数的回调。
 */
public interface l_2 {

    Object invoke(Object p1);
}
