/*
 * Groups three payment response shapes as static nested classes; each extends SessionResult, so
 * each also carries a session ID, a timestamp and a renew time.
 */
package com.draronex.dcloud.result;

public class PayServiceResult {
    public static class QueryPinPriceResult extends SessionResult {
        public double Price;
        public double Balance;
    }

    public static class GetPinQrcodeResult extends SessionResult {
        public String Qrcode;
        public String ImageCode;
    }


    public static class GetTradeStateByQrcodeResult extends SessionResult {
        public String TradeId;
        public String Status;

    }
}
