package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XmlParserTest {

    @Test
    public void documentNodeHoldsRootWithAttributesChildrenAndText() throws Exception {
        ConfigNodeImpl doc = XmlParser.parse(new ByteArrayInputStream(
            "<ROOT><J ID=\"1\" NAME=\"a\"/><V> text </V></ROOT>".getBytes("UTF-8")));
        ConfigNodeImpl root = (ConfigNodeImpl) doc.getChildren().nextElement();
        XmlParser.checkName(root, "ROOT");
        java.util.Enumeration e = root.getChildren();
        ConfigNode j = (ConfigNode) e.nextElement();
        assertEquals("J", j.getName());
        assertEquals("a", j.getProperty("NAME"));
        assertEquals("text", ((ConfigNode) e.nextElement()).getValue());
    }

    @Test
    public void wrongTagOrBadXmlIsRestoreIoException() throws Exception {
        ConfigNode root = (ConfigNode) XmlParser.parse("<Reply/>").getChildren().nextElement();
        try {
            XmlParser.checkName(root, "ROOT");
            fail();
        } catch (RestoreIoException expected) {
        }
        try {
            XmlParser.parse("<ROOT>");
            fail();
        } catch (RestoreIoException expected) {
        }
    }
}
