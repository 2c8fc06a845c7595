/*
 * Shows an ADAS dialog built from an incoming packet and sends the user's button choice back in
 * that same packet. onDavmMessage stores the packet and, for message types 1 and 2, calls
 * showAdas. onDummyMessage goes through the same path with null clients. showAdas reads the title,
 * two content strings and a list of pictures, attaches a fixed button set picked by a layout code,
 * and publishes the result as JSON with code 30. onUserInput accepts key 65532 or any key of the
 * current button set, writes it into the stored packet's header and resends it once a packet has
 * arrived.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.AdasMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

public final class AdasDialogFunction extends BaseProcessor {

    /**
     * Reused from one packet to the next: showAdas clears images, overwrites title and content,
     * and replaces buttons, which onUserInput then checks keys against.
     */
    public AdasMessage adasMessage;
    /**
     * Last packet received; onUserInput writes the chosen key into its header and sends it back,
     * so it must survive until input arrives.
     */
    public PacketFrame request;

    @Override
    public final void onStart(int previousState) {
        //do nothing
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient dc, PacketFrame message, DAVMNotification dn) {
        // Stored before the type check, so a packet of any other type still becomes the one a
        // later key is sent back in, though nothing is shown for it.
        request = message;
        int mt = message.getHeader().getAttributes().getMessageType();
        if (mt == 1) {
            showAdas(message);
        } else if (mt == 2) {
            showAdas(message);
        }
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dc, PacketFrame message, DummyDAVMNotification dn) {
        onDavmMessage((DAVMServiceClient) null, message, (DAVMNotification) null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // With no buttons, every key except 65532 is refused here. This also keeps the loop below
        // from reading a null adasMessage, because 65532 skips that loop.
        if (adasMessage == null || adasMessage.buttons == null || adasMessage.buttons.length == 0) {
            if (userInput.getKey() != 65532) return false;
        }

        // 65532 is accepted whatever the layout. Example: layout 4 has keys 6 and 7, so key 7
        // matches and is sent, while key 2 returns false and nothing is sent.
        boolean knownInput = userInput.getKey() == 65532;
        if (!knownInput) {
            for (DTCMessage.ButtonItem button : adasMessage.buttons) {
                if (userInput.getKey() == button.key) {
                    knownInput = true;
                    break;
                }
            }
        }

        // A known key that arrives before any packet still returns true, but nothing is sent.
        if (knownInput && request != null) {
            request.getHeader().getAttributes().setKey(userInput.getKey());
            sendMessage(request);
        }

        return knownInput;
    }

    @Override
    public final void onStop(int nextState) {
        //do nothing
    }

    public AdasDialogFunction(DiagnosisContext context) {
        super(context, 30, true);
    }

    public final void showAdas(PacketFrame message) {
        // The object is reused, so old pictures are dropped here before the new ones are parsed.
        if (adasMessage != null) {
            adasMessage.images = null;
        } else {
            adasMessage = new AdasMessage();
        }

        adasMessage.title = message.getHeader().getTitle();
        int code = androidx.activity.b_2.e(message);
        ByteReader br = new ByteReader();
        // Data is read in sequence from the data offset: content title, content text, a picture
        // count byte, then a url and tips pair for each picture. This order has to match the
        // packet layout.
        br.reset(message.getData(), message.getDataOffset());
        adasMessage.contentTitle = br.readString("UTF-8");
        adasMessage.contentText = br.readString("UTF-8");
        int imgCount = br.readByte();
        // The array is sized by the count byte, so a count of zero gives an empty array rather
        // than null.
        adasMessage.images = new AdasMessage.PictureInfo[imgCount];
        for (int i = 0; i < imgCount; i++) {
            //url
            //tips
            AdasMessage.PictureInfo picture = new AdasMessage.PictureInfo();
            picture.url = br.readString("UTF-8");
            picture.tips = br.readString("UTF-8");
            adasMessage.images[i] = picture;
        }

        // Stays null for a layout code outside 0 to 10, so the JSON then has no buttons and
        // onUserInput accepts only 65532.
        DTCMessage.ButtonItem[] btns = null;
        //the code selects the button layout
        switch (code) {
            // The keys used across the layouts are OK 1, Cancel 2, Abort 3, Retry 4, Ignore 5, Yes
            // 6, No 7, NextPage 10, PrevPage 11 and Exit 12. onUserInput matches the user's key
            // against these numbers.
            case 0:
                btns = new DTCMessage.ButtonItem[1];
                DTCMessage.ButtonItem btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.OK";
                btn.enabled = true;
                btn.key = 1;
                btns[0] = btn;
                break;
            case 1:
                btns = new DTCMessage.ButtonItem[2];
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.OK";
                btn.enabled = true;
                btn.key = 1;
                btns[0] = btn;
                btns[1] = cancelButton();
                break;
            case 2:
                btns = new DTCMessage.ButtonItem[3];
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.Abort";
                btn.enabled = true;
                btn.key = 3;
                btns[0] = btn;
                btns[1] = retryButton();
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.Ignore";
                btn.enabled = true;
                btn.key = 5;
                btns[2] = btn;
                break;
            case 3:
                btns = new DTCMessage.ButtonItem[3];
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.Yes";
                btn.enabled = true;
                btn.key = 6;
                btns[0] = btn;
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.No";
                btn.enabled = true;
                btn.key = 7;
                btns[1] = btn;
                btns[2] = cancelButton();
                break;
            case 4:
                btns = new DTCMessage.ButtonItem[2];
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.Yes";
                btn.enabled = true;
                btn.key = 6;
                btns[0] = btn;
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.No";
                btn.enabled = true;
                btn.key = 7;
                btns[1] = btn;
                break;
            // Layouts 5, 6 and 7 end with Cancel, and their counterparts 9, 10 and 8 use Exit in
            // the same place.
            case 5:
                btns = new DTCMessage.ButtonItem[]{retryButton(), cancelButton()};
                break;
            case 6:
                btns = new DTCMessage.ButtonItem[]{nextPageButton(), cancelButton()};
                break;
            case 7:
                btns = new DTCMessage.ButtonItem[3];
                btns[0] = nextPageButton();
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.PrevPage";
                btn.enabled = true;
                btn.key = 11;
                btns[1] = btn;
                btns[2] = cancelButton();
                break;
            case 8:
                btns = new DTCMessage.ButtonItem[3];
                btns[0] = nextPageButton();
                btn = new DTCMessage.ButtonItem();
                btn.text = "R.text.PrevPage";
                btn.enabled = true;
                btn.key = 11;
                btns[1] = btn;
                btns[2] = exitButton();
                break;
            case 9:
                btns = new DTCMessage.ButtonItem[]{retryButton(), exitButton()};
                break;
            case 10:
                btns = new DTCMessage.ButtonItem[]{nextPageButton(), exitButton()};
                break;
        }

        adasMessage.buttons = btns;
        // fastjson serializes the whole message, buttons included, and sendBodyAndCode tags it
        // with the same code 30 that is passed to the constructor.
        String json = JSON.toJSONString(adasMessage);
        sendBodyAndCode(json, 30);
    }

    /**
     * Each helper returns a new enabled item, so no two layouts share button objects.
     */
    public final DTCMessage.ButtonItem cancelButton() {
        DTCMessage.ButtonItem btn = new DTCMessage.ButtonItem();
        btn.text = "R.text.Cancel";
        btn.enabled = true;
        btn.key = 2;
        return btn;
    }

    public final DTCMessage.ButtonItem retryButton() {
        DTCMessage.ButtonItem btn = new DTCMessage.ButtonItem();
        btn.text = "R.text.Retry";
        btn.enabled = true;
        btn.key = 4;
        return btn;
    }

    public final DTCMessage.ButtonItem nextPageButton() {
        DTCMessage.ButtonItem btn = new DTCMessage.ButtonItem();
        btn.text = "R.text.NextPage";
        btn.enabled = true;
        btn.key = 10;
        return btn;
    }

    public final DTCMessage.ButtonItem exitButton() {
        DTCMessage.ButtonItem btn = new DTCMessage.ButtonItem();
        btn.text = "R.text.Exit";
        btn.enabled = true;
        btn.key = 12;
        return btn;
    }
}
