package viewtag;

/**
 * The two view-tag ids DispatchTask kind 5 applies to its views: timestampTagId gets the time,
 * clearTagId is set to null. -1 means the tag is not used.
 */
public final class ViewTagConfig
{
    public final int timestampTagId;

    public final int clearTagId;

    public ViewTagConfig(int timestampTagId, int clearTagId)
    {
        this.timestampTagId = timestampTagId;
        this.clearTagId = clearTagId;
    }
}
