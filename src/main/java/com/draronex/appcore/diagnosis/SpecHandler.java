package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.context.QueueConsumer;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import androidx.activity.b_2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parameter mode
 */
public final class SpecHandler extends BaseProcessor implements QueueConsumer<SpecMessage> {

    public SpecHandler(DiagnosisContext context) {
        // 12 is this handler's message code and must match setCode(12) in accept.
        super(context, 12, true);
    }


    /**
     * This input is held until the next full notification, where its key is used for the unlock
     * and then consumed.
     */
    public UserInput pendingInput;

    /**
     * Minimum  index
     */
    public AtomicInteger minIndex;
    /**
     * Maximum index
     */
    public AtomicInteger maxIndex;

    /**
     * The number of items in the current message
     */
    public int itemCount;

    /**
     * Current spec message
     */
    public SpecMessage specMessage;
    /**
     * Last-selected item
     */
    public int defaultIndex;

    /**
     * The id value of the most recently selected item, -1 for default
     */
    public AtomicInteger pendingSelection;

    /**
     * A message in the pending queue is consumed once by this method,
     * and after consumption the  message is recycled to the global instance pool
     *
     * @param response Diagnosis message to be consumed
     */
    @Override
    public final void accept(SpecMessage response) {
        /* Recover message content */
        String body = response.toJsonString();
        /* Copy content to diagnosis message body */
        context.getDiagnosticMessage().setBody(body);
        // The body string is built before recycle returns the instance to the pool. The
        // specMessage field still points at that recycled instance afterwards.
        context.getDiagnosticMessage().setCode(12);
        /* Notify the frontend of the update */
        context.notifyMessageArrived();

        /* Return the message to the global object pool */
        response.recycle();
    }

    /**
     * Handle diagnosis notifications
     *
     * @param sender   Sender object
     * @param response Response message
     * @param message  Notification message
     */
    @Override
    public final void onDavmMessage(DAVMServiceClient sender, PacketFrame response, DAVMNotification message) {
        // Mode 255 only reports the window range. No body is parsed and nothing is shown.
        int code = response.getHeader().getFormat().getMode();

        /* 255: only report the current window range */
        if (code == 255) {
            int max;
            int min;
            // itemCount comes from the last full message. Example with 25 items: min 30 becomes 0;
            // max 0 becomes 10 (with 4 items it would be 4); max 30 becomes 25.
            if (itemCount > 0) {
                min = minIndex.get();
                max = maxIndex.get();
                if (min >= itemCount) {
                    min = 0;
                }
                if (max < itemCount) {
                    max = (max == 0) ? (itemCount <= 10 ? itemCount : 10) : max;
                } else {
                    max = itemCount;
                }
            } else {
                // With no items, both ends are reported as 0.
                min = max = 0;
            }

            context.unlockByCds(65529, min, max);
        } else {
            minIndex.get();
            maxIndex.get();
            /*Get spec Message object*/
            specMessage = SpecMessage.newInstance();
            /*Encapsulate the title*/
            specMessage.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(response.getHeader().getTitle());
            /*Get the total number of items*/
            itemCount = response.getHeader().getFormat().getCount();

            /*
             * Encapsulation data according to message format
             */

            boolean doSendSpecMessage = true;
            /* Read data flow */
            DTCMessage.ButtonItem item;
            byte[] body = response.getBody();
            ByteUtils.ByteReader br = new ByteUtils.ByteReader();
            br.data = body;
            br.position = response.getBodyIndex();
            //If there are items
            if (itemCount > 0) {

                specMessage.items = null;
                specMessage.items = new ACTMessage.ACTItem[itemCount];
                ACTMessage.ACTItem _item;
                /*
                 * Arrangement format: <Data identification><Name><Value><Unit>
                 */
                for (int i = 0; i < specMessage.items.length; ++i) {
                    _item = new ACTMessage.ACTItem();

                    /* Skip the data identification */
                    try {
                        // The identification bytes are read and discarded. The item id is its
                        // position in the list.
                        br.readBytes();
                        _item.id = i;

                        /* Read the name */
                        _item.name = CommonUtils.deleteSpecifiedCharactersForJsonFast(br.readString("UTF-8"));
                        /* Read the value */
                        _item.value = CommonUtils.deleteSpecifiedCharactersForJsonFast(br.readString("UTF-8"));
                        /* Read the unit */
                        _item.unit = CommonUtils.deleteSpecifiedCharactersForJsonFast(br.readString("UTF-8"));

                        specMessage.items[i] = _item;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed item stops parsing. Later items stay null and no message is
                        // sent, but the unlock below still runs.
                        doSendSpecMessage = false;
                        break;
                    }
                }
            } else {
                /* No items: reset the window range and the selection */
                specMessage.items = new ACTMessage.ACTItem[0];
                // An empty list clears the stored range and pending selection.
                minIndex.set(0);
                maxIndex.set(0);
                pendingSelection.set(-1);
            }
            //0xffff means no default index is given
            if (response.getHeader().getFormat().getSelectedIndex() != 0xffff) {
                // A header index other than 0xffff wins over the pending selection. If neither is
                // present, defaultIndex keeps its previous value.
                defaultIndex = response.getHeader().getFormat().getSelectedIndex();
            } else if (pendingSelection.get() > -1) {
                defaultIndex = pendingSelection.get();
            }//endif
            // The pending selection is cleared after every full message, so it applies only once.
            pendingSelection.set(-1);

            if (doSendSpecMessage) {
                // Buttons and prompt follow the items in the body. They are read only if every
                // item was read.
                int count = b_2.e(response);

                specMessage.buttons = new DTCMessage.ButtonItem[count];

                for (int i = 0; i < count; ++i) {
                    item = new DTCMessage.ButtonItem();
                    item.key = i;
                    item.mask = 0;
                    item.text = CommonUtils.deleteSpecifiedCharactersForJsonFast(br.readString("UTF-8"));
                    item.enabled = br.readByte() != 0;
                    specMessage.buttons[i] = item;
                }

                specMessage.prompt = CommonUtils.deleteSpecifiedCharactersForJsonFast(br.readString("UTF-8"));

                /*
                 * Get the left index of the view range
                 */
                specMessage.winLeftIndex = response.getHeader().getFormat().getPosition();
                /*
                 * Get the right index of the view range
                 */
                specMessage.winRightIndex = defaultIndex;
                CommonUtils.sleep(10L);
                /* Send the message to the front end for rendering. */
                accept(specMessage);
            }//endif
            /*
             * Unlock data
             * Set details  minimum and maximum values
             */
            int winLeft = response.getHeader().getFormat().getPosition();
            // The right value passed to the unlock is the selected index, not a window end.
            int winRight = defaultIndex;

            boolean validInput = pendingInput != null && pendingInput.isValid();
            int key = 65529;
            if (validInput) {
                // Keys -1 and -2 only carry a selection or range and are never used as the unlock
                // key. 65529 is sent instead.
                if (pendingInput.getKey() != -1 && pendingInput.getKey() != -2) {
                    key = pendingInput.getKey();
                }
                pendingInput.consume();
            }//endif

            int min = minIndex.get();
            int max = maxIndex.get();

            // When a range is set, winLeft is clamped into it. With min 5 and max 15, 3 becomes 5
            // and 20 becomes 15.
            if (min > 0 || max > 0) {
                if (winLeft < min) {
                    winLeft = min;
                } else if (winLeft >= max) {
                    winLeft = max;
                }
            }
            /* Unlock it */
            context.unlockByCds(key, winLeft, winRight);
            /* Reset the stored window range and selection */
            if (key == 65532) {
                // Key 65532 clears range, selection and item count, so a later mode-255 request
                // reports 0 to 0.
                minIndex.set(0);
                maxIndex.set(0);
                pendingSelection.set(-1);
                itemCount = 0;
            }//endif
        }
    }

    /***
     * Quick exit
     * @param iresponse response packet
     */
    @Override
    public final void quickExit(PacketFrame iresponse) {
        streamQuickExit(iresponse);
    }

    /**
     * Starting diagnosis
     */
    @Override
    public final void onStart(int code) {
        // The atomics are created only once and keep their values across restarts. defaultIndex is
        // reset on every start.
        if (minIndex == null) {
            minIndex = new AtomicInteger(0);
        }
        if (maxIndex == null) {
            maxIndex = new AtomicInteger(0);
        }
        if (pendingSelection == null) {
            pendingSelection = new AtomicInteger(-1);
        }
        defaultIndex = 0;
    }

    /**
     * End diagnosis
     */
    @Override
    public final void onStop(int code) {
        // Range and selection atomics are left as they are here.
        pendingInput = null;
        itemCount = 0;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient sender, PacketFrame response, DummyDAVMNotification message) {
        onDavmMessage(null, response, null);
    }

    /**
     * Response to user interaction
     *
     * @param response User interaction data
     * @return Response complete
     */
    @Override
    public final boolean onUserInput(UserInput response) {
        // Every input is stored, including the ones consumed right below.
        pendingInput = response;
        boolean ok = (response.getParameters() != null) && (response.getParameters().length > 0);

        if (ok) {
            if (response.getKey() == -1) {
                // Parameters must be decimal integers, or Integer.valueOf throws
                // NumberFormatException.
                pendingSelection.set(Integer.valueOf(response.getParameters()[0]));
                pendingInput.consume();
            } else if (response.getKey() == -2 && response.getParameters().length == 2) {
                minIndex.set(Integer.valueOf(response.getParameters()[0]));
                maxIndex.set(Integer.valueOf(response.getParameters()[1]));
                pendingInput.consume();
            }//endif

            // Keys 0 to 10 with one parameter also record a selection, but the input stays
            // pending. For example, key 3 with ["7"] selects 7 and unlocks with key 3.
            if (response.getKey() >= 0 && response.getKey() <= 10 && response.getParameters().length == 1) {
                pendingSelection.set(Integer.valueOf(response.getParameters()[0]));
            }//endif
        }
        return true;
    }
}
