/*
 * Stand-in for the game server that loads this application: its data store, channels, client
 * sessions and task clock, all kept in memory. Objects are never written out, so markForUpdate
 * does nothing, and the clock moves only when told to.
 */
package standin;

import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ChannelManager;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;
import com.sun.sgs.app.AppListener;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.NameNotBoundException;
import com.sun.sgs.app.ObjectNotFoundException;
import com.sun.sgs.app.Task;
import com.sun.sgs.app.TaskManager;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Consumer;

public final class StandIn {
    /** Where the stand-in writes what the clients are sent and what happens to them. */
    public static Consumer<String> out = System.out::println;
    public static final Data DATA = new Data();
    public static final ChannelManager CHANNELS = (name, listener, delivery) -> new StandInChannel(name, listener);
    public static final Clock CLOCK = new Clock();

    /** Writes a backslash and each character below 32 as \\uXXXX. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c < 32 || c == '\\' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.toString();
    }

    private static String text(ByteBuffer message) {
        return StandardCharsets.UTF_8.decode(message.duplicate()).toString();
    }

    public static final class Data implements DataManager {
        private final Map<String, Object> bindings = new HashMap<>();
        private final Map<Object, BigInteger> ids = new IdentityHashMap<>();
        private final Set<Object> removed = Collections.newSetFromMap(new IdentityHashMap<>());

        public Object getBinding(String name) {
            if (!bindings.containsKey(name)) {
                throw new NameNotBoundException(name);
            }
            return live(bindings.get(name));
        }

        /**
         * Any object is bound here, while the server's DataManager throws IllegalArgumentException
         * for one that is not both a ManagedObject and Serializable.
         */
        public void setBinding(String name, Object object) {
            bindings.put(name, object);
        }

        public void removeBinding(String name) {
            if (bindings.remove(name) == null) {
                throw new NameNotBoundException(name);
            }
        }

        public void removeObject(Object object) {
            removed.add(object);
            if (object instanceof Session) {
                ((Session) object).close();
                out.accept(((Session) object).name + " disconnected");
            }
        }

        public void markForUpdate(Object object) {
        }

        /**
         * Any object that is not null gets a reference here. The server's DataManager throws
         * IllegalArgumentException unless the object is both a ManagedObject and Serializable.
         */
        public <T> ManagedReference<T> createReference(T object) {
            ids.computeIfAbsent(Objects.requireNonNull(object), o -> BigInteger.valueOf(ids.size() + 1));
            return new Ref<>(object);
        }

        private <T> T live(T object) {
            if (removed.contains(object)) {
                throw new ObjectNotFoundException("removed: " + object);
            }
            return object;
        }
    }

    private static final class Ref<T> implements ManagedReference<T> {
        private final T object;

        Ref(T object) {
            this.object = object;
        }

        public T get() {
            return DATA.live(object);
        }

        public BigInteger getId() {
            return DATA.ids.get(object);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Ref && ((Ref<?>) o).object == object;
        }

        @Override
        public int hashCode() {
            return getId().hashCode();
        }
    }

    private static final class StandInChannel implements Channel {
        private final String name;
        private final ChannelListener listener;
        private final Set<Session> members = new LinkedHashSet<>();

        StandInChannel(String name, ChannelListener listener) {
            this.name = name;
            this.listener = listener;
        }

        public Channel join(ClientSession session) {
            if (session != null && members.add((Session) session)) {
                ((Session) session).channels.add(this);
                out.accept(session.getName() + " joined @" + name);
            }
            return this;
        }

        public Channel leave(ClientSession session) {
            if (session != null && members.remove(session)) {
                ((Session) session).channels.remove(this);
                out.accept(session.getName() + " left @" + name);
            }
            return this;
        }

        public Channel leaveAll() {
            for (Session s : new ArrayList<>(members)) {
                leave(s);
            }
            return this;
        }

        public Channel send(ClientSession sender, ByteBuffer message) {
            String line = "@" + name + ": " + escape(text(message));
            for (Session s : members) {
                s.deliver(line);
            }
            return this;
        }

        public boolean hasSessions() {
            return !members.isEmpty();
        }
    }

    /** A client's connection: what the application sends it is written out. */
    public static final class Session implements ClientSession {
        private final String name;
        private final List<StandInChannel> channels = new ArrayList<>();
        private final ClientSessionListener listener;
        private boolean connected = true;

        public Session(String name, AppListener app) {
            this.name = name;
            listener = app.loggedIn(this);
        }

        public String getName() {
            return name;
        }

        public ClientSession send(ByteBuffer message) {
            deliver(escape(text(message)));
            return this;
        }

        private void deliver(String message) {
            checkConnected();
            out.accept(name + " <- " + message);
        }

        private void checkConnected() {
            if (!connected) {
                throw new IllegalStateException(name + " is not connected");
            }
        }

        /** The client sends a message to the server. */
        public void message(String message) {
            checkConnected();
            listener.receivedMessage(StandardCharsets.UTF_8.encode(message));
        }

        /** The client sends a message on a channel it has joined: its listener handles it. */
        public void message(String channel, String message) {
            checkConnected();
            for (StandInChannel c : channels) {
                if (c.name.equals(channel)) {
                    c.listener.receivedMessage(c, this, StandardCharsets.UTF_8.encode(message));
                    return;
                }
            }
            throw new IllegalArgumentException(name + " is not on @" + channel);
        }

        /** The client logs out (graceful) or its connection drops. */
        public void disconnect(boolean graceful) {
            checkConnected();
            close();
            listener.disconnected(graceful);
        }

        private void close() {
            for (StandInChannel c : new ArrayList<>(channels)) {
                c.leave(this);
            }
            connected = false;
        }
    }

    /** Runs the scheduled tasks on a clock that moves only when told. */
    public static final class Clock implements TaskManager {
        private record Entry(long time, long order, Task task, long period) {
        }

        private final PriorityQueue<Entry> due = new PriorityQueue<>(
                Comparator.comparingLong(Entry::time).thenComparingLong(Entry::order));
        private long now;
        private long order;

        public void scheduleTask(Task task, long delay) {
            schedulePeriodicTask(task, delay, 0);
        }

        /**
         * Neither a Task that is not Serializable nor a negative delay or period is refused here,
         * whereas the server's TaskManager throws IllegalArgumentException for each.
         */
        public void schedulePeriodicTask(Task task, long delay, long period) {
            due.add(new Entry(now + delay, order++, task, period));
        }

        /** Moves the clock on, running the tasks that fall due in time order. */
        public void advance(long ms) {
            long end = now + ms;
            while (!due.isEmpty() && due.peek().time() <= end) {
                Entry e = due.poll();
                now = e.time();
                if (e.period() > 0) {
                    schedulePeriodicTask(e.task(), e.period(), e.period());
                }
                try {
                    e.task().run();
                } catch (Exception ex) {
                    out.accept("error: " + ex);
                }
            }
            now = end;
        }
    }
}
