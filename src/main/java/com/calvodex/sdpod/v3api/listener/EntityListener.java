package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

/**
 * Listens to the writes of an entity: beforeDBEvent and afterDBEvent run around each entity's
 * write; bulkInitiationEvent and bulkCompletionEvent run once before and after a whole request,
 * for the event types their ListenerEvent annotations name.
 */
public interface EntityListener {

    enum PolicyType {
        ALL
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ListenerEvent {
        EventType eventType();

        PolicyType policyType() default PolicyType.ALL;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ListenerEvents {
        ListenerEvent[] value();
    }

    default void beforeDBEvent(EntityEvent event) throws Exception {
    }

    default void afterDBEvent(EntityEvent event) throws Exception {
    }

    default void bulkInitiationEvent(EntityEvent event) throws Exception {
    }

    default void bulkCompletionEvent(EntityEvent event) throws Exception {
    }

    /** Whether the listener's method of that name is annotated for the event type. */
    static boolean isListeningTo(EntityListener listener, String methodName, EventType type) {
        try {
            Method m = listener.getClass().getMethod(methodName, EntityEvent.class);
            ListenerEvent single = m.getAnnotation(ListenerEvent.class);
            if (single != null && single.eventType() == type) {
                return true;
            }
            ListenerEvents many = m.getAnnotation(ListenerEvents.class);
            if (many != null) {
                for (ListenerEvent e : many.value()) {
                    if (e.eventType() == type) {
                        return true;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            return false;
        }
        return false;
    }
}
