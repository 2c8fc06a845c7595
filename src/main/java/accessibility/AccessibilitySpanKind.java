/*
 * Pairs an active-or-not query with empty marker classes, one per span kind (heading, list, text,
 * link, image, button, action), all sharing the abstract SpanKind base.
 */
package accessibility;

public interface AccessibilitySpanKind {
    boolean isActive();

    abstract class SpanKind {}

    final class HeadingSpanKind extends SpanKind {}

    final class ListSpanKind extends SpanKind {}

    final class TextSpanKind extends SpanKind {}

    final class LinkSpanKind extends SpanKind {}

    final class ImageSpanKind extends SpanKind {}

    final class ButtonSpanKind extends SpanKind {}

    final class ActionSpanKind extends SpanKind {}
}
