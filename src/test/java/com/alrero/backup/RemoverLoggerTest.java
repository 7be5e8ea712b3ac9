package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import com.ixdaria.afc.event.FiredEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RemoverLoggerTest {

    @Test
    public void jobEndRecordCarriesItsFinalLevel() {
        final List<String> seen = new ArrayList<String>();
        RemoverLogger logger = new RemoverLogger();
        logger.addListener(new LogEventAdapter() {
            public void onWarn(FiredEvent e) {
                seen.add("warn " + e);
            }

            public void onEnd(FiredEvent e) {
                seen.add("end " + ((LogEvent) e).getTag() + " " + e);
            }
        });
        logger.logWarning("RemoverLoggerTest", "disk low");
        logger.log("RemoverLoggerTest", "done", "WARN");
        assertEquals(Arrays.asList("warn disk low", "end WARN done"), seen);
    }
}
