package cn.draleto.tower.beans;

/**
 * Stand-in for the maker's tower library, which no registry serves: the part of the records that
 * one shard takes.
 */
public class PageAdapter {

    private final int offset;

    private final int limit;

    private final String order;

    public PageAdapter(int offset, int limit, String order) {
        this.offset = offset;
        this.limit = limit;
        this.order = order;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String getOrder() {
        return order;
    }
}
