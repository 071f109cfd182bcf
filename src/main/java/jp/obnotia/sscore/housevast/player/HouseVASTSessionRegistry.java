/*
 * Process-wide map from session key to session, so code holding only the encoded string key can
 * find its session. register keeps the first session for a key, and unregister removes an entry
 * only while it maps to that same session, so an older session can't remove a newer one under the
 * same key.
 */
package jp.obnotia.sscore.housevast.player;

import java.util.concurrent.ConcurrentHashMap;

public final class HouseVASTSessionRegistry {

    public static final HouseVASTSessionRegistry INSTANCE = new HouseVASTSessionRegistry();

    public static final ConcurrentHashMap sessions = new ConcurrentHashMap();

    private HouseVASTSessionRegistry() {
    }

    public static final HouseVASTSession get(String key) {
        // The string is decoded first; if decoding yields null, the lookup returns null.
        return get(HouseVASTSessionKey.Companion.decode(key));
    }

    public static final int size() {
        return sessions.size();
    }

    public static final boolean register(HouseVASTSession session) {
        // Returns false and keeps the existing entry when the key is already registered.
        return sessions.putIfAbsent(session.getKey(), session) == null;
    }

    public static final boolean unregister(HouseVASTSession session) {
        return sessions.remove(session.getKey(), session);
    }

    public static final HouseVASTSession get(HouseVASTSessionKey key) {
        if (key == null) {
            return null;
        }
        return (HouseVASTSession) sessions.get(key);
    }

    public static final void clearForTesting() {
        sessions.clear();
    }
}
