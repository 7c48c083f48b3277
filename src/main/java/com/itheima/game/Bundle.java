package com.itheima.game;

/**
 * Carries one value out of an anonymous Runnable, which cannot assign a local variable.
 */
class Bundle {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
