package net.nortavan.logpush;

/**
 * A batch read from LPDbAdapter and the id of the last row it covers.
 */
final class QueryResult {
    private final long maxId;
    private final SetDeleteTags setDeleteTags;

    QueryResult(long maxId, SetDeleteTags setDeleteTags) {
        this.maxId = maxId;
        this.setDeleteTags = setDeleteTags;
    }

    static QueryResult createEmpty() {
        return new QueryResult(LPDbAdapter.MIN_ID, new SetDeleteTags());
    }

    long getMaxId() {
        return this.maxId;
    }

    SetDeleteTags getSetDeleteTags() {
        return this.setDeleteTags;
    }

    boolean isEmpty() {
        return this.setDeleteTags.getTags().isEmpty() && this.setDeleteTags.getDeleteTags().isEmpty();
    }
}
