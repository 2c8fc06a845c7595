/*
 * Groups four session-based request types for one payment service: begin trade, PIN QR code, PIN
 * price query and end trade.
 */
package com.draronex.dcloud.parameter;

public class PayServiceParameter {

    public static class BeginTradeParameter extends SessionParameter {
        public String SubSys;
        public String PayType;
        /**
         * Amount is a double, so decimal amounts such as 12.5 can be sent.
         */
        public double Amount;
        public String PayAccount;
    }

    public static class GetPinQrcodeParameter extends SessionParameter {
        public String SubSys;
        public double Amount;
    }

    public static class QueryPinPriceParameter extends SessionParameter {
        public String SubSys;
        public String VIN;
    }


    public static class EndTradeParameter extends SessionParameter {
        public String TradeId;
        /**
         * Boxed Boolean, so the value may be left null rather than false.
         */
        public Boolean Canceled;
        public String Message;
    }
}
