// Stand-in for io.realm.Realm (not served): the database engine's native library cannot load here; nothing is stored through it by the app.
package io.realm;

public class Realm {
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
    }
}
