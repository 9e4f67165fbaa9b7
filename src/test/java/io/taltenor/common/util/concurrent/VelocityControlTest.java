package io.taltenor.common.util.concurrent;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class VelocityControlTest {

    @Test
    void triggersOncePerMutePeriodPerGroupExtendingUpToTheMaximum() throws InterruptedException {
        List<String> fired = new ArrayList<>();
        // initial 2s, +2s per muted trigger, at most 5s from the start
        VelocityControl<String, String> control = new VelocityControl<>(Duration.ofSeconds(2), Duration.ofSeconds(2),
                Duration.ofSeconds(5), e -> e.isEmpty() ? null : e.substring(0, 1), fired::add);
        long start = System.currentTimeMillis();
        control.trigger("a1");
        control.trigger("a2"); // muted, ends at 4s
        control.trigger("a3"); // muted, 6s would pass the maximum: stays at 4s
        control.trigger("b1");
        control.trigger("");
        assertThat(fired).containsExactly("a1", "b1");

        Thread.sleep(start + 3000 - System.currentTimeMillis());
        control.sweep();
        control.trigger("a4"); // still muted after the initial second
        assertThat(fired).containsExactly("a1", "b1");
        assertThat((Map<String, ?>) ReflectionTestUtils.getField(control, "muteTriggersUntilByGroup")).containsOnlyKeys("a");

        Thread.sleep(start + 4500 - System.currentTimeMillis());
        control.trigger("a5");
        assertThat(fired).containsExactly("a1", "b1", "a5");
    }
}
