/*
 * Runs a machine's messages on its own background HandlerThread. onStart creates the thread and a
 * Handler bound to its looper, and that Handler passes each message to the subclass's
 * handleMessage only while isRunning() holds. onStop quits the thread and waits briefly for it to
 * end. getScheduleHandler gives out the Handler only while running, and
 * getScheduleHandlerIfAvailable turns that refusal into null.
 */
package com.draronex.diagnostic.framework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

public abstract class ScheduleMachine extends BaseMachine {

    private HandlerThread scheduleThread;
    private Handler scheduleHandler;
    private String machineName;

    public String TAG = getClass().getSimpleName();

    public ScheduleMachine(){
        machineName = getClass().getSimpleName();
        // getSimpleName is empty for anonymous classes, so those get this fixed name.
        if(TextUtils.isEmpty(machineName)){
            machineName = "ScheduleMachine";
        }
    }

    public ScheduleMachine(String name){
        // this() first sets the class-based default, which a non-empty name then replaces.
        this();
        if(!TextUtils.isEmpty(name)){
            this.machineName = name;
        }
    }

    public String getMachineName(){
        return machineName;
    }

    public Handler getScheduleHandler() throws Exception {
        boolean isR = isRunning();
        if (isR)
            return scheduleHandler;
        else
            throw new Exception("machine has stopped");
    }

    public Handler getScheduleHandlerIfAvailable(){
        Handler handler = null;
        try{
            handler = this.getScheduleHandler();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return handler;
    }

    public abstract void handleMessage(final Message msg);

    @Override
    public void onStart() {
        // Priority 10 is THREAD_PRIORITY_BACKGROUND, and the thread is named after the machine.
        scheduleThread = new HandlerThread(machineName, 10);
        scheduleThread.start();

        scheduleHandler = new Handler(scheduleThread.getLooper()) {
            @Override
            public final void handleMessage(Message message) {
                super.handleMessage(message);
                try {
                    // The isRunning check drops messages still queued after the machine stopped,
                    // and catching exceptions keeps one failing message from killing the looper
                    // thread.
                    if (ScheduleMachine.this.isRunning())
                        ScheduleMachine.this.handleMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onStop() {
        if (scheduleThread != null) {
            // quit discards pending messages and join waits at most 500 ms; clearing the field
            // lets a later onStart create a fresh thread.
            scheduleThread.quit();
            try {
                scheduleThread.join(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            scheduleThread = null;
        }
    }

}
