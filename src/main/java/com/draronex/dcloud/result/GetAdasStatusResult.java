/*
 * ADAS status reply: the server time, the pad serial number and one AdasData per part. Each part
 * holds its bind and end times as strings.
 */
package com.draronex.dcloud.result;

import java.io.Serializable;
import java.util.List;

public class GetAdasStatusResult extends SessionResult {
    public String ServerNow;
    public String PadSerialNo;
    public List<AdasData> Parts;

    public static class AdasData implements Serializable {
        public String PartSerialNo;
        public String BindDateTime;
        public String EndDateTime;
    }
}
