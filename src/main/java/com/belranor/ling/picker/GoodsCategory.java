package com.belranor.ling.picker;

/** An item of a single-choice picker: an id and the name the wheel shows. */
public class GoodsCategory {
    /**
     * Both fields are final and set only by the constructor. equals is not overridden, so two
     * items with the same id are still different objects.
     */
    private final int id;
    private final String name;

    public GoodsCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The wheel shows the name. */
    @Override
    public String toString() {
        return name;
    }
}
