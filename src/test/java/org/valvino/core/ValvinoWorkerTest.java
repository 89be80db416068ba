package org.valvino.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class ValvinoWorkerTest {
    @Test
    void runsSubmittedAndPeriodicTasksPastAFailure() throws InterruptedException {
        ValvinoWorker worker = new ValvinoWorker(Logger.getAnonymousLogger());
        CountDownLatch submitted = new CountDownLatch(1);
        CountDownLatch periodic = new CountDownLatch(3);
        try {
            worker.submit(submitted::countDown);
            worker.every(10, () -> {
                periodic.countDown();
                throw new IllegalStateException("fails every run");
            });
            assertTrue(submitted.await(5, TimeUnit.SECONDS));
            assertTrue(periodic.await(5, TimeUnit.SECONDS));
        } finally {
            worker.shutdown();
        }
    }
}
