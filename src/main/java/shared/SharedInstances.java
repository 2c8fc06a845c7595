package shared;

import com.draronex.appcore.zoo.ZooProcessor;

/**
 * The zoo processors that serve every frame of their type, so what one frame learns (a trade, a
 * fault code answer) is there for the next: type 4 (payment) and type 8 (fault code data).
 */
public final class SharedInstances {
    public static ZooProcessor payServiceHandler;
    public static ZooProcessor dtcQueryHandler;
}
