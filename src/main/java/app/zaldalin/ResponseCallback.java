package app.zaldalin;

import event.NotifyEvent;
import core.BaseMessage;

/**
 * Receives a notify event together with its typed message.
 */
public interface ResponseCallback<MessageType extends BaseMessage> {

    /**
     * 响应消息
     * @param event 事件
     * @param message 消息
     */
    void onMessage(NotifyEvent event, MessageType message);

}
