package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.draronex.dcloud.parameter.PayServiceParameter;
import com.draronex.dcloud.parameter.StringParameter;
import com.draronex.dcloud.result.PayServiceResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.StringResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.ZooSvc;
import com.draronex.diagnostic.framework.ByteUtils;

/**
 * Frame type 4: paying for a PIN through the cloud. One instance serves all frames of the
 * session, so the QR code and trade of one frame are there for the next.
 * Subtypes (strings 0-terminated, amounts as decimal text):
 * 0 price of a PIN (subsystem, VIN); 1 QR code to pay (subsystem, amount);
 * 2 trade state of a QR code (QR code, empty for the last one); 3 begin a trade (subsystem, pay
 * type, amount, pay account); 4 end a trade (trade id, empty for the last one, cancel flag byte,
 * message).
 * Every trade, price and state is the cloud's answer; nothing is paid or granted here.
 */
public final class PayServiceHandler extends ZooProcessor {
    public String qrcode;
    public String tradeId;

    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        final ZooSvc zooSvc = CloudServices.getInstance().getZooSvc();
        switch (type) {
            case 0: {
                final PayServiceParameter.QueryPinPriceParameter parameter = withSession(new PayServiceParameter.QueryPinPriceParameter());
                parameter.SubSys = reader.readUtf8String();
                parameter.VIN = reader.readUtf8String();
                executor.submit(() -> sendResult(zooSvc.queryPinPrice(parameter)));
                break;
            }
            case 1: {
                final PayServiceParameter.GetPinQrcodeParameter parameter = withSession(new PayServiceParameter.GetPinQrcodeParameter());
                parameter.SubSys = reader.readUtf8String();
                parameter.Amount = Double.parseDouble(reader.readUtf8String());
                executor.submit(() -> {
                    StateResult<PayServiceResult.GetPinQrcodeResult> result = zooSvc.getPinQrcode(parameter);
                    if (result != null && result.isSuccess() && result.data != null) {
                        qrcode = result.data.Qrcode;
                    }
                    sendResult(result);
                });
                break;
            }
            case 2: {
                final StringParameter parameter = withSession(new StringParameter());
                String code = reader.readUtf8String();
                parameter.String = TextUtils.isEmpty(code) ? qrcode : code;
                executor.submit(() -> {
                    StateResult<PayServiceResult.GetTradeStateByQrcodeResult> result = zooSvc.getTradeStateByQrcode(parameter);
                    if (result != null && result.isSuccess() && result.data != null) {
                        tradeId = result.data.TradeId;
                    }
                    sendResult(result);
                });
                break;
            }
            case 3: {
                final PayServiceParameter.BeginTradeParameter parameter = withSession(new PayServiceParameter.BeginTradeParameter());
                parameter.SubSys = reader.readUtf8String();
                parameter.PayType = reader.readUtf8String();
                parameter.Amount = Double.parseDouble(reader.readUtf8String());
                parameter.PayAccount = reader.readUtf8String();
                executor.submit(() -> {
                    StateResult<StringResult> result = zooSvc.beginTrade(parameter);
                    if (result != null && result.isSuccess() && result.data != null) {
                        tradeId = result.data.String;
                    }
                    sendResult(result);
                });
                break;
            }
            case 4: {
                final PayServiceParameter.EndTradeParameter parameter = withSession(new PayServiceParameter.EndTradeParameter());
                String id = reader.readUtf8String();
                parameter.TradeId = TextUtils.isEmpty(id) ? tradeId : id;
                parameter.Canceled = reader.readByte() == 1;
                parameter.Message = reader.readUtf8String();
                executor.submit(() -> sendResult(zooSvc.endTrade(parameter)));
                break;
            }
            default:
                sendResponse(65532, 0xFFFE, "");
                break;
        }
    }
}
