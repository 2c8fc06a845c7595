/*
 * Serves two unrelated roles through three Object fields whose types depend on the constructor.
 * Built with a Context and root dir, it locates vehicle.db and its version file there, copies the
 * bundled asset on first use, and wraps the path in a VdbDatabaseHolder. Built with a
 * ChannelContext and HandlerChain it passes writes, events, activation and deactivation along the
 * chain; built with a DiagSession and MessageWriter, proceed walks the writer's handlers. Each
 * method casts the fields to its role's types, so calling it on the other kind of instance throws
 * ClassCastException.
 */
package app.vin;

import android.content.Context;
import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;

import app.archive.FileUtils;

import app.channel.ChannelContext;
import app.channel.ChannelHandler;
import app.channel.EventListener;
import app.channel.EventSource;

import app.chain.HandlerChain;

import core.BaseMessage;
import device.DeviceChannel;
import core.DiagSession;
import app.message.MessageHandler;
import core.MessageWriter;

import app.stream.StreamSource;
import app.stream.StreamEndpoint;

import dorteza.VdbDatabaseHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

// Depending on the constructor used, holds the vehicle database location or a handler pipeline context.
public final class VehicleDbHandlerContext {

    private static final String VEHICLE_DB_FILE = "vehicle.db";
    private static final String VERSION_FILE = "version";
    /**
     * Written to the version file whenever the database is copied from assets or the version file
     * is missing.
     */
    private static final String BUILD_VERSION = "2.7.1";

    /**
     * rootDir, context and handler hold, per constructor: root dir String, Context,
     * VdbDatabaseHolder; or DiagSession, MessageWriter, DeviceChannel; or HandlerChain,
     * ByteBufAllocator, ChannelContext.
     */
    public Object rootDir;
    public Object context;
    public Object handler;
    /** Installed version, in the VIN database form (VinDatabaseManager.getDatabaseInfo). */
    public String version;

    public VehicleDbHandlerContext() {}

    public VehicleDbHandlerContext(Context context, String rootDir) {
        this.context = context;
        this.rootDir = rootDir;
        // One trailing separator is stripped so /data/vin/ and /data/vin both yield
        // /data/vin/vehicle.db.
        if (rootDir.endsWith(File.separator)) {
            this.rootDir = ((String) this.rootDir).substring(0, ((String) this.rootDir).length() - 1);
        }
        this.handler = new VdbDatabaseHolder(getVehicleDbPath());
    }

    public VehicleDbHandlerContext(DiagSession session, MessageWriter writer, DeviceChannel channel) {
        this.rootDir = session;
        this.context = writer;
        this.handler = channel;
    }

    public VehicleDbHandlerContext(ChannelContext channelContext, HandlerChain handlerChain, ByteBufAllocator allocator) {
        this.rootDir = handlerChain;
        this.context = allocator;
        this.handler = channelContext;
    }

    public final String getVehicleDbPath() {
        return (String) this.rootDir + File.separator + VEHICLE_DB_FILE;
    }


    public final String getVersionFilePath() {
        return (String) this.rootDir + File.separator + VERSION_FILE;
    }

    /**
     * Returns the database path, copying the asset through FileUtils.saveStream when the file is
     * absent, or an empty string if the copy throws IOException. An existing database that lacks a
     * version file is stamped with BUILD_VERSION.
     */
    public final String prepareVehicleDb() {
        String dbPath = getVehicleDbPath();
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            File parentDir = dbFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            try (InputStream is = ((Context) context).getAssets().open(VEHICLE_DB_FILE)) {
                dbPath = FileUtils.saveStream(is, dbPath);
                writeVersion(BUILD_VERSION);
            } catch (IOException e) {
                dbPath = "";
            }
        }
        if (!new File(getVersionFilePath()).exists()) {
            writeVersion(BUILD_VERSION);
        }
        return dbPath;
    }


    public final void writeVersion(String version) {
        FileUtils.writeFile(getVersionFilePath(), version, false, "UTF-8");
    }

    public final void handleWrite(Object message) {
        // A HandlerChain in rootDir is required; with no chain the write is dropped.
        if ((HandlerChain) this.rootDir == null) {
            return;
        }
        HandlerChain handlerChain = (HandlerChain) this.rootDir;
        ChannelHandler handler = null;
        // Walk the chain from its tail towards the head.
        while (handler == null) {
            // index is advanced before use, so from the reset value -1 the first pick is the last
            // item; e.g. with 3 items, i=0,1,2 select items 2,1,0 and i=3 ends the search. Null
            // entries are skipped.
            int i = ((AtomicInteger) handlerChain.index).incrementAndGet();
            if (i >= ((ArrayList) handlerChain.items).size()) {
                handler = null;
                break;
            }
            ArrayList items = (ArrayList) handlerChain.items;
            handler = (ChannelHandler) items.get((items.size() - i) - 1);
        }
        // The found handler must also be an EventSource; after it handles the message the index
        // returns to -1 so the next write starts again at the tail.
        EventSource eventSource = (EventSource) handler;
        if (eventSource != null) {
            eventSource.handleEvent(this, message);
            ((AtomicInteger) ((HandlerChain) this.rootDir).index).set(-1);
            return;
        }
        // With no handler left, the message goes to the channel's stream endpoint, which must be a
        // StreamSource.
        if (message instanceof ByteBuf) {
            int count = -1;
            StreamEndpoint endpoint = ((ChannelContext) this.handler).endpoint;
            ByteBuf buf = (ByteBuf) message;
            StreamSource source = (StreamSource) endpoint;
            boolean open = source.isStarted();
            // count stays -1 only when writing throws: an IOException deactivates the source, any
            // other exception is printed. A source that is not started or has no output stream
            // yields 0, which is not treated as a failure.
            try {
                if (open) {
                    OutputStream os = source.getOutputStream();
                    if (os != null) {
                        byte[] data = ByteBufUtil.getBytes(buf);
                        try {
                            os.write(data);
                            count = data.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    } else {
                        count = 0;
                    }
                } else {
                    count = 0;
                }
            } catch (IOException e) {
                source.deactivate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed write stops the channel context if it is still running.
            if (count < 0 && ((ChannelContext) this.handler).isRunning()) {
                ((ChannelContext) this.handler).stop();
                return;
            }
            return;
        }
        Log.e("HandlerContext", "message type error,must be ByteBuf.");
    }

    public final void dispatch(Object message) {
        if ((HandlerChain) this.rootDir == null) {
            return;
        }
        // dispatch, activate and deactivate each hand off to the chain's next element and then
        // reset the chain, but only when next() returns one.
        EventListener listener = ((HandlerChain) this.rootDir).next();
        if (listener != null) {
            listener.onEvent(this, message);
            ((HandlerChain) this.rootDir).reset();
        }
    }

    public final void proceed(BaseMessage message) {
        MessageHandler handler = null;
        MessageWriter writer = (MessageWriter) this.context;
        // Unlike handleWrite, proceed walks the MessageWriter's items forward: the incremented
        // index is used directly, and reset() follows a dispatch.
        int i = writer.index.incrementAndGet();
        if (i >= writer.items.size()) {
            handler = null;
        } else {
            handler = (MessageHandler) writer.items.get(i);
        }
        if (handler != null) {
            handler.dispatch(this, message);
            ((MessageWriter) this.context).reset();
        }
    }

    public final void activate() {
        if ((HandlerChain) this.rootDir == null) {
            return;
        }
        ChannelHandler handler = ((HandlerChain) this.rootDir).next();
        if (handler != null) {
            handler.activate(this);
            ((HandlerChain) this.rootDir).reset();
        }
    }

    public final void deactivate() {
        if ((HandlerChain) this.rootDir == null) {
            return;
        }
        ChannelHandler handler = ((HandlerChain) this.rootDir).next();
        if (handler != null) {
            handler.deactivate(this);
            ((HandlerChain) this.rootDir).reset();
        }
    }
}
