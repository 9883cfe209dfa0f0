// Stands in for ONE store's in-app billing product types, under their shrunk names `c_2.a_2`; a() gives the type's name.
package com.b.b.a;

public final class c_2 {
    private c_2() {}

    public enum a_2 {
        IN_APP("inapp"),
        AUTO("auto"),
        ALL("all");

        private final String type;

        a_2(String type) {
            this.type = type;
        }

        /** The type's name, as the purchase client takes it. */
        public String a() {
            return type;
        }
    }
}
