package net.nortavan.logpush;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One batch of tag operations, read in queue order: a later operation on a name replaces an
 * earlier one, so no name is both set and deleted.
 */
final class SetDeleteTags {
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private final Set<String> deleteTags = new LinkedHashSet<>();

    Map<String, Object> getTags() {
        return this.tags;
    }

    Set<String> getDeleteTags() {
        return this.deleteTags;
    }

    void setTag(String name, String value) {
        put(name, value);
    }

    void setTag(String name, Date value) {
        put(name, value);
    }

    private void put(String name, Object value) {
        this.deleteTags.remove(name);
        this.tags.put(name, value);
    }

    void deleteTag(String name) {
        this.tags.remove(name);
        this.deleteTags.add(name);
    }
}
