/*
 * Routes diagnostic messages by a level fixed at construction. Level 1 turns every message into a
 * DAVM notification with hex content and hands it to the session's notifier. Level 0 writes type-2
 * messages to logcat and passes the rest on. Any other level treats a type-1, code-1 message as a
 * stop-or-restart command and passes messages of other types on. Passing on means context.proceed;
 * messages this handler consumes never reach it. The session is always reached by casting
 * context.rootDir to DiagSession.
 */
package app.notify;

import android.util.Log;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import core.BaseMessage;
import core.DiagMessage;
import core.DiagSession;
import app.message.MessageHandler;

import app.vin.VehicleDbHandlerContext;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class DevMessageHandler implements MessageHandler
{
    public final int level;

    @Override
    public final void dispatch(VehicleDbHandlerContext context, BaseMessage message)
    {
        // All three arms make the same call, and the level is acted on inside handleMessage; the
        // cast throws ClassCastException for a message that is not a DiagMessage.
        switch (level)
        {
            case 1 -> handleMessage(context, (DiagMessage) message);
            case 0 -> handleMessage(context, (DiagMessage) message);
            default -> handleMessage(context, (DiagMessage) message);
        }
    }

    public final void handleMessage(VehicleDbHandlerContext context, DiagMessage message)
    {
        switch (level)
        {
            case 1:
            {
                DAVMNotification notify = DAVMNotification.newInstance();
                notify.setAppId(((DiagSession) context.rootDir).config.getApplicationId());
                notify.setMessageCode(message.code);
                String content = null;
                if (message.length != 0 && message.content != null && message.content.length > 0)
                    content = CommonUtils.byteArrayToHexString(message.content, 0, message.content.length);
                notify.setMessageContent(content);
                notify.setMessageTime(new Date());
                notify.setMessageType(message.type);
                ((DiagSession) context.rootDir).record.notifier.dispatch(notify);
                break;
            }

            case 0:
            {
                if (message.type == 2)
                {
                    String content = null;
                    try
                    {
                        // Null content logs as an empty string. Every Java platform must support
                        // UTF-8, so the catch is only a fallback that logs the exception message
                        // with an [error]: prefix.
                        content = message.content == null ? "" : new String(message.content, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        content = "[error]:" + e.getMessage();
                    }
                    // Codes map to Log priorities in this order: 1 verbose, 2 info, 3 debug, 4
                    // warn, 5 error. Any other code, such as 0 or 6, is logged as a warning with a
                    // [not support level]: prefix.
                    switch (message.code)
                    {
                        case 1:
                            Log.v("DEVMESSAGE", content);
                            break;
                        case 2:
                            Log.i("DEVMESSAGE", content);
                            break;
                        case 3:
                            Log.d("DEVMESSAGE", content);
                            break;
                        case 4:
                            Log.w("DEVMESSAGE", content);
                            break;
                        case 5:
                            Log.e("DEVMESSAGE", content);
                            break;
                        default:
                            content = "[not support level]:" + content;
                            Log.w("DEVMESSAGE", content);
                    }
                }
                else
                {
                    context.proceed(message);
                }
                break;
            }

            default:
                // Type-1 messages with a code other than 1 match neither branch, so they are
                // neither acted on nor passed to proceed.
                if (message.type == 1)
                {
                    if (message.code == 1)
                    {
                        // The first content byte is the result flag: {1} or {0x7F} counts as
                        // success, while {0}, an empty array or null counts as failure.
                        boolean success = message.content != null && message.content.length != 0 ? message.content[0] != 0 : false;
                        // Failure stops the session. Success raises the session's restarting flag
                        // before restart(true) and lowers it once that call returns, so code that
                        // reads the flag during the restart sees true.
                        if (!success)
                        {
                            ((DiagSession) context.rootDir).stop();
                        }
                        else
                        {
                            ((DiagSession) context.rootDir).restarting = true;
                            ((DiagSession) context.rootDir).restart(true);
                            ((DiagSession) context.rootDir).restarting = false;
                        }
                    }
                }
                else
                {
                    context.proceed(message);
                }
        }
    }

    public DevMessageHandler(int level)
    {
        this.level = level;
    }
}
