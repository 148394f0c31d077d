// Stand-in for Superb Warfare's LoadingJsonEvent: posted on the Forge bus once per data JSON while it loads.
package com.atsuishio.superbwarfare.api.event;

import com.google.gson.JsonObject;
import net.minecraftforge.eventbus.api.Event;

public class LoadingJsonEvent extends Event {
    private final String id;
    private final JsonObject json;

    public LoadingJsonEvent(String id, JsonObject json) {
        this.id = id;
        this.json = json;
    }

    public String getId() { return id; }
    /** A copy of the parsed JSON. */
    public JsonObject getAsGsonObject() { return json.deepCopy(); }
}
