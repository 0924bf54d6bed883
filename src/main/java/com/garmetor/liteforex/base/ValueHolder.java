package com.garmetor.liteforex.base;

/**
 * Class holding the get and set value structure
 * @param <O> Generic class
 */
public abstract class ValueHolder<O> {
    private O value;

    protected O getValue() {
        return value;
    }

    public void setValue(O value) {
        this.value = value;
    }
}
