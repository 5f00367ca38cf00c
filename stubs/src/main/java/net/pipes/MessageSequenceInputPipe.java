// Stand-in for the maker's net library: an input pipe that expects a fixed sequence of messages.
package net.pipes;

import asserts.Verify;

import ioBase.CppInSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import java.util.ArrayList;
import java.util.List;

import net.interfaces.Connection;
import net.interfaces.InputPipe;

import org.jetbrains.annotations.NotNull;

/**
 * Each frame is read as the fields of the next expected class. A handler's initialAction runs
 * before its message is expected (the first one when the pipe is attached). The connection goes to
 * the unexpected-data pipe before the last handler runs, and the sequence stops early when a
 * handler moves the connection to another input pipe.
 */
public abstract class MessageSequenceInputPipe<T extends CppInSerializable> implements InputPipe {
    public interface Handler<M> {
        /** Runs before the handler's message is expected, typically to ask the peer for it. */
        void initialAction();

        void handle(@NotNull M msg);
    }

    @NotNull
    private final Connection connection;
    @NotNull
    private final InputPipe unexpectedDataPipe;
    private final int count;
    @NotNull
    private final List<Step<? extends T>> steps;
    /** Index of the step whose message comes next; guarded by this. */
    private int current = 0;
    private boolean currentStarted = false;

    protected MessageSequenceInputPipe(@NotNull Connection connection, @NotNull InputPipe unexpectedDataPipe, int count) {
        this.connection = connection;
        this.unexpectedDataPipe = unexpectedDataPipe;
        this.count = count;
        this.steps = new ArrayList<>(count);
    }

    protected final synchronized <M extends T> void addMsgClassAndHandler(@NotNull Class<M> msgClass,
                                                                          @NotNull Handler<M> handler) {
        if (steps.size() >= count) {
            Verify.fail(getClass().getName() + " expects " + count + " messages, " + msgClass.getName() + " is one more");
        }
        steps.add(new Step<>(msgClass, handler));
    }

    @Override
    public synchronized void attached() {
        if (steps.size() != count) {
            Verify.warning(getClass().getName() + " expects " + count + " messages but has " + steps.size() + " handlers");
        }
        startCurrent();
    }

    @Override
    public void receiveData(@NotNull SerializationDataInput in) {
        Step<? extends T> step;
        boolean last;
        synchronized (this) {
            if (current >= steps.size()) {
                unexpectedDataPipe.receiveData(in);
                return;
            }
            step = steps.get(current);
            last = current == steps.size() - 1;
            current++;
            currentStarted = false;
        }
        if (readAndHandle(step, last, in) && !last && connection.getInputPipe() == this) {
            synchronized (this) {
                startCurrent();
            }
        }
    }

    /** A received message could not be read: reports it and closes the connection. */
    protected void handleSerializationError(@NotNull SerializationException e) {
        Verify.fail("serialization error on " + connection, e);
        connection.close("serialization error: " + e.getMessage(), e);
    }

    /** False when the message could not be read. */
    private <M extends T> boolean readAndHandle(@NotNull Step<M> step, boolean last, @NotNull SerializationDataInput in) {
        M msg;
        try {
            msg = in.readObject(connection.getParams().getSerializator().create(step.msgClass));
        } catch (SerializationException e) {
            handleSerializationError(e);
            return false;
        }
        if (last) {
            connection.attachInputPipe(unexpectedDataPipe);
        }
        step.handler.handle(msg);
        return true;
    }

    private void startCurrent() {
        if (current < steps.size() && !currentStarted) {
            currentStarted = true;
            steps.get(current).handler.initialAction();
        }
    }

    private static final class Step<M extends CppInSerializable> {
        @NotNull
        private final Class<M> msgClass;
        @NotNull
        private final Handler<M> handler;

        private Step(@NotNull Class<M> msgClass, @NotNull Handler<M> handler) {
            this.msgClass = msgClass;
            this.handler = handler;
        }
    }
}
