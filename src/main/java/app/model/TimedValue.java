/*
 * Value subclass that adds a mutable elapsed field and passes 1 and 0 to BaseValue.
 */
package app.model;

import base.BaseValue;

public final class TimedValue extends BaseValue {
    public long elapsed;

    public TimedValue() {
        super(1, 0);
    }
}
