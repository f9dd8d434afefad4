/*
 * Base for projectors that, when constructed, register themselves in a shared map under the class
 * they accept, and that pass each input on to a typed safeGet.
 */
package com.evvirex.mdg.jda.activities.projectors;

import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

public abstract class ClassProjector<IN,OUT> implements Projector<OUT> {
    // IN as bound by the concrete subclass's generic superclass
    protected final Class<IN> inputClass = (Class<IN>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    protected final Map<Class<?>, Projector<OUT>> projectors;

    protected ClassProjector(Map<Class<?>, Projector<OUT>> projectors) {
        this.projectors = projectors;
        // inputClass is already set at this point, because field initializers run before the
        // constructor body. A later projector for the same class replaces this one.
        projectors.put(inputClass, this);
    }

    protected abstract OUT safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final IN input);

    @Override
    public final OUT get(final MobileActivityBuilder.ActivityModel model, final int depth, final Object input) {
        // The cast is unchecked, so an input of the wrong class fails with ClassCastException only
        // when it reaches the subclass's safeGet.
        return safeGet(model, depth, (IN)input);
    }
}
