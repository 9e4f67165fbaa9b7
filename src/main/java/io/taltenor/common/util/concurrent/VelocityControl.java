package io.taltenor.common.util.concurrent;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * This class implements velocity control around triggers that accept some downstream action. By calling into the
 * {@code trigger()} method when an event has been fired, the downstream trigger is only called if the event's group is
 * not currently muted; every further trigger while muted extends the mute period by an incremental duration, up to a
 * defined maximum measured from the start of the period. Any things that should allow triggers to be divided into
 * buckets of trigger velocity limits should be used here as the group type, generally things like a string for source
 * of the trigger, or source and destination if you want to limit the velocity of triggers that originate from
 * <b>A</b> that are targeting <b>D</b> but would prefer not to limit that velocity to all of that source.
 *
 * @param <E> Trigger event object that evokes the {@code downstreamTrigger}.
 * @param <G> The class of the group (bucket) within which trigger velocity is limited.
 */
public class VelocityControl<E, G> {

    private final Duration initialMuteDuration;
    private final Duration incrementalMuteDuration;
    private final Duration maxMuteDuration;
    private final Function<E, G> groupFromTriggerEvent;
    private final Consumer<E> downstreamTrigger;

    /**
     * Holds one entry per group whose last trigger started a mute period. Expired entries stay
     * until the next trigger for that group or until sweep.
     */
    private final ConcurrentHashMap<G, MutePeriod> muteTriggersUntilByGroup = new ConcurrentHashMap<>();

    private class MutePeriod {

        private final Instant startedAt;
        private Instant endsAt;

        private MutePeriod() {
            startedAt = Instant.now();
            endsAt = startedAt.plus(initialMuteDuration);
        }

        private MutePeriod increment() {
            // The end moves only if the new end stays within maxMuteDuration of the start.
            // Otherwise it stays where it was and is not clamped to the maximum. Example with
            // initial 10s, increment 6s and max 20s: the end goes 10s, then 16s, then stays at 16s
            // because 22s would exceed 20s.
            Instant newEndsAt = endsAt.plus(incrementalMuteDuration);
            endsAt = Duration.between(startedAt, newEndsAt).compareTo(maxMuteDuration) <= 0 ? newEndsAt : endsAt;
            return this;
        }

        private boolean isExpired() {
            // Strictly after, so a trigger at exactly endsAt is still muted.
            return Instant.now().isAfter(this.endsAt);
        }
    }

    public VelocityControl(Duration muteDuration,
                           Function<E, G> groupFromTriggerEvent,
                           Consumer<E> downstreamTrigger) {
        // A fixed window: increments add zero, so the mute never extends past muteDuration.
        this(muteDuration, Duration.ZERO, muteDuration, groupFromTriggerEvent, downstreamTrigger);
    }

    public VelocityControl(Duration initialMuteDuration,
                           Duration incrementalMuteDuration,
                           Duration maxMuteDuration,
                           Function<E, G> groupFromTriggerEvent,
                           Consumer<E> downstreamTrigger) {

        this.initialMuteDuration = initialMuteDuration;
        this.incrementalMuteDuration = incrementalMuteDuration;
        this.maxMuteDuration = maxMuteDuration;
        this.groupFromTriggerEvent = groupFromTriggerEvent;
        this.downstreamTrigger = downstreamTrigger;
    }

    public void trigger(E triggerEvent) {

        final G group = groupFromTriggerEvent.apply(triggerEvent);

        // A null group drops the event without calling downstream. ConcurrentHashMap also rejects
        // null keys.
        if (group == null) {
            return;
        }

        // compute is atomic per key, so concurrent triggers for one group fire downstream at most
        // once per mute period. downstreamTrigger runs inside compute, so it must not update this
        // map, for example by calling trigger.
        muteTriggersUntilByGroup.compute(group, (k, mutePeriod) -> {

            if (mutePeriod != null && mutePeriod.isExpired()) {
                mutePeriod = null;
            }

            if (mutePeriod == null) {
                downstreamTrigger.accept(triggerEvent);
                // The new period starts when downstream returns, so its duration is measured after
                // the downstream call.
                return new MutePeriod();
            }

            return mutePeriod.increment();
        });
    }

    /**
     * Must be called periodically to bound memory. Groups that stop triggering are otherwise never
     * removed.
     */
    public void sweep() {
        muteTriggersUntilByGroup.values().removeIf(MutePeriod::isExpired);
    }
}
