/*
 * Renders a grouping by projecting each of its elements one level deeper and handing the results
 * to groupAll. The constructor registers the projector in the shared map under its input class.
 * Every element is looked up in that map by its exact runtime class.
 */
package com.evvirex.mdg.jda.activities.projectors;

import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.grouping.Grouping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GroupingProjector<IN extends Grouping, OUT> implements Projector<OUT> {

  protected final Class<IN> inputClass;
  protected final Map<Class<?>, Projector<OUT>> projectors;

  protected GroupingProjector(final Class<IN> inputClass, final Map<Class<?>, Projector<OUT>> projectors) {
    this.inputClass = inputClass;
    this.projectors = projectors;
    // Registering in the constructor means a second projector built for the same class replaces
    // the first.
    projectors.put(this.inputClass, this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final OUT get(final MobileActivityBuilder.ActivityModel model, final int depth, final Object object) {

    IN grouping = (IN) object;
    List<OUT> children = new ArrayList<>();

    // Children keep element order, and each is projected at depth + 1 so its output is indented
    // one level further.
    for (int i = 0; i < grouping.elements.length; i++) {
      children.add(projectors.get(grouping.elements[i].getClass()).get(model, depth + 1, grouping.elements[i]));
    }

    return groupAll(grouping, children, depth);
  }

  protected abstract OUT groupAll(IN grouping, List<OUT> children, int depth);

}
