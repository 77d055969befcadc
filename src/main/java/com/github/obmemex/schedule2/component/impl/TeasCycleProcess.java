/*
 * Task processor that records the time at init and, on each start, logs how that time compares to
 * now, then sleeps five seconds. On success it logs the old and new times and the paramTest
 * parameter, then moves the stored time forward to now.
 */
package com.github.obmemex.schedule2.component.impl;

import com.github.obmemex.schedule2.face.TaskProcessor;

import java.sql.Timestamp;

public class TeasCycleProcess extends TaskProcessor {



        private Timestamp timestamp;
        int startCount = 0;

        @Override
        protected void init() throws Exception {
        timestamp = new Timestamp(System.currentTimeMillis());
        }

        @Override
        public void start() throws Exception {

        // compareTo is negative once time has passed since timestamp. startCount counts start()
        // calls on this instance and is never reset.
        jobEnvironment.addLog("local ",startCount,timestamp.compareTo(new Timestamp(System.currentTimeMillis())));
        startCount++;
            Thread.sleep(5000);
        }

        @Override
        public void success() throws Exception {
        jobEnvironment.addLog("local ",timestamp);
            Timestamp next = new Timestamp(System.currentTimeMillis());

            jobEnvironment.addLog("next ",next);
            jobEnvironment.addLog("test",jobEnvironment.getParam("paramTest"));
            // The next start compares against this success time rather than the init time.
            timestamp = next;
        }

        @Override
        public void error(Exception e) throws Exception {

        }

        @Override
        public void end() throws Exception {

        }

    }
