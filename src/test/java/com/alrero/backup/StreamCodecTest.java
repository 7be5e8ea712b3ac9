package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class StreamCodecTest {

    private static DataInputStream written(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void nullableValuesReadBackAsWritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StreamCodec.writeNullableLong(out, null);
        StreamCodec.writeNullableLong(out, 42L);
        StreamCodec.writeNullableBoolean(out, Boolean.TRUE);
        StreamCodec.writeNullableShort(out, null);

        DataInputStream in = written(bytes);
        assertNull(StreamCodec.readNullableLong(in));
        assertEquals(Long.valueOf(42L), StreamCodec.readNullableLong(in));
        assertEquals(Boolean.TRUE, StreamCodec.readNullableBoolean(in));
        assertNull(StreamCodec.readNullableShort(in));
    }

    @Test
    public void calendarKeepsTimeAndZone() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis(1234567890123L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamCodec.writeCalendar(new DataOutputStream(bytes), cal);

        Calendar back = StreamCodec.getInstance().readCalendar(written(bytes));
        assertEquals(1234567890123L, back.getTimeInMillis());
        assertEquals("Asia/Tokyo", back.getTimeZone().getID());
    }

    @Test
    public void countIsReadBackAsShort() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamCodec.writeCount(new DataOutputStream(bytes), 7);
        assertEquals(7, StreamCodec.readShortQuiet(written(bytes)));
    }
}
