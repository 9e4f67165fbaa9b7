/*
 * Checks against a live Redis, through Redisson, that @RateReduce methods run at most once per
 * window for each lock name, whichever thread calls them. A random runId bean is built into every
 * lock name, so the names differ from one run to the next. The same limit is then exercised
 * directly through RateReducer, and after sleeping past the window every method runs again.
 */
package io.taltenor.common.util.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/** @RateReduce over the machine's Redis (test.redis.host/port, loopback by default). */
@SpringBootTest(classes = RateReduceTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class RateReduceTest {

    /**
     * Milliseconds: used directly as the duration and the sleep, and equal to the PT2S given as
     * text.
     */
    static final int WINDOW = 2000;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableRateReduce
    @Import(Jobs.class)
    static class App {
        @Bean(destroyMethod = "shutdown")
        RedissonClient redissonClient(@Value("${test.redis.host:127.0.0.1}") String host,
                                      @Value("${test.redis.port:6379}") int port) {
            Config config = new Config();
            config.useSingleServer().setAddress("redis://" + host + ":" + port);
            return Redisson.create(config);
        }

        @Bean
        String runId() { return UUID.randomUUID().toString(); }
    }

    static class Jobs {
        final Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();

        /**
         * #key is part of the lock name, so keys a and b are limited separately.
         */
        @RateReduce(value = "'rr-' + getBean('runId') + #key", duration = WINDOW)
        public void byValue(String key) { count(key); }

        @RateReduce(lockName = "'rr-' + @runId + '-spel'", durationString = "PT2S")
        public void bySpel() { count("spel"); }

        void count(String key) { runs.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet(); }

        public Map<String, AtomicInteger> runs() { return runs; }
    }

    @Autowired Jobs jobs;
    @Autowired RedissonClient redisson;
    @Autowired String runId;

    @Test
    void runsOncePerWindowFromAnyThreadAndAgainAfterIt() throws Exception {
        // Runs twice on the test thread and once on a pool thread, so a count of 1 everywhere
        // shows that the lock holds across threads.
        Runnable calls = () -> { jobs.byValue("a"); jobs.byValue("b"); jobs.bySpel(); };
        calls.run();
        calls.run();
        CompletableFuture.runAsync(calls).get();
        assertThat(jobs.runs()).containsOnlyKeys("a", "b", "spel");
        assertThat(jobs.runs().values()).allMatch(runs -> runs.get() == 1);

        AtomicInteger direct = new AtomicInteger();
        RateReducer reducer = new RateReducer(redisson);
        // Uses the bare runId as the lock name, which differs from the rr- names above; the second
        // call inside the window is skipped.
        reducer.doIfLockAvailable(runId, WINDOW, direct::incrementAndGet);
        reducer.doIfLockAvailable(runId, WINDOW, direct::incrementAndGet);
        assertThat(direct).hasValue(1);

        // 300 ms past the window, so every lock should have expired before the calls repeat.
        Thread.sleep(WINDOW + 300);
        calls.run();
        assertThat(jobs.runs().values()).allMatch(runs -> runs.get() == 2);
    }
}
