/*
 * Contract for turning one model element into output at a given nesting depth.
 */
package com.evvirex.mdg.jda.activities.projectors;

import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;

public interface Projector<OUT> {
  
  OUT get(MobileActivityBuilder.ActivityModel model, int depth, Object object);

}
