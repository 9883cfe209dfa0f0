package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Engine stand-in: the native engine (libmain.so) is not part of this project. The shadows in this
 * package take the place of its JNI methods; each call is recorded here, in order, and printed as
 * one line. Tests and the start read the record.
 */
public final class Engine {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> record = new ArrayList<>();

    private Engine() {}

    public static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (record) {
            record.add(call);
        }
        System.out.println("engine: " + call);
    }

    public static List<Call> calls() {
        synchronized (record) {
            return new ArrayList<>(record);
        }
    }

    /** The recorded calls of one name, in order. */
    public static List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) result.add(call);
        }
        return result;
    }

    public static void clear() {
        synchronized (record) {
            record.clear();
        }
    }
}
