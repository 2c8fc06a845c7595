package app.menu;

/**
 * Base of the package parsers: the package folder to parse, the language (device model) its
 * localized files are looked up by, and the culture to select.
 */
public abstract class PackageParserBase {
    public String path;
    public String language;
    public String culture;

    public PackageParserBase(String path, String language, String culture) {
        this.path = path;
        this.language = language;
        this.culture = culture;
    }
}
