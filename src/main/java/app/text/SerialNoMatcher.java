package app.text;

/** Base of NumberParser, which takes no member from it. */
public class SerialNoMatcher {
}
