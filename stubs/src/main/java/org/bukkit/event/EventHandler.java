// Stand-in for the Paper server API: marks a listener method that takes one event, and when.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true, the method is not called for an event that an earlier listener cancelled. */
    boolean ignoreCancelled() default false;
}
